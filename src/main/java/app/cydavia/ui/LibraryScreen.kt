/*
 * Loads one kind's whole catalogue once per library config, then filters, sorts and groups it in
 * memory into labelled poster sections. A LaunchedEffect fills either the item list or an error
 * message, and remembered derivations recompute the genre list and the sections whenever the
 * items, progress or one of the three saved choices changes. The grid renders a header item first,
 * then a status row or the sections. MenuButton and SeenTab only report picks back into the saved
 * state, while seenStateOf, monthOf and sortTitle supply the filter state, group labels and sort
 * keys.
 */
package app.cydavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cydavia.data.Kind
import app.cydavia.data.Library
import app.cydavia.data.Media
import app.cydavia.data.Progress
import app.cydavia.rememberConfig
import app.cydavia.rememberProgress
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Shows a poster grid with genre, sort and seen filters in a scrolling header; onOpen receives the
 * tapped item's key, and a non-null onBack adds a back button on non-TV devices only.
 */
@Composable
fun LibraryScreen(kind: Kind, onOpen: (String) -> Unit, onBack: (() -> Unit)?) {
    val cfg = rememberConfig()
    val tv = rememberIsTv()
    val progress = rememberProgress()
    // Rebuilt only when one of these five config fields changes; a new instance also restarts the
    // loading effect, since lib is one of its keys.
    val lib = remember(cfg.base, cfg.token, cfg.profileKey, cfg.radarr, cfg.sonarr) { Library(cfg) }
    // null means still loading; only the effect below assigns it, and another kind starts from null.
    var all by remember(kind) { mutableStateOf<List<Media>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed by kind, so movies and series each keep their own choices across recreation, and a new
    // kind starts from these defaults.
    var sort by rememberSaveable(kind) { mutableStateOf(LibSort.Added) }
    val seenState = rememberSaveable(kind) { mutableStateOf(LibSeen.All) }
    val seen by seenState
    var genre by rememberSaveable(kind) { mutableStateOf<String?>(null) }

    LaunchedEffect(lib, kind) {
        // Clears an earlier error before each load; on failure all keeps its previous value, but
        // the error branch in the grid takes precedence.
        error = null
        try { all = if (kind == Kind.Movie) lib.movies() else lib.series() }
        catch (e: CancellationException) { throw e }
        catch (t: Throwable) { error = t.message ?: "Konnte nicht geladen werden" }
    }

    val a = all
    // Genres are ordered by how many items carry them, most common first; Drama on 5 items and
    // Comedy on 3 give Drama, Comedy. Ties keep first-seen order because the sort is stable.
    val genres = remember(a) {
        (a ?: emptyList()).flatMap { it.genres }.groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }.map { it.key }
    }

    // Genre filter, then seen filter, then (label, items) sections for the chosen sort; Rating
    // yields one section with a null label, so it gets no heading row.
    val grouped = remember(a, sort, seen, genre, progress) {
        val g = (a ?: emptyList()).filter { genre == null || genre in it.genres }
        // Started covers both partly watched series and resumable movies, as decided by
        // seenStateOf.
        val shownItems = g.filter { seen == LibSeen.All || seenStateOf(progress, it) == seen }
        when (sort) {
            // Sorting before groupBy matters, since groupBy keeps first-appearance order: sections
            // run newest month first and items inside stay newest first. This relies on the added
            // strings sorting chronologically.
            LibSort.Added -> shownItems.sortedByDescending { it.added }.groupBy { monthOf(it.added) }.toList()
            // Newest year first, equal years by title; a year of 0 or below sorts last and lands
            // under Ohne Jahr.
            LibSort.Year -> shownItems.sortedWith(compareByDescending<Media> { it.year }.thenBy { it.title.lowercase() })
                .groupBy { if (it.year > 0) "${it.year}" else "Ohne Jahr" }.toList()
            // The section letter is the first character of the article-stripped title,
            // upper-cased, so The Long Road sorts and groups under L; a non-letter or empty title
            // goes under #.
            LibSort.Title -> shownItems.sortedBy { sortTitle(it.title) }
                .groupBy { m -> sortTitle(m.title).firstOrNull()?.uppercaseChar()?.let { if (it.isLetter()) "$it" else "#" } ?: "#" }
                .toList()
            // Missing ratings count as 0.0, so unrated items come last.
            LibSort.Rating -> listOf(null to shownItems.sortedByDescending { it.rating ?: 0.0 })
        }.map { (label, items) -> label to items }
    }
    // Counts items left after filtering; it drives both the count text and the empty placeholder.
    val total = grouped.sumOf { it.second.size }

    LazyVerticalGrid(
        columns = GridCells.Adaptive(if (tv) 112.dp else 108.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header is a full-width grid item, so it scrolls away with the posters rather than
        // staying pinned.
        item(key = "head", span = { GridItemSpan(maxLineSpan) }) {
            Column(Modifier.statusBarsPadding().padding(top = if (tv) 24.dp else 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (onBack != null && !tv) IconButton(onClick = onBack) { backIcon() }
                    Text(
                        if (kind == Kind.Movie) "Filme" else "Serien",
                        style = if (tv) MaterialTheme.typography.displaySmall else MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Spacer(Modifier.width(12.dp))
                    // Just the count when filters remove nothing, otherwise for example 12 von 40.
                    if (a != null) Text(
                        if (total == a.size) "$total" else "$total von ${a.size}",
                        color = HK.muted,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                Spacer(Modifier.height(if (tv) 10.dp else 6.dp))

                // The negative offset cancels the 10dp horizontal padding inside MenuButton, so
                // the first icon aligns with the title.
                Row(Modifier.offset(x = (-10).dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // The null option means no genre filter; the label lambda shows it as Alle
                    // Genres.
                    MenuButton(
                        icon = Icons.Rounded.FilterList,
                        text = genre ?: "Alle Genres",
                        options = listOf<String?>(null) + genres,
                        selected = genre,
                        label = { it ?: "Alle Genres" },
                    ) { genre = it }
                    MenuButton(
                        icon = Icons.Rounded.SwapVert,
                        text = sort.label,
                        options = LibSort.entries.toList(),
                        selected = sort,
                        label = { it.label },
                    ) { sort = it }
                }

                Box {
                    // Drawn first and bottom-aligned, so the selected tab's 2dp underline is
                    // painted over this 1dp line.
                    Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(1.dp).background(HK.line))
                    HkLazyRow(horizontalArrangement = Arrangement.spacedBy(if (tv) 26.dp else 20.dp)) {
                        items(LibSeen.entries.size) { LazyItemContent(LibSeen.entries, seenState)(this, it) }
                    }
                }
                Spacer(Modifier.height(6.dp))
            }
        }

        // An error replaces all content below the header, even a list loaded earlier.
        if (error != null) item(span = { GridItemSpan(maxLineSpan) }) {
            Text(error ?: "", color = HK.muted, modifier = Modifier.padding(vertical = 24.dp))
        } else when {
            a == null -> item(span = { GridItemSpan(maxLineSpan) }) { loadingIndicator() }
            // Shown both when the catalogue is empty and when the filters remove every item.
            total == 0 -> item(span = { GridItemSpan(maxLineSpan) }) { emptyLibraryText() }
            else -> grouped.forEach { (label, items) ->
                if (label != null) item(key = "h-$label", span = { GridItemSpan(maxLineSpan) }) {
                    Row(Modifier.padding(top = 12.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            label.uppercase(Locale.GERMAN),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = HK.text.copy(alpha = 0.8f),
                            letterSpacing = 1.2.sp,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("${items.size}", style = MaterialTheme.typography.labelMedium, color = HK.muted)
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) stretches the rule over whatever width the label and count
                        // leave.
                        Box(Modifier.weight(1f).height(1.dp).background(HK.line))
                    }
                }
                items(items, key = { it.key }) { m -> Poster(m) { onOpen(m.key) } }
            }
        }
    }
}

/**
 * Generic picker: tapping the row opens a menu of all options, and choosing one closes it and
 * hands the option to onPick. The current choice is matched with ==, and the matching entry is
 * bold and checked.
 */
@Composable
private fun <T> MenuButton(
    icon: ImageVector, text: String, options: List<T>, selected: T,
    label: (T) -> String, onPick: (T) -> Unit,
) {
    // Each button holds its own open flag, so the two menus open independently.
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier
                .focusRing(RoundedCornerShape(6.dp), scale = 1.04f)
                .clip(RoundedCornerShape(6.dp))
                .clickable { open = true }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null, Modifier.size(18.dp), tint = HK.muted)
            Spacer(Modifier.width(8.dp))
            Text(text, style = MaterialTheme.typography.labelLarge, color = HK.text.copy(alpha = 0.85f), fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(2.dp))
            Icon(Icons.Rounded.KeyboardArrowDown, null, Modifier.size(18.dp), tint = HK.muted)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, shape = RoundedCornerShape(10.dp), containerColor = HK.surface) {
            options.forEach { opt ->
                DropdownMenuItem(
                    text = { Text(label(opt), fontWeight = if (opt == selected) FontWeight.SemiBold else FontWeight.Normal) },
                    onClick = { open = false; onPick(opt) },
                    trailingIcon = { if (opt == selected) Icon(Icons.Rounded.Check, null, Modifier.size(18.dp), tint = HK.text) },
                )
            }
        }
    }
}

/**
 * A seen filter tab whose underline is transparent when not selected, so every tab keeps the same
 * height.
 */
@Composable
private fun SeenTab(text: String, selected: Boolean, onClick: () -> Unit) {
    // IntrinsicSize.Max makes the column as wide as the label, so the underline spans exactly the label
    Column(Modifier.focusRing(RoundedCornerShape(6.dp), scale = 1.05f).clickable(onClick = onClick).width(IntrinsicSize.Max)) {
        Text(
            text, style = MaterialTheme.typography.labelLarge,
            color = if (selected) HK.text else HK.muted,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            modifier = Modifier.padding(top = 12.dp, bottom = 10.dp),
        )
        Box(Modifier.fillMaxWidth().height(2.dp).clip(RoundedCornerShape(1.dp)).background(if (selected) HK.text else Color.Transparent))
    }
}

/*
 * Draws the tab at an index as a SeenTab that is selected when seenState equals that item.
 * Clicking stores the item in seenState, so every tab reading that state updates its selection.
 */

/** Item content showing one [LibSeen] tab, selected while it is the current one. */
class LazyItemContent(
    private val items: List<LibSeen>,
    private val seenState: MutableState<LibSeen>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val seen = items[index]
        SeenTab(
            text = seen.label,
            selected = seenState.value == seen,
            onClick = remember(seenState, seen) {
                {
                    seenState.value = seen
                }
            },
        )
    }
}

