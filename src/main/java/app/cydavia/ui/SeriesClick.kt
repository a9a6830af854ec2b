package app.cydavia.ui

import app.cydavia.data.BookSeries

/** Open the series list for a book-series row, titled with the series name. */
class SeriesClick(
    private val onList: (String, String) -> Unit,
    private val series: BookSeries,
) : () -> Unit {
    override fun invoke() {
        // The list key is the id with a series. prefix, so id 7 becomes series.7.
        onList("series.${series.id}", series.name)
    }
}
