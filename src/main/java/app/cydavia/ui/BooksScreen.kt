/*
 * The audiobook screens: the Books tab (continue listening, recent books, series, authors and
 * "Suchen & anfragen"), the filtered book list of a series or author, a book's detail page and the
 * now-playing screen over app.books with its chapter list, speed, sleep timer and speaker picker.
 */
package app.cydavia.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.VolumeDown
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Replay30
import androidx.compose.material.icons.rounded.Speaker
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Forward30
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.cydavia.AppContainer
import app.cydavia.LocalApp
import app.cydavia.audio.BookState
import app.cydavia.data.Book
import app.cydavia.data.BookChapter
import app.cydavia.data.BookAuthorEntry
import app.cydavia.data.BookSearch
import app.cydavia.data.BookSeries
import app.cydavia.data.BooksApi
import app.cydavia.data.Cast
import app.cydavia.data.CastTarget
import app.cydavia.data.Progress
import app.cydavia.data.ProwlarrHit
import app.cydavia.data.RmabBook
import app.cydavia.data.RmabRequest
import app.cydavia.data.ServerConfig
import app.cydavia.data.Speaker
import app.cydavia.data.Speakers
import app.cydavia.data.bookLength
import app.cydavia.data.clock
import app.cydavia.data.rmabStatusLabel
import app.cydavia.rememberConfig
import coil3.SingletonImageLoader
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---------- Hörbücher (Tab) ----------

/** Hörbücher: weiterhören, neu, Serien, Autoren und „Suchen & anfragen". */
@Composable
fun BooksScreen(onOpen: (String) -> Unit, onList: (String, String) -> Unit, onNowPlaying: () -> Unit) {
    val app = LocalApp.current
    val cfg = rememberConfig()
    val tv = rememberIsTv()
    val api = remember(cfg.base, cfg.token, cfg.profileKey) { BooksApi(cfg) }
    val progress by app.bookProgress.collectAsState()
    val now by app.books.state.collectAsState()
    var search by rememberSaveable { mutableStateOf(false) }
    var recent by remember { mutableStateOf<List<Book>?>(null) }
    var series by remember { mutableStateOf<List<BookSeries>>(emptyList()) }
    var authors by remember { mutableStateOf<List<BookAuthorEntry>>(emptyList()) }
    // Books with progress that are not on the first page, fetched one by one.
    var extra by remember { mutableStateOf<List<Book>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(api) {
        error = null
        try {
            coroutineScope {
                val s = async { runCatching { api.series() }.getOrDefault(emptyList()) }
                val a = async { runCatching { api.authors() }.getOrDefault(emptyList()) }
                recent = api.items().results
                series = s.await()
                authors = a.await()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "Konnte nicht geladen werden"
        }
    }
    // Weiterhören: unfinished books with a position, most recently heard first.
    val going = remember(progress) {
        progress.entries.filter { !it.value.watched && it.value.positionMs > 0 }
            .sortedByDescending { it.value.updated }.map { it.key }
    }
    LaunchedEffect(api, going, recent) {
        val known = (recent ?: return@LaunchedEffect) + extra
        val missing = going.filter { id -> known.none { it.id == id } }
        if (missing.isNotEmpty()) extra = extra + FetchMissingBooksJob(missing, api).run().filterNotNull()
    }
    val goingBooks = going.mapNotNull { id -> recent?.find { it.id == id } ?: extra.find { it.id == id } }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item(key = "head") {
            Column(Modifier.statusBarsPadding().padding(start = 16.dp, end = 16.dp, top = if (tv) 24.dp else 8.dp)) {
                Text(
                    "Hörbücher",
                    style = if (tv) MaterialTheme.typography.displaySmall else MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.ExtraBold,
                )
                Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Pill("Bibliothek", selected = !search) { search = false }
                    Pill("Suchen & anfragen", selected = search) { search = true }
                }
            }
        }
        // A book loaded in the player gets a bar that leads back to now-playing.
        now.book?.let { b ->
            item(key = "now") {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth().focusRing()
                        .clip(RoundedCornerShape(8.dp)).background(HK.surface2).clickable(onClick = onNowPlaying)
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.Headphones, null, tint = HK.accent)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(b.title, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
                        Text(if (now.playing) "Läuft" else "Pausiert", color = HK.muted, style = MaterialTheme.typography.bodySmall)
                    }
                    IconButton(onClick = { app.books.toggle() }) {
                        Icon(if (now.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, if (now.playing) "Pause" else "Abspielen")
                    }
                }
            }
        }
        if (search) {
            item(key = "search") { BookSearchPart(api, cfg.bookRequests, onOpen, onList) }
            return@LazyColumn
        }
        val r = recent
        when {
            error != null -> item { Text(error!!, Modifier.padding(16.dp), color = HK.danger) }
            r == null -> item { ComposableSingletonsBooksScreen.loadingBox240() }
            r.isEmpty() && series.isEmpty() -> item {
                Box(Modifier.padding(horizontal = 16.dp)) { ComposableSingletonsBooksScreen.emptyLibraryText() }
            }
            else -> {
                if (goingBooks.isNotEmpty()) item(key = "going") {
                    BookRow("Weiterhören", goingBooks, api, progress, true) { onOpen(it.id) }
                }
                if (r.isNotEmpty()) item(key = "recent") {
                    BookRow("Neu hinzugefügt", r, api, progress, false) { onOpen(it.id) }
                }
                if (series.isNotEmpty()) item(key = "series") {
                    Section("Serien") {
                        val list = series
                        items(list.size, key = { list[it].id }) { BooksScreenSeriesItem(list, api, onList)(this, it) }
                    }
                }
                if (authors.isNotEmpty()) item(key = "authors") {
                    Section("Autoren") {
                        items(authors, key = { it.id }) { a -> AuthorCard(a, api) { onList("authors.${a.id}", a.name) } }
                    }
                }
            }
        }
    }
}

