/*
 * Builds the rows of the requests screen as lazy-list items. Three composable rows pass a title, a
 * key value, a snapshot of the library index and the open callback to LoadedRow, each with its own
 * Discover loader. targetRow adds a section from a list that is already loaded. Every row reads
 * library.value while composing, so a change to that state recomposes it.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cydavia.data.ArrKind
import app.cydavia.data.Discover
import app.cydavia.data.LibraryIndex
import app.cydavia.data.RequestItem

// Row of titles similar to one the user has watched.
@Composable
private fun LazyItemScope.BecauseYouWatchedRow(
    item: RequestItem,
    onOpen: (ReqTarget) -> Unit,
    discover: Discover,
    library: MutableState<LibraryIndex>,
) {
    // The heading puts the watched title in German quotes, and the item's tmdbId goes in the key
    // slot, so each watched item has its own row key.
    LoadedRow(
        "Weil du \u201e${item.title}\u201c geschaut hast",
        item.tmdbId,
        library.value,
        onOpen,
        load = { discover.similarTo(item) },
    )
}

// Row of recommendations based on the user's movies.
@Composable
private fun LazyItemScope.MatchingRow(
    onOpen: (ReqTarget) -> Unit,
    discover: Discover,
    seed: MutableIntState,
    library: MutableState<LibraryIndex>,
) {
    // The seed's current int is the key here, and it is read during composition, so changing the
    // seed recomposes this row with a new key.
    LoadedRow(
        "Passt zu deinen Filmen",
        seed.intValue,
        library.value,
        onOpen,
        load = { discover.forYou() },
    )
}

// Row loaded for the given key, showing only targets whose kind passes the filter.
@Composable
private fun LazyItemScope.KindRow(
    title: String,
    key: String,
    onOpen: (ReqTarget) -> Unit,
    acceptsKind: (ArrKind) -> Boolean,
    discover: Discover,
    library: MutableState<LibraryIndex>,
) {
    // Arguments are positional: the filter gets each target's kind, and the same key string both
    // identifies the row and selects the Discover list.
    LoadedRow(
        title,
        key,
        library.value,
        onOpen,
        { acceptsKind(it.kind) },
        { discover.list(key) },
    )
}

// Adds a section of targets; an empty list shows the `empty` hint instead, or nothing if there is none.
private fun LazyListScope.targetRow(
    title: String,
    list: List<ReqTarget>,
    index: LibraryIndex,
    onOpen: (ReqTarget) -> Unit,
    empty: String? = null,
) {
    // An empty list with no hint adds no item at all, so no orphan header is left.
    if (list.isEmpty() && empty == null) return
    // Section titles must be distinct within one list, since Compose rejects duplicate item keys.
    item(key = "t-$title") {
        if (list.isEmpty()) {
            Column(Modifier.padding(top = 18.dp)) {
                Text(
                    title,
                    Modifier.padding(16.dp, 8.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The !! cannot fail here, because an empty list with a null hint already returned
                // above.
                Text(
                    empty!!,
                    Modifier.padding(horizontal = 16.dp),
                    color = HK.muted,
                )
            }
        } else {
            Section(title) {
                // Kind, both ids and title together form the key, so targets that differ in any
                // one of these get distinct keys.
                items(list, key = { "${it.kind}-${it.tmdbId}-${it.tvdbId}-${it.title}" }) {
                    TargetCard(it, index, onOpen)
                }
            }
        }
    }
}
