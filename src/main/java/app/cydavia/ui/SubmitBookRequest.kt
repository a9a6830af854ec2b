/*
 * Runs the API request inside runCatching, so any exception becomes a state reset plus a stored
 * error rather than propagating to the caller.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState
import app.cydavia.data.BooksApi
import app.cydavia.data.RmabBook

/**
 * Requests [book]. On success [onState] gets "Angefragt"; on failure it gets
 * an empty string and the failure message is stored in [error].
 */
internal suspend fun submitBookRequest(
    api: BooksApi,
    book: RmabBook,
    onState: (String) -> Unit,
    error: MutableState<String?>,
) {
    runCatching { api.rmabRequest(book) }
        .onSuccess {
            onState("Angefragt")
        }
        .onFailure { e ->
            onState("")
            // The exception message may be null, which leaves error null.
            error.value = e.message
        }
}
