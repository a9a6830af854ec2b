/*
 * Renders one request tile per index: it casts the indexed item to RmabRequest, builds the
 * subtitle and takes the cover URL from the API, and passes no click handler.
 */
package app.cydavia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.cydavia.data.BooksApi
import app.cydavia.data.RmabRequest
import app.cydavia.data.rmabStatusLabel

/**
 * Item slot of the book request row: one tile per request.
 */
class BookRequestRowItem(
    private val items: List<Any>,
    private val api: BooksApi,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException if the list holds anything other than RmabRequest.
        val r = items[i] as RmabRequest
        // Subtitle: status (plus progress while downloading) and `by`, blank parts left out.
        val status = rmabStatusLabel(r.status).let { label ->
            if (r.status.lowercase() == "downloading" && r.progress > 0) {
                "$label ${r.progress.toInt()} %"
            } else {
                label
            }
        }
        // Example: a downloading request with progress 42.7 gives "<label> 42 %", because toInt
        // truncates; a blank by adds no separator.
        val sub = listOf(status, r.by).filter { it.isNotBlank() }.joinToString(" · ")
        BookTileSquare(
            coverUrl = api.cover(r.cover),
            title = r.title,
            subtitle = sub,
            onClick = null,
        )
    }
}
