/*
 * Renders the tiles and rows of a requests screen with Compose. A target tile shows a square
 * cover, its title, an optional byline and, when a RequestItem is known, a coloured status label
 * and a corner badge. Book rows and book-request rows put their entries into lazily keyed lists
 * inside Section. Clicking a tile hands its target back to the caller, with the known request item
 * attached if the target has none.
 */
package app.cydavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.cydavia.data.BooksApi
import app.cydavia.data.RequestItem
import app.cydavia.data.RmabBook
import app.cydavia.data.RmabRequest

@Composable
private fun TargetTile(t: ReqTarget, w: Dp, item: RequestItem?, onClick: (ReqTarget) -> Unit) {
    // The label colour comes from the availability string. "available" maps to HK.good, "pending"
    // or "processing" to HK.accent, and anything else, including a null item, to HK.textTertiary.
    val color = when (item?.availability) {
        "available" -> HK.good; "pending", "processing" -> HK.accent; else -> HK.textTertiary
    }
    // An item the target already carries is never replaced by the passed one.
    Column(
        Modifier.width(w).clickable {
            // Einen bekannten Anfragestatus an das Ziel hängen, falls es noch keinen hat
            onClick(if (item != null && t.item == null) t.copy(item = item) else t)
        }
    ) {
        // A 210dp height with aspect ratio 1 gives a 210×210 square that the cover fills and the
        // badge overlays.
        Box(Modifier.height(210.dp).then(Modifier.aspectRatio(1.0f))) {
            Cover(t.cover, t.title, Modifier.fillMaxSize(), 14.dp, null)
            if (item != null) {
                StatusBadge(item)
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(t.title, style = MaterialTheme.typography.titleMedium)
        val b = t.byline
        if (b != null) {
            Text(b, style = MaterialTheme.typography.labelMedium, color = LocalContentColor.current.copy(alpha = 0.66f))
        }
        // The status line appears only when an item exists.
        item?.let {
            Text(statusLabel(it), style = MaterialTheme.typography.labelSmall, color = color)
        }
    }
}

@Composable
private fun BoxScope.StatusBadge(item: RequestItem?) {
    if (item == null) return
    // The available flag wins over added. If neither is set, the function returns and draws no
    // badge.
    val (icon, colorInside) =
        when {
            item.available ->
                Pair(Icons.Rounded.Check, HK.good)
            item.added ->
                Pair(Icons.Rounded.Schedule, HK.accent)
            else ->
                return
        }
    // A 50 percent corner radius on a 22dp box makes a circle at the top-end corner.
    Box(
        Modifier.align(Alignment.TopEnd).padding(5.dp).size(22.dp).background(colorInside, RoundedCornerShape(50)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.width(15.dp), Color.Black)
    }
}

@Composable
private fun BookRow(title: String, list: List<RmabBook>, api: BooksApi, done: Map<String, String>, onOpen: (RmabBook) -> Unit) {
    // With an empty list only the heading is drawn and no Section is built.
    if (list.isEmpty()) {
        Text(title, Modifier.padding(start = 16.dp, top = 18.dp, bottom = 8.dp), style = MaterialTheme.typography.titleMedium)
        return
    }
    Section(title) {
        // A book with a blank asin is keyed by its title instead.
        items(list, key = { if (it.asin.isBlank()) it.title else it.asin }) { book ->
            BookTile(book, api, done, onOpen)
        }
    }
}

/** Hörbuch-Anfragen, höchstens 30. */
@Composable
private fun BookRequestRow(list: List<RmabRequest>, api: BooksApi) {
    Section("Hörbuch-Anfragen") {
        // At most 30 requests are shown, and a request with a blank id is keyed by its title.
        items(list.take(30), key = { if (it.id.isBlank()) it.title else it.id }) { r ->
            Cover(r.coverUrl, r.title, Modifier.size(88.dp, 124.dp), 6.dp, null)
        }
    }
}
