/*
 * Serializable settings record holding a server URL, a token and three boolean flags; the defaults
 * let decoding succeed when keys are absent.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class LegacyConfig(
    val serverUrl: String = "",
    val token: String = "",
    val radarr: Boolean = false,
    val sonarr: Boolean = false,
    val sab: Boolean = false,
)
