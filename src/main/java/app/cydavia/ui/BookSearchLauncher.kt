/*
 * Starts a book search for q as child coroutines of the given scope and writes each result into
 * its own Compose state holder as it arrives.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState
import app.cydavia.data.BookSearch
import app.cydavia.data.BooksApi
import app.cydavia.data.RmabBook
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class BookSearchLauncher(
    private val mode: String,
    private val api: BooksApi,
    private val q: String,
    private val localDelegate: MutableState<BookSearch?>,
    private val errorDelegate: MutableState<String?>,
    private val rmabDelegate: MutableState<List<RmabBook>?>,
) : suspend CoroutineScope.() -> Unit {

    // Runs the local search and, in "rmab" mode, the rmab search in parallel.
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch {
            // A failed local search sets null and records no error.
            localDelegate.value = runCatching { api.search(q) }.getOrNull()
        }
        // Only the exact mode "rmab" adds the second search; launches return at once, so invoke
        // ends before either result is set.
        if (mode == "rmab") {
            scope.launch {
                // On failure the message goes to errorDelegate and the result becomes null.
                rmabDelegate.value = runCatching { api.rmabSearch(q) }
                    .onFailure { fail -> errorDelegate.value = fail.message }
                    .getOrNull()
            }
        }
    }
}
