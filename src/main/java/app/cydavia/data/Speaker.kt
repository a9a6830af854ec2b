/*
 * Serializable speaker record whose fields, when absent from encoded input, decode to their
 * defaults, such as members 1 and playing null.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class Speaker(
    val id: String = "",
    val name: String = "",
    val model: String = "",
    val sonos: Boolean = false,
    val members: Int = 1,
    val playing: SpeakerBusy? = null,
)
