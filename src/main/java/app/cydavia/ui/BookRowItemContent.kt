/*
 * Lazy-row item content that takes the book at an index and draws it as a BookTile with its
 * progress, a size and a click handler.
 */
package app.cydavia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.cydavia.data.Book
import app.cydavia.data.BooksApi
import app.cydavia.data.Progress

private class BookRowItemContent(
    private val items: List<Book>,
    private val api: BooksApi,
    private val progressMap: Map<String, Progress>,
    private val big: Boolean,
    private val onClick: (Book) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val b = items[i]
        // Progress is looked up by book id and is null when the map has none; big selects 150 dp
        // over 120 dp, and the click passes this book.
        BookTile(
            b,
            api,
            progressMap[b.id],
            if (big) 150.dp else 120.dp,
            big,
            { onClick(b) },
        )
    }
}
