/*
 * Turns discover results, request items and request log entries into ReqTarget values for the
 * requests screen. Each source has its own extension function. Discover items and log entries turn
 * a missing year into 0, and log entries also turn missing ids into 0.
 */
package app.cydavia.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.cydavia.AppContainer
import app.cydavia.LocalApp
import app.cydavia.R
import app.cydavia.data.Arr
import app.cydavia.data.ArrKind
import app.cydavia.data.BooksApi
import app.cydavia.data.Discover
import app.cydavia.data.DiscoverItem
import app.cydavia.data.Kind
import app.cydavia.data.LibraryIndex
import app.cydavia.data.Media
import app.cydavia.data.Progress
import app.cydavia.data.RequestItem
import app.cydavia.data.RequestLogEntry
import app.cydavia.data.RmabBook
import app.cydavia.data.RmabRequest
import app.cydavia.data.ServerConfig
import app.cydavia.data.rmabStatusLabel
import app.cydavia.rememberConfig
import app.cydavia.rememberProgress
import coil3.compose.AsyncImage
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

/**
 * Passes fields by position, so their order must match ReqTarget's parameters. A missing year
 * becomes 0, and request and sub are left out.
 */
private fun DiscoverItem.toTarget() = ReqTarget(
    arrKind, title, year ?: 0, overview, poster, backdrop, rating, tmdbId, tvdbId, posterRemote,
)

/**
 * Wandelt ein Request-Element in ein Ziel um; das entfernte Poster kommt aus dem
 * Rohfeld "remotePoster", der optionale Status wird als sub mitgegeben.
 */
private fun RequestItem.toTarget(sub: String? = null) = ReqTarget(
    kind, title, year, overview, poster, backdrop, rating, tmdbId, tvdbId,
    posterRemote = (raw["remotePoster"] as? JsonPrimitive)?.content,
    item = this,
    sub = sub,
)

/** Log-Eintrag → Ziel. */
private fun RequestLogEntry.toTarget(d: Discover) = ReqTarget(
    kind = if (kind == "movie") ArrKind.Movie else ArrKind.Series,
    title = title, year = year ?: 0, poster = poster,
    tmdbId = tmdbId ?: 0, tvdbId = tvdbId ?: 0,
    sub = user?.name?.takeIf { it.isNotBlank() }?.let { "von $it" },
)

/*
 * Builds the request screen that talks to Radarr, Sonarr and a book service without a middleman.
 * If none of the three is configured it only shows a setup message. Otherwise one effect loads
 * existing requests, library, log and book requests into local state through state holders, and a
 * second effect runs a debounced search across every configured source. All of this state is
 * handed to requestsListContent. Incrementing the reload counter re-runs the load, which is how a
 * finished book request refreshes the lists.
 */
/**
 * Anfragen direkt an Radarr (Filme), Sonarr (Serien) und ReadMeABook (Hörbücher),
 * ganz ohne Seerr.
 */
