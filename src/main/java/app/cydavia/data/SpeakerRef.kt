package app.cydavia.data

import kotlinx.serialization.Serializable

/**
 * Kompakte Lautsprecher-Referenz aus ID und Namen.
 */
@Serializable
data class SpeakerRef(
    val id: String = "",
    val name: String = "",
)
