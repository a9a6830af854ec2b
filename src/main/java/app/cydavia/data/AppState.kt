/*
 * Serializable app settings with a default for every field, so an empty object still decodes.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class AppState(
    val deviceId: String = "",
    val servers: List<ServerConfig> = emptyList(),
    val activeId: String = "",
    val progressUploaded: List<String> = emptyList(),
    val theme: String = "system",
    val bookSpeed: Float = 1f,
    val tvScale: Float = 0f
) {
    /**
     * An activeId that matches no server falls back to the first server; the result is null only
     * if servers is empty.
     */
    val active: ServerConfig? get() = servers.firstOrNull { it.id == activeId } ?: servers.firstOrNull()
}
