/*
 * Describes what the server reports about itself, decoded with kotlinx.serialization; every
 * property has a default, so a response that omits any key still decodes.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * audiobookRequests is kept as a raw JsonElement so any JSON shape decodes without error.
 */
@Serializable
data class ServerInfo(
    val version: String = "",
    val radarr: Boolean = false,
    val sonarr: Boolean = false,
    val sab: Boolean = false,
    val hwaccel: String = "none",
    val user: ProfileInfo? = null,
    val shared: Boolean = true,
    val tmdb: Boolean = false,
    val audiobooks: Boolean = false,
    val audiobookRequests: JsonElement? = null
) {
    /** The content of audiobookRequests when it is a JSON string, otherwise an empty string. */
    val bookRequests: String get() = (audiobookRequests as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""
}
