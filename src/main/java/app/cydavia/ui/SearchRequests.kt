/*
 * Starts up to three searches for the same query in the given scope, one per enabled source, and
 * returns without waiting for them. Each result lands in its own hits state as it arrives, while
 * all three share one error state.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState

import app.cydavia.data.Arr
import app.cydavia.data.ArrKind
import app.cydavia.data.BooksApi
import app.cydavia.data.RequestItem
import app.cydavia.data.RmabBook
import app.cydavia.data.ServerConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun searchRequests(
    scope: CoroutineScope,
    cfg: ServerConfig,
    bookMode: String,
    arr: Arr,
    q: String,
    searchError: MutableState<String?>,
    hitsMovies: MutableState<List<RequestItem>>,
    hitsSeries: MutableState<List<RequestItem>>,
    books: BooksApi,
    hitsBooks: MutableState<List<RmabBook>>,
) {
    // A failed search reports its message and clears that kind's hits.
    if (cfg.hasRadarr) {
        scope.launch {
            // The let receives the whole Result, so hits are written on success and on failure; a
            // later success leaves searchError as it was.
            runCatching { arr.search(ArrKind.Movie, q) }
                .onFailure { searchError.value = it.message }
                .let { hitsMovies.value = it.getOrDefault(emptyList()) }
        }
    }
    // A source whose flag is off keeps its previous hits untouched.
    if (cfg.hasSonarr) {
        scope.launch {
            runCatching { arr.search(ArrKind.Series, q) }
                .onFailure { searchError.value = it.message }
                .let { hitsSeries.value = it.getOrDefault(emptyList()) }
        }
    }
    if (bookMode == "rmab") {
        scope.launch {
            runCatching { books.rmabSearch(q) }
                .onFailure { searchError.value = it.message }
                .let { hitsBooks.value = it.getOrDefault(emptyList()) }
        }
    }
}