@Composable
fun RequestsScreen(
    onSettings: () -> Unit, onOpen: (ReqTarget) -> Unit,
    onBook: (String) -> Unit,
) {
    val config = rememberConfig()
    // Keyed on config, so the three clients are rebuilt whenever the configuration object changes,
    // not on every recomposition.
    val arr = remember(config) { Arr(config) }
    val discover = remember(config) { Discover(config) }
    val api = remember(config) { BooksApi(config) }
    val progress = rememberProgress()
    val isTv = rememberIsTv()
    val rmab = config.bookRequests
    // When all three sources are missing, the function returns here, so none of the state or
    // effects below are created.
    if (!config.hasRadarr && !config.hasSonarr && rmab.isBlank()) {
        CenterMessage(
            "Anfragen einrichten",
            "Trage Radarr (Filme), Sonarr (Serien) oder ReadMeABook (Hörbücher) auf " +
                "dem Server ein. Anfragen gehen direkt dorthin, ganz ohne Seerr.",
            "Einstellungen öffnen", onSettings,
        )
        return
    }

    // Only the filter and the query use rememberSaveable, so they survive recreation; loaded lists
    // and search hits start empty again.
    val filterState = rememberSaveable { mutableStateOf(ReqFilter.All) }
    var filter by filterState
    val queryState = rememberSaveable { mutableStateOf("") }
    var query by queryState
    // Erhöhen lädt die Anfragen neu.
    val reloadCount = remember { mutableIntStateOf(0) }
    val moviesList = remember { mutableStateOf<List<RequestItem>>(emptyList()) }
    val seriesList = remember { mutableStateOf<List<RequestItem>>(emptyList()) }
    val library = remember { mutableStateOf(LibraryIndex.empty) }
    // Null means the server info check has not reported yet, which is distinct from a false
    // result.
    val tmdbAvailable = remember { mutableStateOf<Boolean?>(null) }
    val log = remember { mutableStateOf<List<RequestLogEntry>>(emptyList()) }
    val rmabRequests = remember { mutableStateOf<List<RmabRequest>>(emptyList()) }

    // Restarts, and cancels any running load, when the server base, token, profile or reload counter
    // changes. loadRequests writes its results back only through the given holders.
    LaunchedEffect(config.base, config.token, config.profileKey, reloadCount.intValue) {
        coroutineScope {
            loadRequests(
                this, bookMode = rmab,
                arr = arr, cfg = config, tmdbState = tmdbAvailable,
                discover = discover, logState = log,
                books = api, bookRequestsState = rmabRequests,
                moviesState = moviesList, seriesState = seriesList,
                indexState = library,
            )
        }
    }

    val movieHitsState = remember { mutableStateOf<List<RequestItem>?>(null) }
    var movieHits by movieHitsState
    val seriesHitsState = remember { mutableStateOf<List<RequestItem>?>(null) }
    var seriesHits by seriesHitsState
    val bookHitsState = remember { mutableStateOf<List<RmabBook>?>(null) }
    var bookHits by bookHitsState
    val searchingState = remember { mutableStateOf(false) }
    var searching by searchingState
    val searchErrorState = remember { mutableStateOf<String?>(null) }
    var searchError by searchErrorState

    // Each query change cancels the previous run, including during the delay, which makes this a
    // debounce: typing "du" then "dun" within 450 ms searches only "dun".
    LaunchedEffect(query) {
        val q = query.trim()
        // A trimmed query under two characters sets the hits to null ("no search") rather than to
        // an empty list ("nothing found").
        if (q.length < 2) {
            movieHits = null; seriesHits = null; bookHits = null; searching = false
            return@LaunchedEffect
        }
        delay(450)
        searching = true; searchError = null
        coroutineScope {
            val offline = "Der Fehler kommt vom Server: Seite neu laden (F5) hilft sonst nicht. " +
                "Radarr/Sonarr leeren ihre Vorschlagsliste bei einer falschen Verbindung zu TMDB " +
                "stillschweigend. Neustart von Radarr und Sonarr genügt, erst hängt die Verbindung " +
                "nämlich schief und nur mit ihr kommt die Liste wieder."
            // Movies and series are searched in parallel. A failure becomes an empty list, and
            // only the first error message is kept in searchError.
            val (movies, series) = if (config.hasRadarr || config.hasSonarr) {
                coroutineScope {
                    val m: Deferred<List<RequestItem>>? = if (config.hasRadarr) {
                        async { runCatching { arr.searchMovies(q) }
                            .onFailure { e ->
                                if (searchError == null) searchError = friendlyError(e, offline)
                            }.getOrDefault(emptyList()) }
                    } else {
                        null
                    }
                    val s: Deferred<List<RequestItem>>? = if (config.hasSonarr) {
                        async { runCatching { arr.searchSeries(q) }
                            .onFailure { e ->
                                if (searchError == null) searchError = friendlyError(e, offline)
                            }.getOrDefault(emptyList()) }
                    } else {
                        null
                    }
                    (m?.await() ?: emptyList()) to (s?.await() ?: emptyList())
                }
            } else {
                emptyList<RequestItem>() to emptyList<RequestItem>()
            }
            movieHits = movies
            seriesHits = series
            // The book search starts only after both the movie and series searches have finished.
            bookHits = if (rmab.isNotBlank()) {
                runCatching { api.rmabSearch(q) }
                    .onFailure { e -> if (searchError == null) searchError = friendlyError(e, offline) }
                    .getOrDefault(emptyList())
            } else {
                emptyList()
            }
        }
        // This line is reached only when the search completes. If the query changes mid-search,
        // the new run takes over the flag instead.
        searching = false
    }

    // Each section needs both a configured source and a filter that is either All or that
    // section's own value.
    val showMovies = config.hasRadarr && (filter == ReqFilter.All || filter == ReqFilter.Movies)
    val showSeries = config.hasSonarr && (filter == ReqFilter.All || filter == ReqFilter.Series)
    val showBooks = rmab.isNotBlank() && (filter == ReqFilter.All || filter == ReqFilter.Books)
    // Any kind other than Movie is answered with the series flag.
    val kindEnabled: (ArrKind) -> Boolean = { k ->
        if (k == ArrKind.Movie) showMovies else showSeries
    }

    /** Angetipptes Buch, für das der Anfrage-Dialog offen ist. */
    val pendingBookState = remember { mutableStateOf<RmabBook?>(null) }
    var pendingBook by pendingBookState
    /** ASIN → Anfragezustand des Buchs. */
    val bookState = remember { mutableStateMapOf<String, String>() }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
        requestsListContent(
            showMovies, showSeries, showBooks, rmab, onOpen, progress, queryState, isTv, filterState, movieHitsState, seriesHitsState,
            bookHitsState, searchingState, config, searchErrorState, library, api, bookState, pendingBookState, onBook, moviesList, kindEnabled,
            seriesList, log, discover, rmabRequests, tmdbAvailable, reloadCount,
        )
    }

    // The dialog stays open while pendingBook is set. Its dismiss callback clears pendingBook, and
    // its result callback records the new state under the book's ASIN.
    pendingBook?.let { book ->
        BookRequestDialog(
            book = book, api = api,
            // Ein übergebener Zustand hat Vorrang; sonst schlägt „schon vorhanden" den RMAB-Anfragestatus.
            bookState[book.asin] ?: when {
                book.available -> "Schon in deinen Hörbüchern"
                // If the status label is blank, it falls back to the generic "requested" wording.
                book.requested -> rmabStatusLabel(book.status).ifBlank { "Angefragt" }
                else -> null
            },
            {
                api.rmabRequest(book)
                bookState[book.asin] = "Angefragt"
                // Bumping the counter restarts the load effect above, so the new book request
                // appears in the lists.
                reloadCount.intValue += 1
            },
            { pendingBook = null },
        )
    }
}

/*
 * Builds the rows of the requests list inside a lazy list, switching between a search mode and a
 * browse mode based on the typed query. Search mode appends only the header, an optional error and
 * the per-kind result sections, then returns. Browse mode derives pending and recent requests,
 * picks the most recently watched movie and series for the "similar" rows, and appends discover
 * rows whose set depends on the three-valued tmdbAvailable flag.
 */
/**
 * Rows of the requests list: search results while a query of at least two characters is
 * typed, otherwise pending and recent requests, "similar to" rows and the discover rows.
 */