/**
 * Series are judged from every progress entry with this seriesId, movies only from the entry under
 * their key. For a series with 10 episode files, 10 watched entries give Seen, 3 give Started, and
 * none watched but one resumable also gives Started. A movie without an entry, or with one that is
 * neither watched nor resumable, counts as Unseen.
 */
private fun seenStateOf(p: Map<String, Progress>, m: Media): LibSeen = if (m.kind == Kind.Series) {
    val done = p.values.count { it.watched && it.seriesId == m.id }
    when {
        // Without the episodeFiles check, a series with no files and no watched entries would
        // satisfy 0 >= 0 and count as Seen.
        m.episodeFiles > 0 && done >= m.episodeFiles -> LibSeen.Seen
        done > 0 -> LibSeen.Started
        p.values.any { it.seriesId == m.id && it.resumable } -> LibSeen.Started
        else -> LibSeen.Unseen
    }
} else p[m.key]?.let { when { it.watched -> LibSeen.Seen; it.resumable -> LibSeen.Started; else -> null } } ?: LibSeen.Unseen

/**
 * Parses a yyyy-MM-dd prefix and returns the German standalone month name plus the year.
 */
private fun monthOf(iso: String): String {
    // Short or unparseable values go under Früher, which appears wherever its first item falls in
    // the newest-first order.
    val d = runCatching { LocalDate.parse(iso.take(10)) }.getOrNull() ?: return "Früher"
    return d.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale.GERMAN) + " " + d.year
}
/**
 * Removes one leading German or English article only when whitespace follows it, ignoring case,
 * then lowercases; The Long Road becomes long road, while Theory stays theory.
 */
private fun sortTitle(t: String) = t.trim().replace(Regex("^(der|die|das|the|a|an|ein|eine)\\s+", RegexOption.IGNORE_CASE), "").lowercase()

/*
 * Keeps shared Compose slot content for the library grid as single top-level lambdas: a back
 * arrow, a loading spinner and an empty-result message.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Zurück")
}
internal val loadingIndicator: @Composable LazyGridItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = HK.accent)
    }
}
internal val emptyLibraryText: @Composable LazyGridItemScope.() -> Unit = {
    Text(
        "Nichts gefunden. Probier einen anderen Filter.",
        modifier = Modifier.padding(vertical = 24.dp),
        color = HK.muted,
    )
}
