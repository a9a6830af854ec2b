/*
 * Shows the detail page for a requestable title, driven by a ReqTarget handed in by the caller.
 * State kept per title is remembered with target as its key, so opening another title resets it. A
 * first effect loads the library index and resolves the item, falling back to Arr lookups or a
 * title search. A second effect, keyed on the TMDB id, finds a trailer. Display fields are then
 * merged, preferring the target's own values, and passed with the state holders to detailContent.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.cydavia.LocalApp
import app.cydavia.data.Arr
import app.cydavia.data.ArrKind
import app.cydavia.data.Discover
import app.cydavia.data.LibraryIndex
import app.cydavia.rememberConfig
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonPrimitive
import java.util.concurrent.CancellationException

// Detail page of a requestable title: resolves it against the library index and Radarr/Sonarr,
// looks up a trailer and lays out the details.
@Composable
fun RequestDetailScreen(
    target: ReqTarget?,
    onBack: () -> Unit,
    onOpen: (ReqTarget) -> Unit,
    onLibrary: (String) -> Unit,
) {
    val config = rememberConfig()
    val app = LocalApp.current
    val arr = remember(config) { Arr(config) }
    val discover = remember(config) { Discover(config) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // This return comes before any target-keyed state is remembered, so a null target only ever
    // gets the message screen.
    if (target == null) {
        CenterMessage(title = "Nicht mehr da", body = "Öffne den Titel bitte noch einmal.", action = "Zurück", onAction = onBack)
        return
    }
    var item by remember(target) { mutableStateOf(target.item) }
    val loadErrorState = remember(target) { mutableStateOf<String?>(null) }
    var loadError by loadErrorState
    // No key here, so the last loaded index outlives a change of target.
    val indexState = remember { mutableStateOf(LibraryIndex.empty) }
    var index by indexState
    val trailerState = remember(target) { mutableStateOf<String?>(null) }
    var trailer by trailerState
    val requested = remember(target) { mutableStateOf(false) }
    val searchingState = remember(target) { mutableStateOf(false) }
    val searching by searchingState
    val toast = remember(target) { mutableStateOf<String?>(null) }

    // The item is resolved in this order: an index match, then the current item, then a remote
    // lookup. For a series with tvdbId 0 and tmdbId 1399, tvdbOf(1399) is tried, and if it throws,
    // a search by title is used.
    LaunchedEffect(target) {
        try {
            val idx = coroutineScope { knownIndex(arr) }
            index = idx
            val tmdbId = if (target.tmdbId > 0) target.tmdbId else item?.tmdbId ?: 0
            val tvdbId = if (target.tvdbId > 0) target.tvdbId else item?.tvdbId ?: 0
            item = idx.find(target.kind, tmdbId, tvdbId)
                ?: item
                ?: when (target.kind) {
                    ArrKind.Movie ->
                        if (target.tmdbId > 0) arr.lookupTmdb(target.tmdbId)
                        else arr.search(ArrKind.Movie, target.title).firstOrNull()
                    ArrKind.Series -> {
                        val tvdb = target.tvdbId.takeIf { it > 0 }
                            ?: target.tmdbId.takeIf { it > 0 }?.let { runCatching { discover.tvdbOf(it) }.getOrNull() }
                        if (tvdb != null && tvdb > 0) arr.lookupTvdb(tvdb)
                        else arr.search(ArrKind.Series, target.title).firstOrNull()
                    }
                }
            if (item == null) {
                loadError = if (target.kind == ArrKind.Movie) "Radarr kennt diesen Film nicht."
                else "Sonarr kennt diese Serie nicht."
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen or changing target ends the
            // effect instead of showing an error.
            throw e
        } catch (e: Exception) {
            loadError = e.message
        }
    }
    // This is recomputed on every recomposition. A target with tmdbId 0 picks up the resolved
    // item's id, which changes the key below and reruns the trailer lookup.
    val tmdbId = if (target.tmdbId > 0) target.tmdbId else item?.tmdbId ?: 0
    LaunchedEffect(target, tmdbId) {
        // A trailer id already stored on the item is used only if it is 6 to 20 characters long.
        val known = (item?.raw?.get("youTubeTrailerId") as? JsonPrimitive)?.content
        trailer = known?.takeIf { it.length in 6..20 }
            ?: discover.trailer(target.kind, tmdbId, target.title, target.year)
    }
    val current = item
    val inLibrary = current?.available == true
    // A search in progress counts as added before the item itself reflects it.
    val isAdded = searching || current?.added == true
    val title = if (target.title.isNotBlank()) target.title else current?.title?.takeIf { it.isNotBlank() && it != "?" } ?: target.title
    val backdrop = target.backdrop ?: current?.backdrop ?: target.poster ?: current?.poster
    val year = target.year.takeIf { it > 0 } ?: current?.year ?: 0
    val overview = target.overview.ifBlank { current?.overview ?: "" }
    val rating = target.rating.takeIf { it > 0 } ?: current?.rating ?: 0.0
    // The first match wins, so a partial title in the library reads "Teilweise da", while a
    // running search outranks partial availability outside it.
    val status = when {
        inLibrary && current?.partial == true -> "Teilweise da"
        inLibrary -> "In deiner Bibliothek"
        searching -> "Angefragt, wird gesucht"
        current?.partial == true -> "Teilweise da"
        isAdded -> "Angefragt, noch nicht da"
        else -> "Noch nicht angefragt"
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
		        // The MutableState holders are passed themselves, not their values, so
		        // detailContent can read and update them.
		        detailContent(overview, tmdbId, backdrop, onBack, target, current, title, inLibrary, status, year, rating, onLibrary, isAdded, requested, scope, arr, searchingState, toast, config, app, discover, loadErrorState, trailerState, context, onOpen, indexState, )
    }
}
