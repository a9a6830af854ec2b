/*
 * Emits one lazy-list entry per media item, each drawn as a clickable poster card.
 */
package app.cydavia.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import app.cydavia.data.Media

/** One poster card per item in a poster row, with the row's onOpen/kindTag closed over. */
internal fun LazyListScope.posterRowItems(
    items: List<Media>,
    onOpen: (Media) -> Unit,
    kindTag: Boolean,
) {
    // Each click passes that card's own item to onOpen; an empty list adds no entries.
    items(items) { m ->
        PosterCard(m.poster, m.title, content = { PosterRowContent(kindTag, m) }, onClick = { onOpen(m) })
    }
}
