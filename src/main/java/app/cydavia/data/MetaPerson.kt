/*
 * Serializable cast or crew entry whose fields all have defaults, so missing keys still decode.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class MetaPerson(
    val name: String = "",
    val role: String = "",
    val photo: String? = null,
    val voice: Boolean = false,
    val guest: Boolean = false,
)
