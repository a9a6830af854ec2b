/*
 * Serializable health payload in which every field has a default, so decoding input that lacks a
 * key yields false, an empty string or an empty list.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class Health(
    val ok: Boolean = false,
    val app: String = "",
    val version: String = "",
    val tailscale: List<String> = emptyList(),
)
