/*
 * Serializable details held in a Speaker's playing field; absent fields decode as empty strings.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class SpeakerBusy(
    val bookId: String = "",
    val title: String = "",
    val user: String = "",
    val state: String = "",
)
