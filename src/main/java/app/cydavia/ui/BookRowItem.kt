/*
 * Renders one clickable tile per book, casting the indexed item to RmabBook, building the cover
 * URL through the API and passing the book to onOpen on click.
 */
package app.cydavia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.cydavia.data.BooksApi
import app.cydavia.data.RmabBook
import app.cydavia.data.rmabStatusLabel

/**
 * Item slot of the book row: the subtitle shows the book's state, or its author if it has none.
 */
class BookRowItem(
    private val items: List<Any>,
    private val done: Map<String, String>,
    private val api: BooksApi,
    private val onOpen: (RmabBook) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val b = items[i] as RmabBook
        // An entry in done keyed by asin wins, then availability, then a requested book's status
        // label, or "Angefragt" if that label is blank; null falls back to the author.
        val state = done[b.asin]
            ?: when {
                b.available -> "Vorhanden"
                b.requested -> rmabStatusLabel(b.status).ifBlank { "Angefragt" }
                else -> null
            }
        BookTileSquare(
            coverUrl = api.cover(b.cover),
            title = b.title,
            subtitle = state ?: b.author,
            onClick = { onOpen(b) },
        )
    }
}
