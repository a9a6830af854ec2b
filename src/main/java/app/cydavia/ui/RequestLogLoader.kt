/*
 * Puts the request log from Discover into a Compose state the UI observes, replacing the whole
 * list on every invoke.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState
import app.cydavia.data.Discover
import app.cydavia.data.RequestLogEntry

/**
 * Lädt das Anfrage-Protokoll; bei einem Fehler wird eine leere Liste gesetzt.
 */
class RequestLogLoader(
    private val discover: Discover,
    private val log: MutableState<List<RequestLogEntry>>,
) {
    suspend operator fun invoke() {
        // A failed fetch also clears entries shown earlier, because the empty list overwrites the
        // state.
        log.value = runCatching { discover.requestLog() }.getOrElse { emptyList() }
    }
}
