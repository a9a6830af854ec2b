/*
 * Builds parts of the request detail screen: the action row that either opens a title already in
 * the library or submits a request, the info table with German labels, and the row of similar
 * titles. It also holds small setters for Compose state. RequestActionRow reads the shared state
 * holders (requested, requesting, status, error, trailer) to choose its button text, icon and
 * enabled flag. Its click lambdas are remembered and call submitRequest, which runs arr.request in
 * the given scope. That call sets requesting before and after the request, and on the way sets
 * either requested or the status message that the line under the buttons shows.
 */
package app.cydavia.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cydavia.AppContainer
import app.cydavia.data.Arr
import app.cydavia.data.ArrKind
import app.cydavia.data.Discover
import app.cydavia.data.Kind
import app.cydavia.data.LibraryIndex
import app.cydavia.data.Media
import app.cydavia.data.RequestItem
import app.cydavia.data.RequestLogEntry
import app.cydavia.data.RmabRequest
import app.cydavia.data.ServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import java.util.Locale

// Action buttons of the request detail screen (watch / request / trailer) and the status line below them.
@Composable
private fun LazyItemScope.RequestActionRow(
    inLibrary: Boolean,
    item: RequestItem?,
    onOpen: (String) -> Unit,
    target: ReqTarget,
    alreadyRequested: Boolean,
    requesting: MutableState<Boolean>,
    scope: CoroutineScope,
    arr: Arr,
    requested: MutableState<Boolean>,
    status: MutableState<String?>,
    config: ServerConfig,
    container: AppContainer,
    discover: Discover,
    error: MutableState<String?>,
    trailer: MutableState<String?>,
    context: Context,
) {
    Row(
        Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The watch button appears only when the title is in the library, its item has loaded and
        // its arrId is positive; in every other case the request button is shown.
        if (inLibrary && item != null && item.arrId > 0) {
            val openClick = remember(
                onOpen,
                target,
                item,
            ) {
                { requestMediaClick(onOpen, target, item) }
            }
            PrimaryButton("Ansehen", Icons.Rounded.PlayArrow, Modifier.tvInitialFocus(), onClick = openClick)
        } else {
            // The first matching state sets the label: requested, then requesting, then already
            // requested, then loading. For example, a null item with no detail error reads "Wird
            // geladen …". A null item with an error falls through to "Anfragen", but the button
            // stays disabled because enabled needs an item.
            val text = if (isRequested(requested)) "Angefragt" else if (isRequesting(requesting)) "Wird angefragt …" else if (alreadyRequested) "Bereits angefragt" else if (item == null && detailError(error) == null) "Wird geladen …" else "Anfragen"
            val icon = if (alreadyRequested) Icons.Rounded.Check else Icons.Rounded.Add
            val enabled = item != null && !alreadyRequested && !isRequesting(requesting)
            // The remember keys list every value the lambda captures, so a new click handler is
            // built when any of them changes; error is not captured and so is not a key.
            val requestClick = remember(
                item,
                requesting,
                scope,
                arr,
                requested,
                status,
                config,
                container,
                discover,
                target,
            ) {
                { submitRequest(item, scope, requesting, arr, config, container, requested, status, discover, target) }
            }
            PrimaryButton(text, icon, Modifier.tvInitialFocus(), enabled, requestClick)
        }
        // The trailer button is added only when a trailer key is available.
        val key = trailerKey(trailer)
        if (key != null) {
            val trailerClick = remember(
                context,
                key,
            ) {
                { openTrailer(context, key) }
            }
            SecondaryButton("Trailer", Icons.Rounded.Movie, onClick = trailerClick)
        }
    }
    // A status message from a failed request wins over a detail loading error. The text is
    // coloured HK.good only once the request has succeeded and HK.danger otherwise.
    val message = statusMessage(status) ?: detailError(error)
    if (message != null) {
        Text(
            message,
            Modifier.padding(horizontal = 20.dp),
            color = if (isRequested(requested)) HK.good else HK.danger,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Maps the request target to a library media key: ArrKind.Movie becomes Kind.Movie and every other
 * kind becomes Kind.Series, combined with the item's arrId.
 */
private fun requestMediaClick(
    onOpen: (String) -> Unit,
    target: ReqTarget,
    item: RequestItem,
) {
    onOpen(Media.keyOf(if (target.kind == ArrKind.Movie) Kind.Movie else Kind.Series, item.arrId))
}

private fun submitRequest(
    item: RequestItem?,
    scope: CoroutineScope,
    requesting: MutableState<Boolean>,
    arr: Arr,
    config: ServerConfig,
    container: AppContainer,
    requested: MutableState<Boolean>,
    statusState: MutableState<String?>,
    discover: Discover,
    target: ReqTarget,
) {
    // With no loaded item nothing is launched and no state changes.
    if (item == null) return
    // This is set before the coroutine starts, so the button's enabled check turns it off at once
    // and a second tap cannot start a parallel request.
    setRequesting(requesting, true)
    scope.launch {
        try {
            arr.request(item, target, config, container)
            // requested is set and discover is invalidated only when arr.request returns without
            // throwing.
            requested.value = true
            discover.invalidate()
        } catch (e: Exception) {
            // The exception's message becomes the status line; if that message is null, the line
            // falls back to the detail error.
            statusState.value = e.message
        } finally {
            // This runs on success and on failure alike, so the button becomes usable again after
            // an error.
            setRequesting(requesting, false)
        }
    }
}

/**
 * Opens the trailer as a YouTube watch URL through a VIEW intent; when no app can handle it, a
 * short toast appears instead of a crash.
 */
private fun openTrailer(context: Context, key: String) {
    try {
        context.startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://www.youtube.com/watch?v=" + key)))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "Keine App für YouTube gefunden", Toast.LENGTH_SHORT).show()
    }
}

@Composable
private fun LazyItemScope.RequestInfoRow(
    status: String,
    item: RequestItem?,
    year: Int,
    rating: Double,
    target: ReqTarget,
) {
    // listOfNotNull drops every row whose value is missing. For example, year 0, a blank network,
    // a runtime of 0 or a rating of 0.0 each remove their row. The release status is lowercased
    // with Locale.ROOT, so "InCinemas" maps to "Im Kino". The rating uses German formatting, so
    // 7.46 shows as "7,5 / 10". The focus ring plus focusable lets D-pad focus land on the table.
    InfoTable(
        listOfNotNull(
            "Status" to status,
            (item?.raw?.get("status") as? JsonPrimitive)?.content?.let { release ->
                // Known release states get a German label, anything else is shown as delivered.
                val label = when (release.lowercase(Locale.ROOT)) {
                    "incinemas" -> "Im Kino"
                    "released" -> "Erschienen"
                    "ended" -> "Abgeschlossen"
                    "continuing" -> "Läuft noch"
                    "upcoming" -> "Demnächst"
                    "announced" -> "Angekündigt"
                    else -> release
                }
                "Veröffentlichung" to label
            },
            year.takeIf { it > 0 }?.let { "Jahr" to it.toString() },
            item?.network?.takeIf { it.isNotBlank() }?.let { (if (target.kind == ArrKind.Movie) "Studio" else "Sender") to it },
            item?.runtime?.takeIf { it > 0 }?.let { (if (target.kind == ArrKind.Movie) "Laufzeit" else "Folgenlänge") to runtimeLabel(it) },
            item?.genres?.takeIf { it.isNotEmpty() }?.let { "Genres" to it.joinToString(", ") },
            rating.takeIf { it > 0.0 }?.let { "Bewertung" to String.format(Locale.GERMAN, "%.1f / 10", it) },
        ),
        Modifier.padding(horizontal = 20.dp, vertical = 12.dp).focusRing(RoundedCornerShape(8.dp), 1.0f).focusable(),
    )
}

/**
 * Hands loading to LoadedRow with the library index and the id, passing a lambda that asks
 * discover for titles similar to this target and id.
 */
@Composable
private fun LazyItemScope.MoreLikeRow(
    id: Int,
    onOpen: (String) -> Unit,
    discover: Discover,
    target: ReqTarget,
    libraryState: MutableState<LibraryIndex?>,
) {
    LoadedRow("Mehr wie dieses", id, libraryIndex(libraryState), onOpen) {
        discover.similar(target, id)
    }
}

/**
 * These setters only assign the given value to their state holder; readers of that state recompose
 * through Compose's state tracking.
 */
private fun setFilter(state: MutableState<ReqFilter>, filter: ReqFilter) {
    state.value = filter
}

private fun setQuery(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * intValue writes the primitive int of MutableIntState without boxing.
 */
private fun setCount(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setItems(state: MutableState<List<RequestItem>>, list: List<RequestItem>) {
    state.value = list
}

private fun setPendingItems(state: MutableState<List<RequestItem>>, list: List<RequestItem>) {
    state.value = list
}

private fun setLibraryIndex(state: MutableState<LibraryIndex?>, index: app.cydavia.data.LibraryIndex?) {
    state.value = index
}

private fun setFlag(state: MutableState<Boolean>, b: Boolean) {
    state.value = b
}

private fun setLogEntries(state: MutableState<List<RequestLogEntry>>, list: List<RequestLogEntry>) {
    state.value = list
}

private fun setRmabRequests(state: MutableState<List<RmabRequest>>, list: List<RmabRequest>) {
    state.value = list
}
