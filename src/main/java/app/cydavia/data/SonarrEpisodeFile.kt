/*
 * Serializable episode-file record holding id, size and optional media info, all defaulted.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class SonarrEpisodeFile(
    val id: Int = 0,
    val size: Long = 0,
    val mediaInfo: ArrMediaInfo? = null,
)
