/*
 * Composable list items for the requests screen: a search header, an audiobook result row, the
 * audiobook request row and a recommendation row. Each takes MutableState holders from the caller
 * and reads or writes through them, so search text, filter and selected book live outside these
 * items. The header writes only the search text and the filter. It only reads the result lists and
 * the searching flag to build its count line. The other items pass their data to BookRow,
 * BookRequestRow and LoadedRow.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cydavia.data.BooksApi
import app.cydavia.data.Discover
import app.cydavia.data.LibraryIndex
import app.cydavia.data.RequestItem
import app.cydavia.data.RmabBook
import app.cydavia.data.RmabRequest
import app.cydavia.data.ServerConfig

/**
 * `query` and `searchText` are separate inputs: the Books pill and the wording of the All
 * placeholder follow `query`, not the text being typed.
 */
@Composable
private fun LazyItemScope.SearchHeaderItem(
    searchTextState: MutableState<String>,
    query: String,
    submitted: Boolean,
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
            query = searchText,
            onQueryChange = { searchText = it },
            placeholder =
                when (filter) {
                    ReqFilter.Movies -> "Film suchen …"
                    ReqFilter.Series -> "Serie suchen …"
                    ReqFilter.Books -> "Hörbuch, Autor oder Sprecher …"
                    ReqFilter.All ->
                        if (query.isNotBlank()) "Filme, Serien oder Hörbücher suchen …"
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
                                        // When `submitted` is set, a hint to confirm with the
                                        // keyboard's ✓ key is appended to the counts.
                                        submitted ->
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
                            ReqFilter.Books -> query.isNotBlank()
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
    selectedBookState: MutableState<RmabBook>
) {
    // The selection writes through the caller's state, so the chosen book outlives recomposition
    // of this item.
    var selectedBook by selectedBookState
    BookRow(
        title = "Hörbücher",
        books = books,
        api = api,
        overrides = bookMap,
        onSelect = remember { { selectedBook = it } }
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
    BookRequestRow(requests = requestsState.value, api = api)
}

@Composable
private fun LazyItemScope.RecommendationItem(
    item: RequestItem,
    onOpen: (Int) -> Unit,
    discover: Discover,
    indexState: MutableState<LibraryIndex>
) {
    LoadedRow(
        title = "Weil du „${item.title}“ geschaut hast",
        tmdbId = item.tmdbId,
        library = indexState.value,
        onOpen = onOpen,
        onLoad = remember(discover, item) { suspend { discover.recommendationsFor(item) } }
    )
}
