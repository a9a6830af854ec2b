/*
 * Loads the request screen's data in the given scope and publishes each result into Compose state.
 * Only movies and series are awaited here; the status, discover and rmab book request loads update
 * their own state whenever they finish. The index is rebuilt only after both lists are stored.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState

import app.cydavia.data.Arr
import app.cydavia.data.BooksApi
import app.cydavia.data.Discover
import app.cydavia.data.LibraryIndex
import app.cydavia.data.RequestItem
import app.cydavia.data.RequestLogEntry
import app.cydavia.data.RmabRequest
import app.cydavia.data.ServerConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

suspend fun loadRequests(
    scope: CoroutineScope,
    bookMode: String,
    arr: Arr,
    cfg: ServerConfig,
    tmdbState: MutableState<Boolean?>,
    discover: Discover,
    logState: MutableState<List<RequestLogEntry>>,
    books: BooksApi,
    bookRequestsState: MutableState<List<RmabRequest>>,
    moviesState: MutableState<List<RequestItem>>,
    seriesState: MutableState<List<RequestItem>>,
    indexState: MutableState<LibraryIndex>,
) {
    // Movies and series load in parallel; the remaining legs are fired and not awaited.
    val movies = scope.async { MovieRequestsLoader(arr)() }
    val series = scope.async { SeriesRequestsLoader(arr)() }
    scope.launch { TmdbFlagLoader(cfg, tmdbState)() }
    scope.launch { RequestLogLoader(discover, logState)() }
    if (bookMode == "rmab") {
        scope.launch { BookRequestsLoader(books, bookRequestsState)() }
    }

    // Movies are stored before series are awaited; a failure rethrown by either await skips the
    // later assignments and the index rebuild.
    moviesState.value = movies.await()
    seriesState.value = series.await()

    indexState.value = LibraryIndex(moviesState.value, seriesState.value)
}
