/*
 * Builds the rows of the requests list inside a lazy list, switching between a search mode and a
 * browse mode based on the typed query. Search mode appends only the header, an optional error and
 * the per-kind result sections, then returns. Browse mode derives pending and recent requests,
 * picks the most recently watched movie and series for the "similar" rows, and appends discover
 * rows whose set depends on the three-valued trendingEnabled flag.
 */
package app.cydavia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cydavia.data.ArrKind
import app.cydavia.data.BooksApi
import app.cydavia.data.Discover
import app.cydavia.data.LibraryIndex
import app.cydavia.data.Progress
import app.cydavia.data.RequestItem
import app.cydavia.data.RequestLogEntry
import app.cydavia.data.RmabBook
import app.cydavia.data.RmabRequest
import app.cydavia.data.ServerConfig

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
    progressMap: Map<Long, Progress>,
    query: MutableState<String>,
    searchBusy: Boolean,
    filterState: MutableState<ReqFilter>,
    movieResults: MutableState<List<RequestItem>?>,
    seriesResults: MutableState<List<RequestItem>?>,
    rmabResults: MutableState<List<RmabBook>?>,
    rmabUnavailable: MutableState<Boolean>,
    config: ServerConfig,
    searchError: MutableState<String?>,
    library: MutableState<LibraryIndex>,
    bookApi: BooksApi,
    rmabStates: SnapshotStateMap<*, *>,
    selectedRmab: MutableState<RmabBook?>,
    onSearchPick: (String) -> Unit,
    requestedMovies: MutableState<List<RequestItem>>,
    kindFilter: (ArrKind) -> Boolean,
    requestedSeries: MutableState<List<RequestItem>>,
    requestLog: MutableState<List<RequestLogEntry>>,
    discover: Discover,
    rmabRequests: MutableState<List<RmabRequest>>,
    trendingEnabled: MutableState<Boolean?>,
    selectedIndex: MutableIntState,
) {
    // The header is always the first item in both modes.
    item {
        RequestsHeader(query, bookProvider, searchBusy, filterState, movieResults, showMovies, seriesResults,
            showSeries, rmabResults, showBooks, rmabUnavailable, config)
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
                item { RmabResults(books, bookApi, rmabStates, selectedRmab) }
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
        .sortedByDescending { it.added }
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
        item { RmabRequestsSection(bookApi, rmabRequests) }
    }

    // Most recently watched movie (more than five minutes in, or finished) that is known to the library.
    val similarMovie = progressMap.values
        .filter { !it.isEpisode && (it.positionMs > 300_000L || it.watched) }
        .sortedByDescending { it.updatedAt }
        .firstNotNullOfOrNull { progress ->
            requestedMovies.value.firstOrNull { it.arrId == progress.id && it.tmdbId > 0 }
        }
    // Most recently watched series episode whose series is known to the library.
    val similarSeries = progressMap.values
        .filter { it.isEpisode && it.seriesId > 0 }
        .sortedByDescending { it.updatedAt }
        .firstNotNullOfOrNull { progress ->
            requestedSeries.value.firstOrNull { it.arrId == progress.seriesId && it.tmdbId > 0 }
        }

    // The item key includes tmdbId, so the row gets a new identity whenever a different movie
    // becomes the most recent one.
    if (showMovies && similarMovie != null) {
        item(key = "sim-m-${similarMovie.tmdbId}") {
            SimilarMovieRow(similarMovie, onOpen, discover, library)
        }
    }
    // Unlike the movie row, the similar-series row also requires trendingEnabled to be exactly
    // true; null or false hides it.
    if (showSeries && similarSeries != null && trendingEnabled.value == true) {
        item(key = "sim-s-${similarSeries.tmdbId}") {
            SimilarSeriesRow(similarSeries, onOpen, discover, library)
        }
    }
    if (showMovies) {
        // The recommendation row depends only on showMovies, not on trendingEnabled.
        item(key = "reco") {
            RecommendationRow(onOpen, discover, selectedIndex, library)
        }
    }

    // null adds no discover rows and no fallback hint. true yields eight rows and false yields
    // four, all through the same DiscoverRow.
    val rows = when (trendingEnabled.value) {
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
            DiscoverRow(title, key, onOpen, kindFilter, discover, library)
        }
    }
    // The fallback hint appears only for false, never while the flag is still null.
    if (trendingEnabled.value == false) {
        item { CatalogFallbackHint() }
    }
}
