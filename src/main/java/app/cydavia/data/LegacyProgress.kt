package app.cydavia.data

import kotlinx.serialization.Serializable

/**
 * Legacy playback progress entry, optionally tied to a series episode.
 */
@Serializable
data class LegacyProgress(
    val key: String,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val updated: Long = 0L,
    val watched: Boolean = false,
    val title: String = "",
    val seriesId: Int = 0,
    val seriesTitle: String = "",
    val season: Int = 0,
    val episode: Int = 0,
)
