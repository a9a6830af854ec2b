/*
 * Serializable profile record whose fields all have defaults, so kotlinx.serialization can decode
 * input that omits any of them.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileInfo(
    val id: String = "",
    val name: String = "",
    val color: String = "",
    val pin: Boolean = false,
    val owner: Boolean = false,
    val kids: Boolean = false,
    val maxAge: Int = 0,
    val canRequest: Boolean = false,
)