private fun LazyListScope.requestsListContent(
    showMovies: Boolean,
    showSeries: Boolean,
    showBooks: Boolean,
    bookProvider: String,
    onOpen: (ReqTarget) -> Unit,
    progressMap: Map<String, Progress>,
    query: MutableState<String>,
    isTv: Boolean,
    filterState: MutableState<ReqFilter>,
    movieResults: MutableState<List<RequestItem>?>,
    seriesResults: MutableState<List<RequestItem>?>,
    rmabResults: MutableState<List<RmabBook>?>,
    searching: MutableState<Boolean>,
    config: ServerConfig,
    searchError: MutableState<String?>,
    library: MutableState<LibraryIndex>,
    bookApi: BooksApi,
    rmabStates: SnapshotStateMap<String, String>,
    selectedRmab: MutableState<RmabBook?>,
    onSearchPick: (String) -> Unit,
    requestedMovies: MutableState<List<RequestItem>>,
    kindFilter: (ArrKind) -> Boolean,
    requestedSeries: MutableState<List<RequestItem>>,
    requestLog: MutableState<List<RequestLogEntry>>,
    discover: Discover,
    rmabRequests: MutableState<List<RmabRequest>>,
    tmdbAvailable: MutableState<Boolean?>,
    reloadCount: MutableIntState,
) {
    // The header is always the first item in both modes.
    item {
        SearchHeaderItem(query, bookProvider, isTv, filterState, movieResults, showMovies, seriesResults,
            showSeries, rmabResults, showBooks, searching, config)
    }
    // The query is trimmed before it is measured, so "a " counts as one character and stays in
    // browse mode, while "ab" switches to search mode.
    if (query.value.trim().length >= 2) {
        // An error is shown above the result sections rather than replacing them.
        searchError.value?.let { error ->
            item {
                Text(error, Modifier.padding(16.dp), color = HK.danger)
            }
        }
        if (showMovies) {
            // A null list shows no section at all for that kind. An empty list still reaches
            // targetRow together with its no-results message.
            movieResults.value?.let { results ->
                targetRow("Filme", results.map { it.toTarget() }, library.value, onOpen, "Kein Film gefunden.")
            }
        }
        if (showSeries) {
            seriesResults.value?.let { results ->
                targetRow("Serien", results.map { it.toTarget() }, library.value, onOpen, "Keine Serie gefunden.")
            }
        }
        // bookProvider is compared with exact strings, so any other value shows no book section in
        // search mode.
        if (showBooks && bookProvider == "rmab") {
            rmabResults.value?.let { books ->
                item { BooksItem(books, bookApi, rmabStates, selectedRmab) }
            }
        }
        if (showBooks && bookProvider == "prowlarr") {
            item {
                Text(
                    "Hörbücher über Prowlarr suchst du im Tab Hörbücher unter „Suchen & anfragen“.",
                    Modifier.padding(16.dp).clickable { onSearchPick("") },
                    color = HK.muted,
                )
            }
        }
        // Returning here keeps every browse row out of the list while a search is active.
        return
    }

    // Only requests that are not yet available and that pass kindFilter are merged across movies
    // and series. They are sorted newest added first and capped at 40; partially available ones
    // get a label.
    val pending = (requestedMovies.value.filter { !it.available && kindFilter(it.kind) } +
        requestedSeries.value.filter { !it.available && kindFilter(it.kind) })
        .sortedWith(ArrIdDescending())
        .take(40)
        .map { it.toTarget(if (it.partial) "Teilweise da" else null) }
    targetRow("Angefragt, noch nicht da", pending, library.value, onOpen)

    // Entries are mapped and kind-filtered before deduplication and the cap of 20, so the limit
    // counts distinct entries. The dedup key joins kind, both ids and title without separators,
    // and the first occurrence wins.
    val recent = requestLog.value.map { it.toTarget(discover) }
        .filter { kindFilter(it.kind) }
        .distinctBy { "${it.kind}${it.tmdbId}${it.tvdbId}${it.title}" }
        .take(20)
    targetRow("Letzte Anfragen", recent, library.value, onOpen)

    // Book requests appear only when books are shown and at least one request exists.
    if (showBooks && rmabRequests.value.isNotEmpty()) {
        item { BookRequestsItem(bookApi, rmabRequests) }
    }

    // Most recently watched movie (more than five minutes in, or finished) that is known to the library.
    val similarMovie = progressMap.values
        .filter { !it.isEpisode && (it.positionMs > 300_000L || it.watched) }
        .sortedByDescending { it.updated }
        .firstNotNullOfOrNull { progress ->
            requestedMovies.value.firstOrNull { it.arrId == progress.id && it.tmdbId > 0 }
        }
    // Most recently watched series episode whose series is known to the library.
    val similarSeries = progressMap.values
        .filter { it.isEpisode && it.seriesId > 0 }
        .sortedByDescending { it.updated }
        .firstNotNullOfOrNull { progress ->
            requestedSeries.value.firstOrNull { it.arrId == progress.seriesId && it.tmdbId > 0 }
        }

    // The item key includes tmdbId, so the row gets a new identity whenever a different movie
    // becomes the most recent one.
    if (showMovies && similarMovie != null) {
        item(key = "sim-m-${similarMovie.tmdbId}") {
            BecauseYouWatchedRow(similarMovie, onOpen, discover, library)
        }
    }
    // Unlike the movie row, the similar-series row also requires tmdbAvailable to be exactly
    // true; null or false hides it.
    if (showSeries && similarSeries != null && tmdbAvailable.value == true) {
        item(key = "sim-s-${similarSeries.tmdbId}") {
            BecauseYouWatchedRow(similarSeries, onOpen, discover, library)
        }
    }
    if (showMovies) {
        // The recommendation row depends only on showMovies, not on tmdbAvailable.
        item(key = "reco") {
            MatchingRow(onOpen, discover, reloadCount, library)
        }
    }

    // null adds no discover rows and no fallback hint. true yields eight rows and false yields
    // four, all through the same KindRow.
    val rows = when (tmdbAvailable.value) {
        null -> emptyList()
        true -> listOf(
            "trending" to "Im Trend diese Woche",
            "movie-popular" to "Beliebte Filme",
            "tv-popular" to "Beliebte Serien",
            "movie-now" to "Jetzt im Kino",
            "movie-upcoming" to "Demnächst im Kino",
            "tv-airing" to "Serien mit neuen Folgen",
            "movie-top" to "Die besten Filme aller Zeiten",
            "tv-top" to "Die besten Serien aller Zeiten",
        )
        false -> listOf(
            "trending" to "Gerade angesagt",
            "movie-popular" to "Beliebte Filme (IMDb)",
            "tv-airing" to "Serien mit neuen Folgen",
            "movie-top" to "IMDb Top 250",
        )
    }
    for ((key, title) in rows) {
        // Each key appears once per list, so the "row-" prefixed item keys stay unique.
        item(key = "row-$key") {
            KindRow(title, key, onOpen, kindFilter, discover, library)
        }
    }
    // The fallback hint appears only for false, never while the flag is still null.
    if (tmdbAvailable.value == false) {
        item(content = ComposableSingletonsRequestsScreen.tmdbHint)
    }
}

/*
 * Composable list items for the requests screen: a search header, an audiobook result row, the
 * audiobook request row and a recommendation row. Each takes MutableState holders from the caller
 * and reads or writes through them, so search text, filter and selected book live outside these
 * items. The header writes only the search text and the filter. It only reads the result lists and
 * the searching flag to build its count line. The other items pass their data to BookRow,
 * BookRequestRow and LoadedRow.
 */
/**
 * `bookProvider` and `searchText` are separate inputs: the Books pill and the wording of the All
 * placeholder follow `bookProvider`, not the text being typed.
 */