/*
 * Renders one book series from the list as a card, looked up by index, and reports it through the
 * list callback.
 */
internal class BooksScreenSeriesItem(
    private val items: List<BookSeries>,
    private val api: BooksApi,
    private val onList: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val series = items[index]
        SeriesCard(series, api) {
            // The list key is the id with a series. prefix, so id 7 becomes series.7.
            onList("series.${series.id}", series.name)
        }
    }
}

@Composable
private fun BookRow(title: String, items: List<Book>, api: BooksApi, progressMap: Map<String, Progress>, big: Boolean, onClick: (Book) -> Unit) {
    Section(title) {
        /*
         * Lazy-row item content that takes the book at an index and draws it as a BookTile with its
         * progress, a size and a click handler.
         */
        items(items, key = { it.id }) { b ->
            // Progress is looked up by book id and is null when the map has none; big selects 150 dp
            // over 120 dp, and the click passes this book.
            BookTile(
                b,
                api,
                progressMap[b.id],
                if (big) 150.dp else 120.dp,
                big,
                { onClick(b) },
            )
        }
    }
}

/** Quadratisches Cover mit Titel; [big] zeigt auch den Autor. */
@Composable
fun BookTile(book: Book, api: BooksApi, progress: Progress?, width: Dp, big: Boolean, onClick: () -> Unit) {
    Column(Modifier.width(width)) {
        Box(
            Modifier.size(width).focusRing().clip(RoundedCornerShape(6.dp)).background(HK.surface).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Headphones, null, tint = HK.muted)
            AsyncImage(api.cover(book.cover), book.title, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            if (progress != null && !progress.watched && progress.fraction > 0f) {
                ThinProgress(progress.fraction, Modifier.align(Alignment.BottomCenter).fillMaxWidth(), 4.dp)
            }
            if (progress?.watched == true) {
                Icon(Icons.Rounded.CheckCircle, "Gehört", Modifier.align(Alignment.TopEnd).padding(5.dp).size(20.dp), HK.good)
            }
        }
        Text(book.title, maxLines = if (big) 2 else 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
        if (big && book.author.isNotBlank()) {
            Text(book.author, maxLines = 1, overflow = TextOverflow.Ellipsis, color = HK.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Serie: erstes Cover, Name, Zahl der Bücher und Gesamtlänge. */
@Composable
fun SeriesCard(series: BookSeries, api: BooksApi, onClick: () -> Unit) {
    Column(Modifier.width(150.dp)) {
        Box(
            Modifier.size(150.dp).focusRing().clip(RoundedCornerShape(6.dp)).background(HK.surface2).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Rounded.List, null, tint = HK.muted)
            AsyncImage(api.cover(series.covers.firstOrNull()), series.name, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        }
        Text(series.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
        Text("${series.count} Bücher · ${bookLength(series.duration)}", maxLines = 1, color = HK.muted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun AuthorCard(a: BookAuthorEntry, api: BooksApi, onClick: () -> Unit) {
    Column(Modifier.width(96.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(80.dp).focusRing(CircleShape).clip(CircleShape).background(HK.surface2).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(a.name.take(1), style = MaterialTheme.typography.titleLarge, color = HK.muted)
            if (a.image != null) AsyncImage(api.cover(a.image), a.name, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        }
        Text(a.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
        Text("${a.count} Bücher", color = HK.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Suche in Audiobookshelf; je nach [mode] des Servers zusätzlich Anfragen über RMAB („rmab")
 * oder Downloads über Prowlarr („prowlarr").
 */
@Composable
private fun BookSearchPart(api: BooksApi, mode: String, onOpen: (String) -> Unit, onList: (String, String) -> Unit) {
    val scope = rememberCoroutineScope()
    val query = rememberSaveable { mutableStateOf("") }
    val local = remember { mutableStateOf<BookSearch?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val rmab = remember { mutableStateOf<List<RmabBook>?>(null) }
    val done = remember { mutableStateMapOf<String, String>() }
    val requests = remember { mutableStateOf<List<RmabRequest>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val prow = remember { mutableStateOf<List<ProwlarrHit>?>(null) }
    val q = query.value.trim()

    // The searches start 400 ms after the last keystroke; typing on cancels both.
    LaunchedEffect(q) {
        if (q.isEmpty()) { local.value = null; rmab.value = null; return@LaunchedEffect }
        delay(400)
        BookSearchLauncher(mode, api, q, local, error, rmab)(this)
    }

    Column(Modifier.padding(horizontal = 16.dp)) {
        TextField(
            query.value, { query.value = it },
            Modifier.fillMaxWidth().tvInitialFocus(),
            placeholder = { Text("Titel, Autor oder Serie", color = HK.muted) },
            leadingIcon = { Icon(Icons.Rounded.Search, null, tint = HK.muted) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            shape = RoundedCornerShape(8.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = HK.surface2, unfocusedContainerColor = HK.surface2, cursorColor = HK.accent,
                focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        error.value?.let { Text(it, Modifier.padding(top = 8.dp), color = HK.danger) }
        val found = local.value
        if (found != null) {
            if (found.books.isEmpty() && found.series.isEmpty() && found.authors.isEmpty()) {
                Text("Nichts gefunden in deinen Hörbüchern.", Modifier.padding(vertical = 12.dp), color = HK.muted)
            }
        } else if (q.isNotEmpty()) ComposableSingletonsBooksScreen.loadingBox80()
    }
    local.value?.let { found ->
        if (found.books.isNotEmpty()) BookRow("Hörbücher", found.books, api, emptyMap(), false) { onOpen(it.id) }
        if (found.series.isNotEmpty()) Section("Serien") {
            items(found.series.size, key = { found.series[it].id }) { BooksScreenSeriesItem(found.series, api, onList)(this, it) }
        }
        if (found.authors.isNotEmpty()) Section("Autoren") {
            items(found.authors, key = { it.id }) { a -> AuthorCard(a, api) { onList("authors.${a.id}", a.name) } }
        }
    }
    if (mode == "rmab") {
        rmab.value?.let { list ->
            Text("Nicht in deinen Hörbüchern", Modifier.padding(start = 16.dp, top = 18.dp, bottom = 8.dp), style = MaterialTheme.typography.titleMedium)
            if (list.isEmpty()) Text("Nichts zum Anfragen gefunden.", Modifier.padding(horizontal = 16.dp), color = HK.muted)
            list.forEach { b ->
                // An entry in done wins, then availability, then a requested book's status label.
                val state = done[b.asin] ?: when {
                    b.available -> "Vorhanden"
                    b.requested -> rmabStatusLabel(b.status).ifBlank { "Angefragt" }
                    else -> null
                }
                HitRow(b.title, b.author, state, "Anfragen") {
                    done[b.asin] = "Wird angefragt"
                    scope.launch { RmabRequestJob(api, b, done, requests, error).run() }
                }
            }
        }
        requests.value.forEach { r ->
            HitRow(r.title, r.author, rmabStatusLabel(r.status).ifBlank { "Angefragt" }, "", null)
        }
    }
    if (mode == "prowlarr") {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            SecondaryButton(label = if (busy.value) "Sucht …" else "Bei Prowlarr suchen", icon = Icons.Rounded.Search, onClick = {
                if (q.isNotEmpty() && !busy.value) scope.launch { ProwlarrSearchJob(busy, error, api, query, prow).run() }
            })
        }
        prow.value?.let { hits ->
            if (hits.isEmpty()) Text("Prowlarr hat nichts gefunden.", Modifier.padding(horizontal = 16.dp), color = HK.muted)
            hits.forEach { h ->
                HitRow(h.title, "", done[h.guid], "Laden") {
                    done[h.guid] = "Wird gesendet"
                    scope.launch { ProwlarrGrabJob(api, h, done, error).run() }
                }
            }
        }
    }
}

/*
 * Starts a book search for q as child coroutines of the given scope and writes each result into
 * its own Compose state holder as it arrives.
 */
private class BookSearchLauncher(
    private val mode: String,
    private val api: BooksApi,
    private val q: String,
    private val localHits: MutableState<BookSearch?>,
    private val error: MutableState<String?>,
    private val rmabHits: MutableState<List<RmabBook>?>,
) : suspend (CoroutineScope) -> Unit {

    // Runs the local search and, in "rmab" mode, the rmab search in parallel.
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch {
            // A failed local search sets null and records no error.
            localHits.value = runCatching { api.search(q) }.getOrNull()
        }
        // Only the exact mode "rmab" adds the second search; launches return at once, so invoke
        // ends before either result is set.
        if (mode == "rmab") {
            scope.launch {
                // On failure the message goes to error and the result becomes null.
                rmabHits.value = runCatching { api.rmabSearch(q) }
                    .onFailure { fail -> if (fail is CancellationException) throw fail; error.value = fail.message }
                    .getOrNull()
            }
        }
    }
}

/** Trefferzeile mit Zustand oder Knopf. */
@Composable
private fun HitRow(title: String, sub: String, state: String?, action: String, onAction: (() -> Unit)?) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (sub.isNotBlank()) Text(sub, color = HK.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        if (state != null) Text(state, color = HK.highlight, style = MaterialTheme.typography.bodySmall)
        else if (onAction != null) TextButton(onClick = onAction, modifier = Modifier.focusRing()) { Text(action, color = HK.accent) }
    }
}

/*
 * Fans out one lookup per id and gathers the results.
 */
/**
 * Fetch the library items in [missing] in parallel; failed lookups come back as null.
 */
class FetchMissingBooksJob(private val missing: List<String>, private val api: BooksApi) {
    suspend fun run(): List<Book?> = coroutineScope {
        // The results keep the order of missing, so index i belongs to id i, and coroutineScope
        // returns only once every lookup has finished.
        missing.map { id -> async { FetchBookJob(api, id).run() } }.awaitAll()
    }
}

/*
 * Wraps one item lookup so that it can be run alongside others.
 */
/**
 * Fetch one book's metadata for the Books tab; a failed lookup yields null so a
 * single bad id never sinks the rest of the batch.
 */
class FetchBookJob(private val api: BooksApi, private val id: String) {
    /**
     * Any exception from the lookup is turned into null.
     */
    suspend fun run(): Book? = runCatching { api.item(id) }.getOrNull()
}

/*
 * Runs one indexer search per call and writes each stage into shared Compose state, so observers
 * see busy, error and hits change as the search proceeds.
 */
/**
 * Run a Prowlarr query for the trimmed [query] and record the outcome in [prow],
 * marking [busy] while it runs. A failed search clears [prow] and surfaces the
 * reason in the error banner.
 */
class ProwlarrSearchJob(
    private val busy: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val api: BooksApi,
    private val query: MutableState<String>,
    private val prow: MutableState<List<ProwlarrHit>?>,
) {
    suspend fun run() {
        busy.value = true
        // The old error is cleared first, so any banner shown afterwards comes from this search.
        errorState.value = null
        val hits = runCatching { api.prowlarrSearch(query.value.trim()) }
            .onFailure { errorState.value = it.message }
            .getOrNull()
        // A failure yields null here, so earlier hits are replaced rather than kept, and an empty
        // successful result stays distinct from null.
        prow.value = hits
        busy.value = false
    }
}

/*
 * Performs a single grab call and reports its result only through the shared badge map and error
 * state.
 */
/**
 * Grab one Prowlarr [hit] and mirror its outcome on the hit's [done] badge.
 * A failed grab drops the mark and surfaces in the error banner.
 */
class ProwlarrGrabJob(
    private val api: BooksApi,
    private val hit: ProwlarrHit,
    private val done: SnapshotStateMap<String, String>,
    private val errorState: MutableState<String?>,
) {
    suspend fun run() {
        val grab = runCatching { api.prowlarrGrab(hit) }
        // The badge is keyed by guid, so each hit in a result list carries its own status.
        if (grab.isSuccess) done[hit.guid] = "Wird geladen"
        grab.onFailure {
            done.remove(hit.guid)
            errorState.value = it.message
        }
    }
}

/*
 * Sends one request through the API and then updates shared Compose state: a per-book status map
 * and the list of live requests.
 */
/**
 * Send an RMAB request for [book]. On success the book is marked "Angefragt" in
 * [done] and [requests] is refreshed, keeping the old list if the refresh fails.
 * A failed request drops the book's mark and surfaces in the error banner.
 */
class RmabRequestJob(
    private val api: BooksApi,
    private val book: RmabBook,
    private val done: SnapshotStateMap<String, String>,
    private val requests: MutableState<List<RmabRequest>>,
    private val errorState: MutableState<String?>,
) {
    suspend fun run() {
        runCatching { api.rmabRequest(book) }
            .onFailure {
                // Removing the entry undoes any mark already set for this asin, and the return
                // skips both the success mark and the refresh.
                done.remove(book.asin)
                errorState.value = it.message
                return
            }
        done[book.asin] = "Angefragt"
        // A failed refresh falls back to the current list, so the assignment leaves requests
        // unchanged instead of clearing them.
        requests.value = runCatching { api.rmabRequests() }.getOrElse { requests.value }
    }
}

// ---------- Liste einer Serie oder eines Autors ----------

/** Bücher zum Filter [filter] (z. B. „series.7"), seitenweise nachgeladen. */
@Composable
fun BookListScreen(filter: String, title: String, onBack: () -> Unit, onOpen: (String) -> Unit) {
    val cfg = rememberConfig()
    val api = remember(cfg.base, cfg.token, cfg.profileKey) { BooksApi(cfg) }
    val progress by LocalApp.current.bookProgress.collectAsState()
    val books = remember(filter) { mutableStateListOf<Book>() }
    var total by remember(filter) { mutableIntStateOf(-1) }
    var page by remember(filter) { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    val grid = rememberLazyGridState()

    // One page per step; the next is asked for once the grid shows the last loaded book.
    LaunchedEffect(api, filter, page) {
        runCatching { api.items(filter = filter, page = page) }
            .onSuccess { books.addAll(it.results); total = it.total }
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: "Konnte nicht geladen werden" }
    }
    LaunchedEffect(grid, total) {
        snapshotFlow { grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect { last ->
            if (total > books.size && last >= books.size && books.size == (page + 1) * 60) page++
        }
    }

    LazyVerticalGrid(
        columns = GridCells.Adaptive(120.dp),
        state = grid,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(key = "head", span = { GridItemSpan(maxLineSpan) }) {
            Row(Modifier.statusBarsPadding().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { ComposableSingletonsBooksScreen.backIcon() }
                Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (total >= 0) Text("$total", color = HK.muted, style = MaterialTheme.typography.titleMedium)
            }
        }
        when {
            error != null && books.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }) { Text(error!!, color = HK.danger) }
            total < 0 -> item(span = { GridItemSpan(maxLineSpan) }) { ComposableSingletonsBooksScreen.loadingBox200() }
            books.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }) { ComposableSingletonsBooksScreen.noBooksText() }
            else -> items(books, key = { it.id }) { b -> BookTile(b, api, progress[b.id], 120.dp, true) { onOpen(b.id) } }
        }
    }
}

// ---------- Buchdetails ----------

/** Ein Hörbuch: Cover, Länge, Serien, Kapitel; abspielen oder als gehört markieren. */
@Composable
fun BookDetailScreen(id: String, onBack: () -> Unit, onPlay: () -> Unit, onList: (String, String) -> Unit) {
    val app = LocalApp.current
    val cfg = rememberConfig()
    val scope = rememberCoroutineScope()
    val api = remember(cfg.base, cfg.token, cfg.profileKey) { BooksApi(cfg) }
    val progress by app.bookProgress.collectAsState()
    var book by remember(id) { mutableStateOf<Book?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }

    LaunchedEffect(id, api, retry) {
        error = null
        runCatching { api.item(id) }.onSuccess { book = it }.onFailure { error = it.message ?: "Fehler" }
    }
    val b = book ?: return run {
        error?.let { CenterMessage("Konnte nicht laden", it, "Erneut versuchen", { retry++ }) } ?: LoadingBox()
    }
    val p = progress[b.id]
    val heard = p?.watched == true
    val resumable = p != null && !heard && p.positionMs > 0

    LazyColumn(Modifier.fillMaxSize().background(HK.bg), contentPadding = PaddingValues(bottom = 40.dp)) {
        item(key = "head") {
            Column(Modifier.statusBarsPadding().padding(horizontal = 16.dp)) {
                IconButton(onClick = onBack) { ComposableSingletonsBooksScreen.backIconAlt() }
                Row {
                    Box(Modifier.size(160.dp).clip(RoundedCornerShape(8.dp)).background(HK.surface), contentAlignment = Alignment.Center) {
                        Icon(Icons.Rounded.Headphones, null, tint = HK.muted)
                        AsyncImage(api.cover(b.cover), b.title, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
                    }
                    Spacer(Modifier.width(16.dp))
                    Column(Modifier.weight(1f)) {
                        Text(b.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                        if (b.subtitle.isNotBlank()) Text(b.subtitle, color = HK.text.copy(alpha = .85f))
                        if (b.author.isNotBlank()) Text("von ${b.author}", color = HK.muted)
                        if (b.narrator.isNotBlank()) Text("gelesen von ${b.narrator}", color = HK.muted)
                        Spacer(Modifier.height(6.dp))
                        Text(
                            listOfNotNull(bookLength(b.duration), b.year?.toString(), "${b.chapters.size} Kapitel".takeIf { b.chapters.isNotEmpty() })
                                .joinToString(" · "),
                            style = MaterialTheme.typography.titleSmall, color = HK.highlight,
                        )
                        if (resumable) Text("Noch ${bookLength(b.duration - p!!.positionMs / 1000.0)}", color = HK.muted)
                    }
                }
                Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PrimaryButton(
                        label = if (resumable) "Fortsetzen" else "Abspielen",
                        icon = Icons.Rounded.PlayArrow,
                        modifier = Modifier.tvInitialFocus(),
                        onClick = {
                            // The book already in the player just opens now-playing.
                            if (app.books.state.value.book?.id != b.id) {
                                app.books.play(cfg, b, if (resumable) p!!.positionMs / 1000.0 else 0.0, app.state.value?.bookSpeed ?: 1f)
                            }
                            onPlay()
                        },
                    )
                    SecondaryButton(
                        label = "Gehört",
                        icon = if (heard) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                        onClick = { scope.launch(block = BookDetailReportTask(app, cfg, b, heard)) },
                    )
                }
                b.seriesList.forEach { s ->
                    Text(
                        "Serie: ${s.name}" + if (s.sequence.isNotBlank()) " #${s.sequence}" else "",
                        Modifier.focusRing().clickable { onList("series.${s.id}", s.name) }.padding(vertical = 4.dp),
                        color = HK.accent,
                    )
                }
                if (b.description.isNotBlank()) Text(b.description, Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.bodyMedium)
                if (b.chapters.isNotEmpty()) Text("Kapitel", Modifier.padding(top = 12.dp, bottom = 4.dp), style = MaterialTheme.typography.titleMedium)
            }
        }
        itemsIndexed(b.chapters) { i, c ->
            ChapterRow(i, c.title, (c.end - c.start) * 1000, false, false) {}
        }
    }
}

/*
 * Suspending block that sends a single book report through the app's progress repository, using
 * the held server config.
 */
private class BookDetailReportTask(
    private val app: AppContainer,
    private val cfg: ServerConfig,
    private val b: Book,
    private val heard: Boolean,
) : suspend (CoroutineScope) -> Unit {

    // Reports the book at position 0.0; failures are ignored.
    override suspend fun invoke(scope: CoroutineScope) {
        // The last argument is the negation of heard.
        runCatching { app.progressRepo.reportBook(cfg, b, 0.0, !heard) }
    }
}

/** Kapitelzeile: Nummer, Titel, Länge; das laufende Kapitel hervorgehoben. */
@Composable
fun ChapterRow(index: Int, title: String, durationMs: Double, current: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().then(if (enabled) Modifier.focusRing().clickable(onClick = onClick) else Modifier)
            .background(if (current) Color.White.copy(alpha = 0.12f) else Color.Transparent)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("${index + 1}", Modifier.width(36.dp), color = LocalContentColor.current.copy(alpha = 0.6f))
        Text(title.ifBlank { "Kapitel ${index + 1}" }, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
            fontWeight = if (current) FontWeight.Bold else FontWeight.Normal)
        Text(clock(durationMs / 1000), color = LocalContentColor.current.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
    }
}

// ---------- Läuft gerade ----------

/** Steuerung des laufenden Hörbuchs, auf dem Gerät oder einem Lautsprecher. */
@Composable
fun NowPlayingScreen(onClose: () -> Unit) {
    val app = LocalApp.current
    val cfg = rememberConfig()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val st = app.books.state.collectAsState()
    val chapters = remember { mutableStateOf(false) }
    var picker by remember { mutableStateOf(false) }
    val b = st.value.book
    val api = remember(cfg.base, cfg.token, cfg.profileKey) { BooksApi(cfg) }
    var bg by remember { mutableStateOf(Color(0xFF2A2C33)) }
    // The background takes the cover's strongest colour once the image is loaded.
    LaunchedEffect(b?.cover) {
        val url = api.cover(b?.cover) ?: return@LaunchedEffect
        val r = runCatching {
            SingletonImageLoader.get(context).execute(ImageRequest.Builder(context).data(url).allowHardware(false).build())
        }.getOrNull()
        (r as? SuccessResult)?.image?.toBitmap()?.let { bg = coverColor(it) }
    }

    CompositionLocalProvider(LocalContentColor provides Color.White) {
        Column(Modifier.fillMaxSize().background(bg).statusBarsPadding().padding(bottom = 16.dp)) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { ComposableSingletonsBooksScreen.collapseIcon() }
                Spacer(Modifier.weight(1f))
                if (b != null) {
                    CastButton(send = { t -> sendAudiobookToCast(cfg, b, app, t) }, onSent = {
                        app.scope.launch(block = PauseBookAction(app))  // on the main thread, whichever thread the send returned on
                    })
                    IconButton(onClick = { app.books.stop(); onClose() }) { ComposableSingletonsBooksScreen.stopPlaybackIcon() }
                }
            }
            if (b == null) {
                Text("Gerade läuft kein Hörbuch.", Modifier.padding(24.dp))
                return@Column
            }
            when {
                chapters.value -> LazyColumn(Modifier.weight(1f)) {
                    items(b.chapters.size, key = { i -> "$i-${b.chapters[i].start}" }) { i ->
                        NowPlayingChapterItem(b.chapters, app, st, chapters)(this, i)
                    }
                }
                picker -> Column(Modifier.weight(1f)) { SpeakerPicker(cfg, app, st.value) { picker = false } }
                else -> Player(b, st.value, api, app, Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                WhiteButton(onClick = { chapters.value = !chapters.value; picker = false }) {
                    Icon(Icons.AutoMirrored.Rounded.List, null); Spacer(Modifier.width(6.dp)); Text("Kapitel")
                }
                SpeedButton(st.value.speed) { s ->
                    app.books.setSpeed(s)
                    scope.launch { applyBookSpeed(app, s) }
                }
                SleepButton(st.value) { app.books.sleep(it) }
                WhiteButton(onClick = { picker = !picker; chapters.value = false }) {
                    if (st.value.speakerId != null) ComposableSingletonsBooksScreen.speakerIcon() else ComposableSingletonsBooksScreen.phoneIcon()
                    Spacer(Modifier.width(6.dp))
                    Text(st.value.speakerName ?: "Gerät", maxLines = 1)
                }
            }
        }
    }
}

/*
 * Returns a coroutine block that only pauses book playback and ignores its scope.
 */
private fun PauseBookAction(
    app: AppContainer,
): suspend CoroutineScope.() -> Unit = {
        app.books.pause()
    }

/*
 * Draws one chapter row, highlighting the current chapter and seeking to it on click.
 */
internal class NowPlayingChapterItem(
    private val items: List<BookChapter>,
    private val app: AppContainer,
    private val st: State<BookState>,
    private val chapters: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i]
        ChapterRow(
            index = i,
            title = c.title,
            durationMs = (c.end - c.start) * 1000,
            current = i == st.value.chapterIndex,
            enabled = true,
            onClick = remember(app, c) { SeekToChapter(app, c, chapters) },
        )
    }
}

/*
 * Click action that jumps playback to a chapter's start and then hides the chapter list.
 */
internal class SeekToChapter(
    private val app: AppContainer,
    private val chapter: BookChapter,
    private val chapters: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        app.books.seekTo(chapter.start)
        // Close the chapter list after jumping
        chapters.value = false
    }
}

@Composable
private fun Player(b: Book, st: BookState, api: BooksApi, app: AppContainer, modifier: Modifier) {
    // While dragging, the slider shows the finger's place instead of the player's.
    var drag by remember { mutableStateOf<Float?>(null) }
    Column(modifier.padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Box(Modifier.weight(1f, fill = false).size(280.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.Headphones, null, Modifier.size(64.dp))
            AsyncImage(api.cover(b.cover), b.title, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        }
        Spacer(Modifier.height(16.dp))
        Text(b.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(st.chapter?.title ?: b.author, color = Color.White.copy(alpha = 0.75f), maxLines = 1)
        st.error?.let {
            Text(it, Modifier.padding(top = 8.dp).clickable { app.books.clearError() }, color = Color(0xFFFFB4AB))
        }
        Slider(
            value = drag ?: (if (b.duration > 0) (st.position / b.duration).toFloat() else 0f),
            onValueChange = { drag = it },
            onValueChangeFinished = { drag?.let { app.books.seekTo(it * b.duration) }; drag = null },
            colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White, inactiveTrackColor = Color.White.copy(alpha = 0.3f)),
        )
        Row(Modifier.fillMaxWidth()) {
            Text(clock(st.position), style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.weight(1f))
            Text("-" + clock(b.duration - st.position), style = MaterialTheme.typography.bodySmall)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconButton(onClick = { app.books.chapter(-1) }) { Icon(Icons.Rounded.SkipPrevious, "Vorheriges Kapitel") }
            IconButton(onClick = { app.books.skip(-30.0) }) { ComposableSingletonsBooksScreen.replay30Icon() }
            IconButton(onClick = { app.books.toggle() }, Modifier.size(72.dp).focusRing(CircleShape).clip(CircleShape).background(Color.White.copy(alpha = 0.2f))) {
                if (st.buffering) CircularProgressIndicator(Modifier.size(36.dp), Color.White)
                else Icon(if (st.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, if (st.playing) "Pause" else "Abspielen", Modifier.size(40.dp))
            }
            IconButton(onClick = { app.books.skip(30.0) }) { Icon(Icons.Rounded.Forward30, "30 Sekunden vor") }
            IconButton(onClick = { app.books.chapter(1) }) { Icon(Icons.Rounded.SkipNext, "Nächstes Kapitel") }
        }
        // Lautstärke gibt es nur auf einem Lautsprecher.
        if (st.speakerId != null) {
            var vol by remember(st.volume) { mutableStateOf((st.volume ?: 30).toFloat()) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                WhiteButton(onClick = { app.books.setVolume((vol.toInt() - 5).coerceAtLeast(0)) }) {
                    ComposableSingletonsBooksScreen.volumeDownIcon(); ComposableSingletonsBooksScreen.quieterText()
                }
                Slider(vol, { vol = it }, Modifier.weight(1f), valueRange = 0f..100f, onValueChangeFinished = { app.books.setVolume(vol.toInt()) })
                IconButton(onClick = { app.books.setVolume((vol.toInt() + 5).coerceAtMost(100)) }) { ComposableSingletonsBooksScreen.volumeUpIcon() }
            }
        }
    }
}

private val speeds = listOf(0.75f, 1f, 1.1f, 1.25f, 1.5f, 1.75f, 2f)

@Composable
private fun SpeedButton(speed: Float, onPick: (Float) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        WhiteButton(onClick = { open = true }) {
            Icon(Icons.Rounded.Speed, null); Spacer(Modifier.width(6.dp)); Text(speedLabel(speed))
        }
        DropdownMenu(open, { open = false }) {
            speeds.forEach { s -> DropdownMenuItem({ Text(speedLabel(s)) }, { open = false; onPick(s) }) }
        }
    }
}

private fun speedLabel(s: Float) = "${s.toString().removeSuffix(".0").replace('.', ',')}×"

@Composable
private fun SleepButton(st: BookState, onPick: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // The remaining minutes are recomputed with every position tick of the state.
    val label = when {
        st.sleepAt > 0 -> "${((st.sleepAt - System.currentTimeMillis()) / 60_000 + 1).coerceAtLeast(1)} Min."
        st.sleepAt < 0 -> "Kapitelende"
        else -> "Schlaf"
    }
    Box {
        WhiteButton(onClick = { open = true }) {
            Icon(Icons.Rounded.Bedtime, null); Spacer(Modifier.width(6.dp)); Text(label)
        }
        DropdownMenu(open, { open = false }) {
            listOf(0 to "Aus", 15 to "15 Minuten", 30 to "30 Minuten", 45 to "45 Minuten", 60 to "60 Minuten", -1 to "Ende des Kapitels")
                .forEach { (m, t) -> DropdownMenuItem({ Text(t) }, { open = false; onPick(m) }) }
        }
    }
}

/** Wiedergabe auf dieses Gerät oder einen Netzwerk-Lautsprecher legen. */
@Composable
private fun SpeakerPicker(cfg: ServerConfig, app: AppContainer, st: BookState, onDone: () -> Unit) {
    var list by remember { mutableStateOf<List<Speaker>?>(null) }
    var refresh by remember { mutableIntStateOf(0) }
    LaunchedEffect(refresh) {
        list = null
        list = runCatching { Speakers(cfg).list(refresh > 0) }.getOrElse { if (it is CancellationException) throw it; emptyList() }
    }
    @Composable
    fun Line(icon: @Composable () -> Unit, name: String, sub: String?, current: Boolean, onClick: () -> Unit) {
        Row(
            Modifier.fillMaxWidth().focusRing().clickable(onClick = onClick)
                .background(if (current) Color.White.copy(alpha = 0.12f) else Color.Transparent).padding(horizontal = 24.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon(); Spacer(Modifier.width(12.dp))
            Column {
                Text(name, fontWeight = if (current) FontWeight.Bold else FontWeight.Normal)
                if (sub != null) Text(sub, color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    Line(ComposableSingletonsBooksScreen.phoneIcon, "Dieses Gerät", null, st.speakerId == null) { app.books.toDevice(); onDone() }
    val l = list
    Box(Modifier.padding(horizontal = 24.dp, vertical = 8.dp)) {
        when {
            l == null -> ComposableSingletonsBooksScreen.searchingSpeakersText()
            l.isEmpty() -> ComposableSingletonsBooksScreen.noSpeakersText()
        }
    }
    l?.forEach { sp ->
        // Ein belegter Lautsprecher nennt, was dort gerade läuft.
        val busy = sp.playing?.let { p -> listOf(p.title, p.user).filter { it.isNotBlank() }.joinToString(" · ") }
        val sub = listOfNotNull(sp.model.ifBlank { null }, "+${sp.members - 1}".takeIf { sp.members > 1 }, busy?.ifBlank { null }).joinToString(" · ")
        Line(ComposableSingletonsBooksScreen.speakerIcon, sp.name, sub.ifBlank { null }, st.speakerId == sp.id) { app.books.toSpeaker(sp); onDone() }
    }
    WhiteButton(onClick = { refresh++ }, Modifier.padding(horizontal = 16.dp)) {
        ComposableSingletonsBooksScreen.refreshIcon(); Spacer(Modifier.width(6.dp)); ComposableSingletonsBooksScreen.searchAgainText()
    }
}

/** TextButton in Weiss, für den farbigen Hintergrund von „Läuft gerade". */
@Composable
private fun WhiteButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
    TextButton(onClick, modifier, colors = ButtonDefaults.textButtonColors(contentColor = Color.White), content = content)

/*
 * Picks a vivid color from a cover bitmap by delegating to vividColor.
 */
internal suspend fun coverColor(bitmap: Bitmap): Color = vividColor(bitmap)

/** Die kräftigste Farbe des Covers, so dunkel, dass weisse Schrift darauf lesbar bleibt. */
internal suspend fun vividColor(bitmap: Bitmap): Color = withContext(Dispatchers.Default) {
    val small = Bitmap.createScaledBitmap(bitmap, 24, 24, true)
    val hsv = FloatArray(3)
    var best = floatArrayOf(0f, 0f, 0.2f)
    var score = -1f
    for (x in 0 until 24) for (y in 0 until 24) {
        android.graphics.Color.colorToHSV(small.getPixel(x, y), hsv)
        // Saturation weighs most, but near-black pixels do not count as vivid.
        val s = hsv[1] * hsv[2]
        if (s > score) { score = s; best = hsv.copyOf() }
    }
    Color.hsv(best[0], best[1].coerceAtMost(0.8f), best[2].coerceIn(0.2f, 0.42f))
}

/*
 * Sends a book to a cast target and returns the send result.
 */
internal suspend fun sendAudiobookToCast(
    cfg: ServerConfig,
    book: Book,
    app: AppContainer,
    target: CastTarget,
): String {
    // Read from the shared player state at call time, not from the book.
    val pos = app.books.state.value.position
    return Cast(cfg).send(target.id, "audiobook", "audiobook:${book.id}", book.title, pos)
}

/*
 * Holds ready-made composable lambdas for the books screen's loading boxes, empty-state texts,
 * icons and speaker-picker labels, each built once when the object is first used. Callers that
 * pass these fields as slot content hand over the same lambda instance on every recomposition
 * instead of a new one. None of them reads state or takes parameters.
 */
// Stateless composable lambdas shared by the books screen.
internal object ComposableSingletonsBooksScreen {
  @JvmField val loadingBox240: @Composable () -> Unit = {
    LoadingBox(Modifier.fillMaxWidth().height(240.dp))
  }

  /**
   * padding(0.dp, 24.dp) takes horizontal then vertical padding, so the message gets 24 dp above
   * and below and none at the sides.
   */
  @JvmField val emptyLibraryText: @Composable () -> Unit = {
    Text(
      "Noch keine Hörbücher in Audiobookshelf. Unter „Suchen“ kannst du welche finden oder anfragen.",
      Modifier.padding(0.dp, 24.dp), color = HK.muted,
    )
  }

  @JvmField val loadingBox80: @Composable () -> Unit = {
    LoadingBox(Modifier.fillMaxWidth().height(80.dp))
  }

  @JvmField val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zurück")
  }

  @JvmField val loadingBox200: @Composable () -> Unit = {
    LoadingBox(Modifier.fillMaxWidth().height(200.dp))
  }

  @JvmField val noBooksText: @Composable () -> Unit = {
    Text("Keine Hörbücher.", color = HK.muted)
  }

  /**
   * This has the same icon and label as backIcon but is a separate instance, so either one can
   * change without affecting the other.
   */
  @JvmField val backIconAlt: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zurück")
  }

  /**
   * Size is fixed at 30 dp and the tint at white, while the back icons keep the Icon defaults.
   */
  @JvmField val collapseIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.KeyboardArrowDown, "Schliessen", Modifier.size(30.dp), Color.White)
  }

  @JvmField val stopPlaybackIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Close, "Wiedergabe beenden", tint = Color.White)
  }

  /**
   * A null content description marks the icon as decorative, so accessibility services skip it.
   * The same holds for the other icons here that pass null.
   */
  @JvmField val volumeUpIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.VolumeUp, null, tint = Color.White)
  }

  @JvmField val quieterText: @Composable () -> Unit = {
    Text("Leiser", color = Color.White)
  }

  @JvmField val volumeDownIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.VolumeDown, null, tint = Color.White)
  }

  @JvmField val phoneIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.PhoneAndroid, null, tint = Color.White)
  }

  /**
   * Alpha 0.6 dims the status messages. searchAgainText and refreshIcon use 0.7, so the retry
   * action reads slightly stronger.
   */
  @JvmField val searchingSpeakersText: @Composable () -> Unit = {
    Text("Suche Lautsprecher …", color = Color.White.copy(alpha = 0.6f))
  }

  @JvmField val noSpeakersText: @Composable () -> Unit = {
    Text("Keine Netzwerk-Lautsprecher gefunden", color = Color.White.copy(alpha = 0.6f))
  }

  @JvmField val speakerIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Speaker, null, tint = Color.White)
  }

  @JvmField val searchAgainText: @Composable () -> Unit = {
    Text("Neu suchen", color = Color.White.copy(alpha = 0.7f))
  }

  @JvmField val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Refresh, null, tint = Color.White.copy(alpha = 0.7f))
  }

  /**
   * The content description states the 30-second rewind because this lambda draws no text beside
   * the icon.
   */
  @JvmField val replay30Icon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Replay30, "30 Sekunden zurück")
  }
}
