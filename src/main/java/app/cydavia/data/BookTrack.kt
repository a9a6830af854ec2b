package app.cydavia.data

import kotlinx.serialization.Serializable

/** A track of a book. */
@Serializable
data class BookTrack(
    val ino: String = "",
    val start: Double = 0.0,
    val duration: Double = 0.0,
    val mime: String = "",
)
