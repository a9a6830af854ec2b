package app.cydavia.data

import kotlinx.serialization.Serializable

/** Playback on a speaker. */
@Serializable
data class SpeakerSession(
    val speaker: SpeakerRef? = null,
    val bookId: String = "",
    val pos: Double = 0.0,
    val duration: Double = 0.0,
    val state: String = "",
    val volume: Int? = null,
)