@Composable
private fun LazyItemScope.SearchHeaderItem(
    searchTextState: MutableState<String>,
    bookProvider: String,
    isTv: Boolean,
    filterState: MutableState<ReqFilter>,
    movieState: MutableState<List<RequestItem>?>,
    showMovies: Boolean,
    seriesState: MutableState<List<RequestItem>?>,
    showSeries: Boolean,
    bookState: MutableState<List<RmabBook>?>,
    showBooks: Boolean,
    searchingState: MutableState<Boolean>,
    config: ServerConfig
) {
    // Delegated properties, so assignments inside the lambdas below write straight back into the
    // caller's state objects.
    var searchText by searchTextState
    var filter by filterState
    val isSearching by searchingState

    (Column(
        Modifier.statusBarsPadding().padding(top = 12.dp),
        Arrangement.Top,
        Alignment.Start
    ) {
        Text("Anfragen", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.headlineMedium)

        SearchField(
            value = searchText,
            onChange = { searchText = it },
            placeholder =
                when (filter) {
                    ReqFilter.Movies -> "Film suchen …"
                    ReqFilter.Series -> "Serie suchen …"
                    ReqFilter.Books -> "Hörbuch, Autor oder Sprecher …"
                    ReqFilter.All ->
                        if (bookProvider.isNotBlank()) "Filme, Serien oder Hörbücher suchen …"
                        else "Filme oder Serien suchen …"
                },
            modifier = Modifier.fillMaxWidth().padding(16.dp, vertical = 12.dp)
        )

        val movies by movieState
        val series by seriesState
        val books by bookState
        // The status line appears only once the trimmed text has two or more characters, e.g. " a
        // " shows nothing and "ab" shows it.
        if (searchText.trim().length >= 2)
            Text(
                text =
                    when {
                        // While a search runs, the progress text replaces any counts from the
                        // previous results.
                        isSearching -> "Suche läuft …"
                        else ->
                            listOfNotNull(
                                    if (showMovies) movies?.let { "${it.size} Filme" } else null,
                                    if (showSeries) series?.let { "${it.size} Serien" } else null,
                                    if (showBooks) books?.let { "${it.size} Hörbücher" } else null
                                )
                                .let {
                                    when {
                                        // With no counted category the Text stays in the layout
                                        // but shows an empty string.
                                        it.isEmpty() -> ""
                                        // When `isTv` is set, a hint to confirm with the
                                        // keyboard's ✓ key is appended to the counts.
                                        isTv ->
                                            it.joinToString(" · ") +
                                                " gefunden. Mit ✓ auf der Tastatur ansehen."
                                        else -> it.joinToString(" · ") + " gefunden"
                                    }
                                }
                    },
                modifier = Modifier.padding(horizontal = 18.dp).padding(bottom = 6.dp),
                color = HK.accent,
                style = MaterialTheme.typography.labelLarge
            )

        (Row(Modifier.padding(horizontal = 16.dp), Arrangement.spacedBy(8.dp), Alignment.Top) {
            // Pills follow the declaration order of ReqFilter.entries, and a filter's pill is
            // drawn only when its condition below holds.
            ReqFilter.entries
                .forEach {
                    if (
                        when (it) {
                            ReqFilter.Movies -> config.hasRadarr
                            ReqFilter.Series -> config.hasSonarr
                            ReqFilter.Books -> bookProvider.isNotBlank()
                            ReqFilter.All -> true
                        }
                    )
                        Pill(
                            text = it.label,
                            selected = filter == it,
                            onClick = { filter = it }
                        )
                }
        })
    })
}

@Composable
private fun LazyItemScope.BooksItem(
    books: List<RmabBook>,
    api: BooksApi,
    bookMap: SnapshotStateMap<String, String>,
    selectedBookState: MutableState<RmabBook?>
) {
    // The selection writes through the caller's state, so the chosen book outlives recomposition
    // of this item.
    var selectedBook by selectedBookState
    BookRow(
        title = "Hörbücher",
        list = books,
        api = api,
        done = bookMap,
        onOpen = remember { { selectedBook = it } }
    )
    // BookRow is still drawn for an empty list, and the message appears beneath it.
    if (books.isEmpty())
        Text(
            "Kein Hörbuch gefunden.",
            Modifier.padding(horizontal = 16.dp),
            color = HK.muted
        )
}

@Composable
private fun LazyItemScope.BookRequestsItem(api: BooksApi, requestsState: MutableState<List<RmabRequest>>) {
    // Reading .value here makes this item recompose whenever the caller replaces the request list.
    BookRequestRow(list = requestsState.value, api = api)
}

/*
 * Shows horizontal rows of request targets loaded from a suspend source, plus their poster tiles.
 * LoadedRow runs its loader once per key, maps the results to targets and filters them with keep.
 * It hides itself while loading, after a failure, or when nothing remains. Each tile resolves its
 * library entry to choose its badge, its poster and the target passed to onOpen.
 */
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
        val content = LoadedRowItem(list, index, onOpen)
        // The key joins kind, both ids and title so targets that lack an id still stay distinct.
        items(
            list.size,
            key = LoadedRowKey({ (it as ReqTarget).let { t -> "${t.kind}-${t.tmdbId}-${t.tvdbId}-${t.title}" } }, list),
            contentType = LoadedRowContentType(LoadedRowNullContentType, list),
        ) { i -> content(this, i) }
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
        PosterCard(poster = target.poster ?: item?.poster, title = target.title, width = 120.dp, badge = { StatusBadge(item) }, onClick = { onOpen(if (item != null) target.copy(item = item) else target) })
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

/*
 * Defines the Compose pieces for requesting audiobooks: square book tiles, a row showing whether
 * the linked account is connected, and a dialog for pasting back a login result. The connect row
 * and code dialog only raise callbacks and leave all account handling to the caller.
 */
/**
 * Draws a fixed 132 dp tile. The headphone icon is placed first and the cover image is laid over
 * it at full size, so the icon shows while the image loads and stays as the placeholder when there
 * is no cover. With a null onClick the tile is still clickable, but a tap does nothing.
 */
