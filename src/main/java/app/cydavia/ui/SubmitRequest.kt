/*
 * Adds a request to an Arr and reports the outcome through Compose state; success also logs the
 * request in the background, failure shows the error message.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState
import app.cydavia.AppContainer
import app.cydavia.data.Arr
import app.cydavia.data.Discover
import app.cydavia.data.RequestItem
import app.cydavia.data.ServerConfig
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

private suspend fun submitRequest(
    arr: Arr, req: RequestItem, config: ServerConfig,
    container: AppContainer, done: MutableState<Boolean>, message: MutableState<String>,
    discover: Discover, target: ReqTarget, busy: MutableState<Boolean>,
) {
    runCatching { arr.add(req) }
        .onSuccess {
            done.value = true
            // The hint points to Downloads only when config.hasSab is set.
            message.value =
                if (config.hasSab) "Läuft. Sobald der Download startet, siehst du ihn unter Downloads."
                else "Läuft. Sobald es da ist, erscheint es in deiner Bibliothek."
            // Log the request in the background. Fire-and-forget.
            container.scope.launch {
                runCatching {
                    // Prefers the target's remote poster, falling back to the request's raw
                    // remotePoster string.
                    val poster = target.posterRemote
                        ?: (req.raw["remotePoster"] as? JsonPrimitive)?.content
                    discover.logRequest(req, poster)
                }
            }
        }
        .onFailure { e -> message.value = "Fehler: ${e.message}" }
    // Reset on both paths, but before the background log finishes.
    busy.value = false
}
