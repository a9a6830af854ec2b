/*
 * Builds the request screen that talks to Radarr, Sonarr and a book service without a middleman.
 * If none of the three is configured it only shows a setup message. Otherwise one effect loads
 * existing requests, queue, log and book requests into local state through setter lambdas, and a
 * second effect runs a debounced search across every configured source. All of this state is
 * handed to lazyListContent. Incrementing the tab counter re-runs the load, which is how a
 * finished book request refreshes the lists.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cydavia.data.Arr
import app.cydavia.data.ArrKind
import app.cydavia.data.BooksApi
import app.cydavia.data.Discover
import app.cydavia.data.LibraryIndex
import app.cydavia.data.RequestItem
import app.cydavia.data.RequestLogEntry
import app.cydavia.data.RmabBook
import app.cydavia.data.RmabRequest
import app.cydavia.rememberConfig
import app.cydavia.rememberProgress
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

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
    var filter by rememberSaveable { mutableStateOf(ReqFilter.All) }
    var query by rememberSaveable { mutableStateOf("") }
    // Erhöhen lädt die Anfragen neu.
    var tab by remember { mutableIntStateOf(0) }
    var moviesList by remember { mutableStateOf<List<RequestItem>>(emptyList()) }
    var seriesList by remember { mutableStateOf<List<RequestItem>>(emptyList()) }
    var queue by remember { mutableStateOf(LibraryIndex.empty) }
    // Null means the reachability check has not reported yet, which is distinct from a false
    // result.
    var rmabReachable by remember { mutableStateOf<Boolean?>(null) }
    var log by remember { mutableStateOf<List<RequestLogEntry>>(emptyList()) }
    var rmabRequests by remember { mutableStateOf<List<RmabRequest>>(emptyList()) }

    // Restarts, and cancels any running load, when the server base, token, profile or tab counter
    // changes. loadRequests writes its results back only through the given lambdas.
    LaunchedEffect(config.base, config.token, config.profileKey, tab) {
        coroutineScope {
            loadRequests(
                bookMode = rmab,
                arr = arr, config = config, rmabReachable = { rmabReachable = it },
                discover = discover, log = { log = it },
                api = api, rmabRequests = { rmabRequests = it },
                movies = { moviesList = it }, series = { seriesList = it },
                queue = { queue = it },
            )
        }
    }

    var movieHits by remember { mutableStateOf<List<RequestItem>?>(null) }
    var seriesHits by remember { mutableStateOf<List<RequestItem>?>(null) }
    var bookHits by remember { mutableStateOf<List<RmabBook>?>(null) }
    var searching by remember { mutableStateOf(false) }
    var searchError by remember { mutableStateOf<String?>(null) }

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
                    val m = if (config.hasRadarr) {
                        async { runCatching { arr.searchMovies(q) }
                            .onFailure { e ->
                                if (searchError == null) searchError = friendlyError(e, offline)
                            }.getOrDefault(emptyList()) }
                    } else {
                        null
                    }
                    val s = if (config.hasSonarr) {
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
                runCatching { api.search(q) }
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
    var pendingBook by remember { mutableStateOf<app.cydavia.data.RmabBook?>(null) }
    /** ASIN → Anfragezustand des Buchs. */
    val bookState = remember { mutableStateMapOf<String, String>() }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
        lazyListContent(
            showMovies, showSeries, showBooks, rmab, onOpen, progress, query, isTv, filter, movieHits, seriesHits,
            bookHits, searching, config, searchError, queue, api, bookState, pendingBook, onBook, moviesList, kindEnabled,
            seriesList, log, discover, rmabRequests, rmabReachable, tab,
        )
    }

    // The dialog stays open while pendingBook is set. Its dismiss callback clears pendingBook, and
    // its result callback records the new state under the book's ASIN.
    pendingBook?.let { book ->
        BookRequestDialog(
            book = book, api = api,
            bookState[book.asin],
            { pendingBook = null },
            { state ->
                bookState[book.asin] = state
                // Bumping the counter restarts the load effect above, so the new book request
                // appears in the lists.
                tab += 1
            },
        )
    }
}