@Composable
private fun BookTileSquare(cover: String?, title: String, sub: String, onClick: (() -> Unit)?) {
    Column(Modifier.width(132.dp)) {
        Box(
            Modifier.size(132.dp).focusRing().clip(RoundedCornerShape(6.dp)).background(HK.surface)
                .clickable { onClick?.invoke() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Headphones, null, tint = HK.muted)
            if (cover != null) {
                AsyncImage(
                    model = cover, contentDescription = title, contentScale = ContentScale.Crop,
                    modifier = Modifier.matchParentSize(),
                )
            }
        }
        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
        // A blank subtitle drops the second line entirely, so such tiles end up shorter than tiles
        // that have one.
        if (sub.isNotBlank()) {
            Text(sub, maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = HK.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * connected is tri-state: true means linked, false means not linked, and null means the status is
 * still loading.
 */
@Composable
private fun AudibleConnectRow(connected: Boolean?, onConnect: () -> Unit, onUnlink: () -> Unit) {
    Surface(shape = RoundedCornerShape(10.dp), color = HK.surface,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Audible verbinden", style = MaterialTheme.typography.titleSmall)
                Text(
                    when (connected) {
                        true -> "Verbunden"
                        false -> "Nicht verbunden – ohne Verbindung sind nur Open-Access-Bücher anfragbar."
                        null -> "Status wird geladen …"
                    },
                    color = HK.muted, style = MaterialTheme.typography.bodySmall,
                )
            }
            if (connected == true) {
                TextButton(onClick = onUnlink) { Text("🔓 Verbindung lösen") }
            } else {
                // While connected is null the connect button is shown but disabled, so nobody can
                // start a link before the status is known.
                TextButton(onClick = onConnect, enabled = connected == false) { Text("🔗 Verbinden") }
            }
        }
    }
}

/**
 * The user copies the login link, signs in in a browser, then pastes the address of the page they
 * land on; onSubmit receives that pasted text.
 */
@Composable
private fun CodeDialog(authUrl: String, onSubmit: (String) -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    var code by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Audible verbinden") },
        text = {
            Column {
                Text("Logge dich bei Amazon/Audible ein. Danach landest du auf einer leeren Seite (https://www.amazon.de/ap/maplanding?…). Öffne diesen Link im Browser, kopiere die Seite und füge sie unten ein.",
                    color = HK.muted, style = MaterialTheme.typography.bodySmall)
                // Read-only with an ignored onValueChange, so the link can be selected and viewed
                // but not edited.
                OutlinedTextField(authUrl, onValueChange = {}, readOnly = true, singleLine = true,
                    label = { Text("Login-Link") }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                OutlinedTextField(code, onValueChange = { code = it }, singleLine = true,
                    label = { Text("Link der leeren Seite") }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            }
        },
        confirmButton = {
            Row {
                // Puts the login link on the system clipboard as plain text and confirms with a
                // short toast.
                TextButton(onClick = {
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("login", authUrl))
                    Toast.makeText(ctx, "Link kopiert", Toast.LENGTH_SHORT).show()
                }) { Text("📋 Login-Link") }
                // Input that is only whitespace keeps the button disabled, and what is submitted
                // has outer spaces trimmed.
                TextButton(onClick = { onSubmit(code.trim()) }, enabled = code.isNotBlank()) { Text("Abschicken") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
        containerColor = HK.surface2,
    )
}

/*
 * Shows a confirmation dialog for requesting an audiobook. It lays out the book's cover, credits,
 * length, year, series, an optional status line and a plain-text description, and runs the
 * caller's suspend onSubmit when the user confirms. A busy flag guards the request while it runs:
 * it ignores repeat taps and blocks every way of closing the dialog. When onSubmit returns
 * normally, the dialog closes through onDismiss. When it throws, the dialog stays open and shows
 * the message in danger colour.
 */
/** Dialog for requesting a single book. */
@Composable
private fun BookRequestDialog(
    book: RmabBook,
    api: BooksApi,
    statusLabel: String?,
    onSubmit: suspend () -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds the last failure message. It is cleared at the start of every new attempt, so an old
    // error never sits beside a retry in progress.
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The busy check drops repeat presses, so only one request runs at a time; busy is set before
    // the coroutine starts so a fast second tap already sees it.
    val submit: () -> Unit = {
        if (!busy) {
            busy = true
            error = null
            // The coroutine belongs to the composition's scope, so it is cancelled if the dialog
            // leaves the composition before onSubmit finishes.
            scope.launch {
                try {
                    onSubmit()
                    // This runs only after onSubmit returns without throwing; a failure skips it
                    // and the dialog stays open for a retry.
                    onDismiss()
                } catch (e: Exception) {
                    // Falls back to toString when the exception carries no message, so some text
                    // is always shown.
                    error = e.message ?: e.toString()
                } finally {
                    // Runs on both success and failure, which re-enables the buttons after an
                    // error.
                    busy = false
                }
            }
        }
    }
    // Back presses and taps outside are ignored while a request runs; the cancel button is
    // disabled for the same reason.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(book.title) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                Row(verticalAlignment = Alignment.Top) {
                    Box(
                        Modifier.size(110.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(HK.surface),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon is drawn first as a placeholder; the image is stacked above it
                        // and fills the box. If cover returns null, only the icon remains.
                        Icon(Icons.Rounded.Headphones, null, tint = HK.muted)
                        api.cover(book.cover)?.let {
                            AsyncImage(
                                model = it,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.matchParentSize(),
                            )
                        }
                    }
                    Spacer(Modifier.width(14.dp))
                    Column {
                        if (book.subtitle.isNotBlank()) {
                            Text(
                                book.subtitle,
                                style = MaterialTheme.typography.bodySmall,
                                color = HK.muted,
                            )
                        }
                        if (book.author.isNotBlank()) {
                            Text(
                                "Von ${book.author}",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        if (book.narrator.isNotBlank()) {
                            Text(
                                "Gelesen von ${book.narrator}",
                                style = MaterialTheme.typography.bodySmall,
                                color = HK.muted,
                            )
                        }
                        // Splits minutes into hours and rest, e.g. 135 gives "2 Std. 15 Min.";
                        // zero or negative yields null and is left out.
                        val length = book.minutes.takeIf { it > 0 }?.let {
                            "${it / 60} Std. ${it % 60} Min."
                        }
                        // Keeps the first four characters of released, e.g. "2021-03-05" becomes
                        // "2021". Blank parts drop out, and the line disappears when all three are
                        // missing.
                        listOfNotNull(length, book.released.take(4).ifBlank { null }, book.series.ifBlank { null })
                            .takeIf { it.isNotEmpty() }
                            ?.let {
                                Text(
                                    it.joinToString(" · "),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = HK.muted,
                                )
                            }
                        if (statusLabel != null) {
                            Text(
                                statusLabel,
                                modifier = Modifier.padding(top = 6.dp),
                                style = MaterialTheme.typography.labelLarge,
                                color = HK.accent,
                            )
                        }
                    }
                }
                // Tags become spaces rather than being removed, so "<p>Eins</p><p>Zwei</p>" reads
                // "Eins Zwei" and not "EinsZwei".
                if (book.description.isNotBlank()) {
                    Spacer(Modifier.height(12.dp))
                    // strip HTML tags and collapse whitespace
                    Text(
                        book.description.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim(),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                error?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(top = 8.dp),
                        color = HK.danger,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = submit, enabled = !busy) {
                // The label changes while the request runs, and the button stays disabled until
                // busy resets.
                Text(if (busy) "Wird angefordert …" else "Anfordern")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("Abbrechen") }
        },
    )
}

/*
 * Shows the detail page for a requestable title, driven by a ReqTarget handed in by the caller.
 * State kept per title is remembered with target as its key, so opening another title resets it. A
 * first effect loads the library index and resolves the item, falling back to Arr lookups or a
 * title search. A second effect, keyed on the TMDB id, finds a trailer. Display fields are then
 * merged, preferring the target's own values, and passed with the state holders to requestDetailItems.
 */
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
    val requesting = remember(target) { mutableStateOf(false) }
    val searchingState = remember(target) { mutableStateOf(false) }
    val searching by searchingState
    val message = remember(target) { mutableStateOf<String?>(null) }

    // The item is resolved in this order: an index match, then the current item, then a remote
    // lookup. For a series with tvdbId 0 and tmdbId 1399, tvdbOf(1399) is tried, and if it throws,
    // a search by title is used.
    LaunchedEffect(target) {
        try {
            val idx = coroutineScope { fetchLibraryIndex(arr) }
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
        // requestDetailItems can read and update them.
        requestDetailItems(overview, tmdbId, backdrop, onBack, target, current, title, inLibrary, status, year, rating, onLibrary, isAdded, requesting, scope, arr, searchingState, message, config, app, discover, loadErrorState, trailerState, context, onOpen, indexState, this)
    }
}

/*
 * Builds the rows of a lazy list for a request detail screen. The first row is a header with a
 * backdrop image, a darkening gradient, a back button, a poster and a metadata block. After it
 * come an action row, an optional overview text, a second info row and an optional row of similar
 * titles. The caller passes the LazyListScope and all screen state, and most of that state is only
 * handed on to RequestActionRow, RequestInfoRow and MoreLikeRow. Rows appear in the list in the order they are added
 * here.
 */
// --- Request-Detail ------------------------------------------------------------------

/** Items der Detail-Liste: Kopfbereich mit Hintergrundbild, Poster und Metadaten, danach die weiteren Abschnitte. */
private fun requestDetailItems(
    overview: String,
    tmdbId: Int,
    backdrop: String?,
    onBack: () -> Unit,
    target: ReqTarget,
    item: RequestItem?,
    title: String,
    inLibrary: Boolean,
    statusLabel: String,
    year: Int,
    ratingScore: Double,
    onLibrary: (String) -> Unit,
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
    onOpenSimilar: (ReqTarget) -> Unit,
    libraryState: MutableState<LibraryIndex>,
    lazy: LazyListScope,
) {
    // Header row. backdrop feeds only the cropped background image, while the PosterCard below falls back
    // from target.poster to item.poster.
    lazy.item {
        val shape = RoundedCornerShape(50)
        Box(modifier = Modifier.heroSize(1.6f)) {
            if (backdrop != null) {
                // With a null backdrop no image is drawn, and only the gradient layer stays in
                // the box.
                AsyncImage(model = backdrop, contentDescription = null,
                    modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            }
            // fürs Lesen abdunkeln (unten stärker).
            Box(modifier = Modifier.matchParentSize().background(
                Brush.verticalGradient(listOf(HK.bg.copy(alpha = 0.35f),
                    Color.Transparent,
                    HK.bg.copy(alpha = 0.85f), HK.bg))))
            // Declared after the gradient so it is drawn on top of it. statusBarsPadding keeps the
            // button below the status bar.
            IconButton(onClick = onBack,
                modifier = Modifier.statusBarsPadding().padding(8.dp)
                    .focusRing(shape = shape)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) }
            Row(modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.Bottom) {
                // Gets a no-op click handler, so the poster here only shows the image.
                PosterCard(target.poster ?: item?.poster, title, width = 118.dp,
                    onClick = {})
                Spacer(Modifier.width(18.dp))
                // weight(1f) gives the text column the row width left after the 118 dp poster and
                // the 18 dp spacer.
                Column(modifier = Modifier.weight(1f)) {
                    // A pill-shaped status label, coloured HK.good when the title is in the library
                    // and HK.accent otherwise.
                    Text(
                        statusLabel,
                        modifier = Modifier
                            .background(HK.bg.copy(alpha = 0.7f), RoundedCornerShape(50))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = if (inLibrary) HK.good else HK.accent,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(title, style = MaterialTheme.typography.headlineMedium,
                        maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
                    // listOfNotNull drops every part whose condition fails. The kind label is
                    // never null, so meta is never empty. Runtime is shown only for movies, but a
                    // season count is shown for any kind once it is above zero. A digits-only
                    // certification gets an FSK prefix. Example: year 2021, a movie, certification
                    // "12" and rating 7.46 give "2021 · Film · runtimeLabel(runtime) · FSK 12 · ★
                    // 7,5", with a decimal comma from the German locale.
                    val meta = listOfNotNull(
                        year.takeIf { it > 0 }?.toString(),
                        if (target.kind == ArrKind.Movie) "Film" else "Serie",
                        item?.runtime?.takeIf { it > 0 && target.kind == ArrKind.Movie }?.let { runtimeLabel(it) },
                        item?.seasons?.takeIf { it > 0 }?.let { if (it == 1) "1 Staffel" else "$it Staffeln" },
                        item?.certification?.takeIf { it.isNotBlank() }?.let { cert ->
                            if (cert.all { it.isDigit() }) "FSK $cert" else cert
                        },
                        ratingScore.takeIf { it > 0 }?.let { "★ ${"%.1f".format(Locale.GERMAN, it)}" },
                    ).joinToString(" · ")
                    Text(meta, style = MaterialTheme.typography.bodyMedium, color = HK.muted)
                    // Shows at most the first four genres, and nothing when the list is empty or
                    // null.
                    item?.genres?.takeIf { it.isNotEmpty() }?.let { genreNames ->
                        Text(
                            genreNames.take(4).joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall, color = HK.muted,
                        )
                    }
                }
            }
        }
    }

    // Action row, always present. The LazyItemScope is passed on as the last argument.
    lazy.item {
        RequestActionRow(inLibrary, item, onLibrary, target, alreadyRequested, requesting, scope, arr, requested,
            status, config, container, discover, error, trailer, context)
    }
    // When the overview is blank, its row is left out entirely.
    if (overview.isNotBlank()) {
        lazy.item {
            // Made focusable so that focus navigation can stop on the text.
            Text(
                overview,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
                    .focusRing(RoundedCornerShape(8.dp), 1f)
                    .focusable(),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }

    // Second info row, always added, built from the same status, year and rating values as the
    // header.
    lazy.item { RequestInfoRow(statusLabel, item, year, ratingScore, target) }

    if (tmdbId > 0) {
        // The key contains the TMDB id, so when the id changes, the lazy list
        // treats this as a new item and drops the state remembered for the old one.
        lazy.item(key = "similar-$tmdbId") {
            MoreLikeRow(tmdbId, onOpenSimilar, discover, target, libraryState)
        }
    }
}

/*
 * Builds parts of the request detail screen: the action row that either opens a title already in
 * the library or submits a request, the info table with German labels, and the row of similar
 * titles. It also holds small setters for Compose state. RequestActionRow reads the shared state
 * holders (requested, requesting, status, error, trailer) to choose its button text, icon and
 * enabled flag. Its click lambdas are remembered and call submitRequest, which runs the request in
 * the given scope. That call sets requesting before and after the request, and on the way sets
 * either requested or the status message that the line under the buttons shows.
 */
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
            // The body sets requested and the status line itself, only on success.
            submitRequest(arr, item, config, container, requested, statusState, discover, target, requesting)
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
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + key)))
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
    onOpen: (ReqTarget) -> Unit,
    discover: Discover,
    target: ReqTarget,
    libraryState: MutableState<LibraryIndex>,
) {
    LoadedRow("Mehr wie dieses", id, libraryIndex(libraryState), onOpen) {
        fetchSimilar(discover, target, id)
    }
}

/** Zweispaltige Tabelle: Bezeichnung links, Wert rechts. */
@Composable
private fun InfoTable(rows: List<Pair<String, String>>, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        rows.forEach { (label, value) ->
            Row {
                Text(label, Modifier.width(130.dp), color = HK.muted, style = MaterialTheme.typography.bodyMedium)
                Text(value, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Kopfbild über die volle Breite im Seitenverhältnis [aspect]; auf breiten Schirmen fest 420 dp hoch. */
private fun Modifier.heroSize(aspect: Float): Modifier =
    composed { if (rememberWide()) fillMaxWidth().height(420.dp) else fillMaxWidth().aspectRatio(aspect) }

private fun isRequested(s: MutableState<Boolean>) = s.value
private fun isRequesting(s: MutableState<Boolean>) = s.value
private fun detailError(s: MutableState<String?>) = s.value
private fun statusMessage(s: MutableState<String?>) = s.value
private fun trailerKey(s: MutableState<String?>) = s.value
private fun setRequesting(s: MutableState<Boolean>, b: Boolean) { s.value = b }
private fun libraryIndex(s: MutableState<LibraryIndex>) = s.value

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

private fun setLibraryIndex(state: MutableState<LibraryIndex?>, index: LibraryIndex?) {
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

/*
 * Builds the rows of the requests screen as lazy-list items. Three composable rows pass a title, a
 * key value, a snapshot of the library index and the open callback to LoadedRow, each with its own
 * Discover loader. targetRow adds a section from a list that is already loaded. Every row reads
 * library.value while composing, so a change to that state recomposes it.
 */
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
        load = { if (item.kind == ArrKind.Movie) similarMovie(discover, item) else similarSeries(discover, item) },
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
        load = { fetchRadarrRecommendations(discover) },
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
                /*
                 * Draws one row entry per target: given an item index, it takes that ReqTarget from ts and draws
                 * it with TargetTile, passing on the library index and the open callback.
                 */
                // Kind, both ids and title together form the key, so targets that differ in any
                // one of these get distinct keys.
                items(list, key = { "${it.kind}-${it.tmdbId}-${it.tvdbId}-${it.title}" }) {
                    TargetTile(it, index, onOpen)
                }
            }
        }
    }
}

/*
 * Renders the tiles and rows of a requests screen with Compose. A target tile shows a square
 * cover, its title, an optional byline and, when a RequestItem is known, a coloured status label
 * and a corner badge. Book rows and book-request rows put their entries into lazily keyed lists
 * inside Section. Clicking a tile hands its target back to the caller, with the known request item
 * attached if the target has none.
 */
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
        val content = BookRowItem(list, done, api, onOpen)
        // A book with a blank asin is keyed by its title instead.
        items(
            list.size,
            key = BookRowKey({ (it as RmabBook).let { b -> if (b.asin.isBlank()) b.title else b.asin } }, list),
            contentType = BookRowContentType(BookRowNullContentType, list),
        ) { i -> content(this, i) }
    }
}

/** Hörbuch-Anfragen, höchstens 30. */
@Composable
private fun BookRequestRow(list: List<RmabRequest>, api: BooksApi) {
    Section("Hörbuch-Anfragen") {
        // At most 30 requests are shown, and a request with a blank id is keyed by its title.
        val requests = list.take(30)
        val content = BookRequestRowItem(requests, api)
        items(
            requests.size,
            key = BookRequestRowKey({ (it as RmabRequest).let { r -> if (r.id.isBlank()) r.title else r.id } }, requests),
            contentType = BookRequestRowContentType(BookRequestRowNullContentType, requests),
        ) { i -> content(this, i) }
    }
}

/*
 * Assigns new values to Compose MutableState holders through one private setter per value type;
 * each call replaces the whole value, so readers of that state see the change on their next
 * recomposition.
 */
// State-setter helpers used by the request screens, rows and dialogs.

private fun setRequestItems(v: MutableState<List<RequestItem>>, x: List<RequestItem>) { v.value = x }
/**
 * Same body as setRequestItems: the list passed in replaces the previous list of that state.
 */
private fun setSecondRequestItems(v: MutableState<List<RequestItem>>, x: List<RequestItem>) { v.value = x }
private fun setBooks(v: MutableState<List<RmabBook>>, x: List<RmabBook>) { v.value = x }
private fun setSelectedBook(v: MutableState<RmabBook?>, x: RmabBook?) { v.value = x }
private fun setTargets(v: MutableState<List<ReqTarget>>, x: List<ReqTarget>) { v.value = x }
private fun setRequestNote(v: MutableState<String>, x: String) { v.value = x }
/**
 * Passing null stores null, so the state then holds no item.
 */
private fun setDetailItem(v: MutableState<RequestItem?>, x: RequestItem?) { v.value = x }
private fun setDetailNote(v: MutableState<String>, x: String) { v.value = x }
private fun setDetailIndex(v: MutableState<LibraryIndex?>, x: LibraryIndex?) { v.value = x }
private fun setDetailTitle(v: MutableState<String>, x: String) { v.value = x }
private fun setDetailFilter(v: MutableState<String>, x: String) { v.value = x }

/*
 * Provides the requests screen's unchanging content, a hint item for the list and a white back
 * icon, as lambdas created once and reused.
 */
internal object ComposableSingletonsRequestsScreen {
  /**
   * The LazyItemScope receiver fits a lazy list item body. trimIndent drops the raw string's blank
   * first and last lines and the indentation they share, leaving a single line of hint text. That
   * text is drawn with 16 dp padding, the HK.muted color and bodySmall style.
   */
  val tmdbHint: @Composable LazyItemScope.() -> Unit = {
    Text("""
      Mehr Listen (Neues, Kommendes, Serien-Trends) gibt es mit einem kostenlosen TMDB-Schlüssel in der Verwaltung des Servers.
      """.trimIndent(), modifier = Modifier.padding(16.dp), color = HK.muted,
        style = MaterialTheme.typography.bodySmall)
  }

  /**
   * Same white back arrow as the player screen's, kept as its own instance here.
   */
  val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zur\u00fcck", tint = Color.White)
  }
}

/*
 * Adds a request to an Arr and reports the outcome through Compose state; success also logs the
 * request in the background, failure shows the error message.
 */
private suspend fun submitRequest(
    arr: Arr, req: RequestItem, config: ServerConfig,
    container: AppContainer, done: MutableState<Boolean>, message: MutableState<String?>,
    discover: Discover, target: ReqTarget, busy: MutableState<Boolean>,
) {
    runCatching { arr.add(req) }
        .onSuccess {
            done.value = true
            // The hint points to Downloads only when config.hasSab is set.
            message.value =
                if (config.hasSab) "Läuft. Sobald der Download startet, siehst du ihn unter Downloads."
                else "Läuft. Sobald es da ist, erscheint es in deiner Bibliothek."
            // Log the request in the background. Fire-and-forget.
            container.scope.launch {
                runCatching {
                    // Prefers the target's remote poster, falling back to the request's raw
                    // remotePoster string.
                    val poster = target.posterRemote
                        ?: (req.raw["remotePoster"] as? JsonPrimitive)?.content
                    discover.logRequest(req, poster)
                }
            }
        }
        .onFailure { e -> message.value = "Fehler: ${e.message}" }
    // Reset on both paths, but before the background log finishes.
    busy.value = false
}

/*
 * Builds a LibraryIndex from an Arr's movie and series libraries, fetched concurrently.
 */
private suspend fun CoroutineScope.fetchLibraryIndex(arr: Arr): LibraryIndex {
    // Failures become empty lists, so one failing kind never cancels the other.
    val m = async { runCatching { arr.library(ArrKind.Movie) }.getOrElse { emptyList() } }
    val s = async { runCatching { arr.library(ArrKind.Series) }.getOrElse { emptyList() } }
    return LibraryIndex(m.await(), s.await())
}

/*
 * Fetches items similar to tmdbId from Discover, scoped to the target's kind.
 */
private suspend fun fetchSimilar(discover: Discover, target: ReqTarget, tmdbId: Int): List<DiscoverItem> =
    discover.similar(target.kind, tmdbId)

/*
 * Orders requests by arrId from largest to smallest by swapping the arguments to compareValues.
 */
internal class ArrIdDescending : Comparator<RequestItem> { override fun compare(a: RequestItem, b: RequestItem) = compareValues(b.arrId, a.arrId) }

/*
 * Adapts a per-item content-type function to an index lookup; a null result from that function
 * passes through unchanged.
 */
/**
 * Maps a list index of the book row to the content type of the item at that index.
 */
class BookRowContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/*
 * Adapts a per-item key function to an index lookup; an out-of-range index throws from items.
 */
/**
 * Maps a list index of the book row to the key of the item at that index.
 */
class BookRowKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

/*
 * A stateless singleton content-type function that ignores its item and returns null.
 */
/**
 * Returns null for every item of the book row.
 */
object BookRowNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

/*
 * Renders one clickable tile per book, casting the indexed item to RmabBook, building the cover
 * URL through the API and passing the book to onOpen on click.
 */
/**
 * Item slot of the book row: the subtitle shows the book's state, or its author if it has none.
 */
class BookRowItem(
    private val items: List<Any>,
    private val done: Map<String, String>,
    private val api: BooksApi,
    private val onOpen: (RmabBook) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val b = items[i] as RmabBook
        // An entry in done keyed by asin wins, then availability, then a requested book's status
        // label, or "Angefragt" if that label is blank; null falls back to the author.
        val state = done[b.asin]
            ?: when {
                b.available -> "Vorhanden"
                b.requested -> rmabStatusLabel(b.status).ifBlank { "Angefragt" }
                else -> null
            }
        BookTileSquare(
            cover = api.cover(b.cover),
            title = b.title,
            sub = state ?: b.author,
            onClick = { onOpen(b) },
        )
    }
}

/*
 * Adapts a per-item content-type function to an index lookup; a null result from that function is
 * returned unchanged.
 */
/**
 * Maps a list index of the book request row to the content type of the item at that index.
 */
class BookRequestRowContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/*
 * Adapts a per-item key function to an index lookup; an out-of-range index throws from items.
 */
/**
 * Maps a list index of the book request row to the key of the item at that index.
 */
class BookRequestRowKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

/*
 * A stateless singleton content-type function that ignores its argument and yields null.
 */
/**
 * Returns null for every item of the book request row.
 */
object BookRequestRowNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

/*
 * Renders one request tile per index: it casts the indexed item to RmabRequest, builds the
 * subtitle and takes the cover URL from the API, and passes no click handler.
 */
/**
 * Item slot of the book request row: one tile per request.
 */
class BookRequestRowItem(
    private val items: List<Any>,
    private val api: BooksApi,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException if the list holds anything other than RmabRequest.
        val r = items[i] as RmabRequest
        // Subtitle: status (plus progress while downloading) and `by`, blank parts left out.
        val status = rmabStatusLabel(r.status).let { label ->
            if (r.status.lowercase() == "downloading" && r.progress > 0) {
                "$label ${r.progress.toInt()} %"
            } else {
                label
            }
        }
        // Example: a downloading request with progress 42.7 gives "<label> 42 %", because toInt
        // truncates; a blank by adds no separator.
        val sub = listOf(status, r.by).filter { it.isNotBlank() }.joinToString(" · ")
        BookTileSquare(
            cover = api.cover(r.cover),
            title = r.title,
            sub = sub,
            onClick = null,
        )
    }
}

/*
 * Adapts a per-item content-type function to an index lookup; a null result from that function is
 * passed through as is.
 */
/**
 * Maps a list index of the loaded row to the content type of the item at that index.
 */
class LoadedRowContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/*
 * Adapts a per-item key function to an index lookup; an out-of-range index throws from items.
 */
/**
 * Maps a list index of the loaded row to the key of the item at that index.
 */
class LoadedRowKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

/*
 * A stateless singleton content-type function that ignores its item and yields null.
 */
/**
 * Returns null for every item of the loaded row.
 */
object LoadedRowNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

/*
 * Renders the indexed item as a TargetTile with the shared library index and open callback; any
 * item that is not a ReqTarget makes the cast throw.
 */
/**
 * Item slot of the loaded row: one [TargetTile] per target.
 */
class LoadedRowItem(
    private val items: List<Any>,
    private val index: LibraryIndex,
    private val onOpen: (ReqTarget) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        TargetTile(items[i] as ReqTarget, index, onOpen)
    }
}
