/*
 * Renders one book series from the list as a card, looked up by index, and reports it through the
 * list callback.
 */
package app.cydavia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.cydavia.data.BookSeries
import app.cydavia.data.BooksApi

internal class BooksScreenSeriesItem(
    private val items: List<BookSeries>,
    private val api: BooksApi,
    private val onList: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val series = items[index]
        SeriesCard(series, api) {
            // Passes the series name first and the id second.
            onList(series.name, series.id)
        }
    }
}
