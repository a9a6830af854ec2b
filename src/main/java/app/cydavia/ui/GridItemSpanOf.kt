/*
 * Turns an item-level span function into an index-level one. The span scope is passed through
 * unchanged with items[index], so the span function can still read values such as maxLineSpan.
 */
package app.cydavia.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Looks up the grid item at an index and returns its span. */
class GridItemSpanOf(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
