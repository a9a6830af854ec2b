/*
 * Draws one list row per index by looking up the media item and its progress by key, then
 * rendering an episode row.
 */
package app.cydavia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import app.cydavia.data.Media
import app.cydavia.data.Progress

class ItemsContent(
    private val items: List<Media>,
    private val progresses: Map<String, Progress>,
    private val hPad: Dp,
    private val wide: Boolean,
    private val onOpen: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val m = items[index]
        // A key with no entry yields null progress; a click passes this item's key to onOpen.
        EpisodeRow(m, progresses[m.key], hPad, wide) { onOpen(m.key) }
    }
}
