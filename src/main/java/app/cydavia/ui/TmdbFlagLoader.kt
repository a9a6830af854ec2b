/*
 * Fetches server info with the held config and stores its tmdb flag in a Compose state that the UI
 * reads.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState
import app.cydavia.data.ServerConfig
import app.cydavia.data.serverInfo

/**
 * Lädt die Server-Info und merkt sich, ob der Server TMDB unterstützt.
 * Bei einem Fehler wird false gesetzt.
 */
class TmdbFlagLoader(
    private val config: ServerConfig,
    private val tmdb: MutableState<Boolean?>,
) {
    /**
     * Must run in a coroutine; each call overwrites the flag, so the last call to finish decides
     * the shown value.
     */
    suspend operator fun invoke() {
        tmdb.value = runCatching { serverInfo(config).tmdb }.getOrDefault(false)
    }
}
