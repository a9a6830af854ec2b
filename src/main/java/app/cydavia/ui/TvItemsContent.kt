/*
 * Draws a poster card for the media at each index.
 */
package app.cydavia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.cydavia.data.Media

class TvItemsContent(
    private val items: List<Media>,
    private val tv: Boolean,
    private val onOpen: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // Cards are 130 dp wide when tv is true, otherwise 112; a click passes this item's key to
        // onOpen.
        PosterCard(m.poster, m.title, W = if (tv) 130.dp else 112.dp, watchedMark = { WatchedMark(m) }, onClick = { onOpen(m.key) })
    }
}
