package app.cydavia.data

import kotlinx.serialization.Serializable

/**
 * Liste der Lautsprecher und ob gerade ein Scan laeuft.
 */
@Serializable
internal data class SpeakerList(
    val speakers: List<Speaker> = emptyList(),
    val scanning: Boolean = false,
)
