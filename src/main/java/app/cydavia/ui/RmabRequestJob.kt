/*
 * Sends one request through the API and then updates shared Compose state: a per-book status map
 * and the list of live requests.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.cydavia.data.BooksApi
import app.cydavia.data.RmabBook
import app.cydavia.data.RmabRequest

/**
 * Send an RMAB request for [book]. On success the book is marked "Angefragt" in
 * [done] and [requests] is refreshed, keeping the old list if the refresh fails.
 * A failed request drops the book's mark and surfaces in the error banner.
 */
class RmabRequestJob(
    private val api: BooksApi,
    private val book: RmabBook,
    private val done: SnapshotStateMap<String, String>,
    private val requests: MutableState<List<RmabRequest>>,
    private val errorState: MutableState<String?>,
) {
    suspend fun run() {
        runCatching { api.rmabRequest(book) }
            .onFailure {
                // Removing the entry undoes any mark already set for this asin, and the return
                // skips both the success mark and the refresh.
                done.remove(book.asin)
                errorState.value = it.message
                return
            }
        done[book.asin] = "Angefragt"
        // A failed refresh falls back to the current list, so the following assignment leaves
        // requests unchanged instead of clearing them.
        val live = runCatching { api.rmabRequests() }.getOrElse { requests.value }
        requests.value = live
    }
}
