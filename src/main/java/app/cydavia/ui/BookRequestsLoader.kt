/*
 * Loads book requests from BooksApi into a shared Compose state that the UI observes.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState
import app.cydavia.data.BooksApi
import app.cydavia.data.RmabRequest

class BookRequestsLoader(
    private val books: BooksApi,
    private val bookRequests: MutableState<List<RmabRequest>>,
) {
    suspend operator fun invoke() {
        // Any failure replaces earlier results with an empty list.
        bookRequests.value = runCatching { books.rmabRequests() }.getOrElse { emptyList() }
    }
}
