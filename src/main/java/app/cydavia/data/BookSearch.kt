/*
 * Serializable search result that groups books, series and authors; each list is empty by default.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class BookSearch(
    val books: List<Book> = emptyList(),
    val series: List<BookSeries> = emptyList(),
    val authors: List<BookAuthorEntry> = emptyList(),
)
