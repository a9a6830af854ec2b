/*
 * Shows horizontal rows of request targets loaded from a suspend source, plus their poster tiles.
 * LoadedRow runs its loader once per key, maps the results to targets and filters them with keep.
 * It hides itself while loading, after a failure, or when nothing remains. Each tile resolves its
 * library entry to choose its badge, its poster and the target passed to onOpen.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.cydavia.data.ArrKind
import app.cydavia.data.DiscoverItem
import app.cydavia.data.LibraryIndex

/**
 * A new key discards the old targets and restarts the load, so the row disappears until the new
 * results arrive.
 */
@Composable
private fun LoadedRow(
    title: String,
    key: Any?,
    index: LibraryIndex,
    onOpen: (ReqTarget) -> Unit,
    keep: (ReqTarget) -> Boolean = { true },
    load: suspend () -> List<DiscoverItem>
) {
    // Stays null until the first load has finished.
    var targets by remember(key) { mutableStateOf<List<ReqTarget>?>(null) }
    // Any exception from load or from the mapping becomes an empty list, so a failed load looks
    // the same as no results.
    LaunchedEffect(key) { targets = runCatching { load().map { it.toTarget() } }.getOrElse { emptyList() } }
    val list = targets?.filter(keep) ?: emptyList()
    if (list.isEmpty()) return
    Section(title) {
        // The key joins kind, both ids and title so targets that lack an id still stay distinct.
        items(list, key = { "${it.kind}-${it.tmdbId}-${it.tvdbId}-${it.title}" }) { TargetTile(it, index, onOpen) }
    }
}

/** Poster tile for a request target; its status badge comes from the target's item or the live [index]. */
@Composable
private fun TargetTile(target: ReqTarget, index: LibraryIndex, onOpen: (ReqTarget) -> Unit) {
    // Use the target's item only if it's added; otherwise look it up in the live index.
    val item = target.item?.takeIf { it.added } ?: index.find(target.kind, target.tmdbId, target.tvdbId)
    Column(Modifier.width(120.dp)) {
        // onOpen receives the target with the resolved library item attached. The item's poster is
        // used only when the target has none.
        PosterCard(posterUrl = target.poster ?: item?.poster, title = target.title, width = 120.dp, badge = { StatusBadge(item) }, onClick = { onOpen(if (item != null) target.copy(item = item) else target) })
        Text(target.title, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        val yr = target.year?.takeIf { it > 0 }
        // A year of 0 or less is dropped. A movie from 2019 shows "2019 · Film", while a series
        // with year 0 shows only "Serie". A non-null sub replaces both.
        Text(
            target.sub ?: listOfNotNull(yr?.toString(), if (target.kind == ArrKind.Movie) "Film" else "Serie").joinToString(" · "),
            style = MaterialTheme.typography.bodySmall, color = HK.muted, maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }
}
