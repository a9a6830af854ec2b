/*
 * Holds one server's connection and profile settings as a serializable value, with every field
 * defaulted so records missing fields still deserialize. The has* flags gate each integration on a
 * configured server, while base, owns and auth turn the stored URLs and credentials into request
 * targets and headers.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerConfig(
    val id: String = "",
    val name: String = "",
    val serverUrl: String = "",
    val altUrl: String = "",
    val token: String = "",
    val profileKey: String = "",
    val profileId: String = "",
    val profileName: String = "",
    val profileColor: String = "",
    val profilePin: Boolean = false,
    val kids: Boolean = false,
    val canRequest: Boolean = true,
    val shared: Boolean = true,
    val radarr: Boolean = false,
    val sonarr: Boolean = false,
    val sab: Boolean = false,
    val audiobooks: Boolean = false,
    val bookRequests: String = "",
) {
    /**
     * A server counts as configured only when both URL and token are non-blank, and every other
     * has* flag builds on this.
     */
    val hasServer get() = serverUrl.isNotBlank() && token.isNotBlank()
    val hasRadarr get() = hasServer && radarr
    val hasSonarr get() = hasServer && sonarr
    /**
     * Unlike the other integrations, sab also requires canRequest, which defaults to true.
     */
    val hasSab get() = hasServer && sab && canRequest
    val hasBooks get() = hasServer && audiobooks

    // Registers the primary and alternate base URLs with Reach and returns
    // whichever one Reach currently considers active.
    val base: String get() {
        val local = base(serverUrl)
        Reach.register(local, base(altUrl))
        return Reach.active(local)
    }
    fun owns(url: String): Boolean =
        listOf(base(serverUrl), base(altUrl)).any { it.isNotBlank() && url.startsWith(it) }
    val auth: Map<String, String> get() = buildMap {
        // The token is trimmed before use, and X-Profile is sent only when a profile key is set.
        put("Authorization", "Bearer ${headerSafe(token.trim())}")
        if (profileKey.isNotBlank()) put("X-Profile", headerSafe(profileKey))
    }
    /**
     * Without a name, the host of serverUrl is shown.
     */
    val displayName: String get() = name.ifBlank { hostOf(serverUrl) }
}
