/*
 * Fills the detail screen's observable states for one item id. Each independent load is launched
 * as a child coroutine of the caller's scope, so each state updates when its own load finishes.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState
import app.cydavia.AppContainer
import app.cydavia.data.Kind
import app.cydavia.data.Library
import app.cydavia.data.Media
import app.cydavia.data.Meta
import app.cydavia.data.Probe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Loads the detail screen's data. The item is looked up first. Its metadata, episodes (series
 * only), stream probe and similar titles then load in parallel, each filling its own state. A
 * failed metadata, probe or similar-titles load leaves that part empty. Returns the job that
 * loads the similar titles.
 */
context(scope: CoroutineScope)
private suspend fun loadDetail(
    library: Library,
    id: String,
    app: AppContainer,
    item: MutableState<Media?>,
    meta: MutableState<Meta?>,
    episodes: MutableState<List<Media>?>,
    probe: MutableState<Probe?>,
    similar: MutableState<List<Media>>,
): Job {
    // The last expression in the with block is the final launch, so the similar-titles job becomes
    // the return value; reordering the launches would change which job callers receive.
    return with(scope) {
    // Playback progress is refreshed alongside the item lookup
    launch { app.refreshProgress() }
    // This runs before the dependent launches because the found item's kind, id and playable flag
    // decide which loads start.
    val local = library.byKey(id)
    item.value = local
    // runCatching turns any thrown error into null, which leaves meta empty.
    launch { meta.value = runCatching { library.meta(local.kind, local.id) }.getOrNull() }
    if (local.kind == Kind.Series) launch {
        episodes.value = library.episodes(local.id, true)
    }
    // Series are not probed; other items only when playable
    if (local.kind != Kind.Series && local.playable) launch {
        probe.value = runCatching { library.probe(local.kind, local.id) }.getOrNull()
    }
    // A failure gives an empty list, since this state's type is non-null.
    launch { similar.value = runCatching { similarTitles(library, local) }.getOrElse { emptyList() } }
    }
}
