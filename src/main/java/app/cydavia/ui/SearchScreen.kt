/*
 * Implements a search screen for the media library: it loads all movies and series once per
 * library, then filters them against the typed text and shows the matches as a poster grid. The
 * query survives recreation through rememberSaveable, while the loaded list and the results are
 * only remembered and are rebuilt. Each change to the query or to the loaded list restarts a
 * delayed filter pass, so only the latest input is filtered. SearchField draws the text field,
 * adds a focus border when the rememberTvField value reports tv, and handles the keyboard's search
 * action.
 */
package app.cydavia.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.cydavia.data.Library
import app.cydavia.data.Media
import app.cydavia.rememberConfig

import java.text.Normalizer
import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/** Bibliothek durchsuchen. */
@Composable
fun SearchScreen(onBack: () -> Unit, onOpen: (String) -> Unit) {
    val config = rememberConfig()
    // Keyed on config, so a changed config builds a new Library, which in turn restarts the
    // loading effect below.
    val library = remember(config) { Library(config) }
    var query by rememberSaveable { mutableStateOf("") }
    var all by remember { mutableStateOf<List<Media>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Die Ergebnisse werden nur neu berechnet, wenn sich Text oder Medien aendern.
    var results by remember { mutableStateOf<List<Media>>(emptyList()) }

    // Runs once per Library instance; without a server nothing is loaded and every query ends in
    // the "nothing found" hint.
    LaunchedEffect(library) {
        if (!config.hasServer) return@LaunchedEffect
        try {
            // Both requests run in parallel inside coroutineScope, so if one fails the other is
            // cancelled and the failure reaches the catch below.
            all = coroutineScope {
                val movies = async { library.movies() }
                val series = async { library.series() }
                // Movies come before series, and the stable sort further down keeps this order
                // among equally ranked hits.
                movies.await() + series.await()
            }
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // An exception without a message leaves error null, so no error text is shown and the
            // screen behaves as if the load succeeded with whatever all held.
            error = e.message
        }
    }

    // Eingaben sammeln, damit nicht mit jedem Buchstaben neu durchsucht wird.
    LaunchedEffect(query, all) {
        // Each new query or list cancels the running effect, so typing several letters within 150
        // ms filters only the last text.
        delay(150)
        // Query and titles are folded the same way, so "amelie" finds "Amélie".
        val s = fold(query.trim())
        // Titles match on a substring, genres only on the whole folded query: "dra" finds a title
        // "Dracula" but not the genre "Drama". Titles starting with the query rank first, so for
        // "ring" the title "Ring" comes before "Der Herr der Ringe".
        results = when {
            s.isEmpty() -> emptyList()
            else -> all
                .filter { media ->
                    fold(media.title).contains(s) ||
                        media.genres.any { genre -> fold(genre) == s }
                }
                .sortedBy { media -> if (fold(media.title).startsWith(s)) 0 else 1 }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier.padding(top = 4.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Default.ArrowBack, "Zurück", tint = HK.text)
            }
            SearchField(
                value = query,
                onChange = { query = it },
                placeholder = "In deiner Bibliothek suchen",
                modifier = Modifier
                    .weight(1f)
                    .tvInitialFocus(),
            )
        }

        when {
            // An error takes precedence over the empty-result hint.
            error != null -> Text(
                error!!,
                color = HK.danger,
                modifier = Modifier.padding(16.dp),
            )
            query.isNotBlank() && results.isEmpty() -> Text(
                "Nichts gefunden. Unter Anfragen kannst du es bestellen.",
                color = HK.muted,
                modifier = Modifier.padding(16.dp),
            )
        }

        // Fits as many columns of at least 104 dp as the width allows.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(104.dp),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys must be unique across movies and series together, since the lazy grid rejects
            // duplicate keys.
            items(results.size, key = { results[it].key }) { MediaGridItemContent(results, onOpen)(this, it) }
        }
    }
}

/*
 * Renders the grid cell at an index as a column: a poster card with a watched overlay, a 4 dp gap,
 * a one-line title and an optional year line. Clicking the poster passes the media's key to
 * onOpen, not its title or its index.
 */

/** Grid item content showing one [Media] poster with its title and, if known, its year. */
class MediaGridItemContent(
    private val items: List<Media>,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, itemIndex: Int) {
        val media = items[itemIndex]
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PosterCard(
                poster = media.poster,
                title = media.title,
                badge = null,
                overlay = {
                    WatchedMark(media)
                },
                onClick = remember(onOpen, media) {
                    {
                        onOpen.invoke(media.key)
                    }
                },
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = media.title,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A year of zero or less counts as unknown and its line is left out. For example, year
            // 0 shows only the title, while year 1999 adds a muted "1999" line under it.
            if (media.year > 0) {
                Text(
                    text = media.year.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = HK.muted,
                )
            }
        }
    }
}

/** Suchfeld mit Lupe und Löschen. */
@Composable
fun SearchField(value: String, onChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    val field = rememberTvField()
    // Um die Tastatur schließen zu können.
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val focusColor = HK.accent
    // Tracked here because the border below needs to know whether the field is focused.
    var focused by remember { mutableStateOf(false) }
    // On the search action the keyboard is hidden and editing ends, and with tv set focus moves
    // down towards the result grid.
    TextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            // Auf dem Fernseher zeigt ein Rahmen den Fokus, beim Bearbeiten ein kräftigerer.
            .let {
                // No border unless tv is set and the field is focused; while editing it is 3 dp in
                // full accent, otherwise 2 dp at 80 % alpha.
                when {
                    !field.tv || !focused -> it
                    field.editing -> it.border(3.dp, focusColor, RoundedCornerShape(8.dp))
                    else -> it.border(2.dp, focusColor.copy(alpha = 0.8f), RoundedCornerShape(8.dp))
                }
            }
            .tvField(field),
        readOnly = field.readOnly,
        textStyle = MaterialTheme.typography.bodyLarge,
        placeholder = { Text(placeholder, color = HK.muted) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = HK.muted) },
        trailingIcon = {
            if (value.isNotEmpty()) {
                // Clearing sends an empty string through onChange, which the screen turns into an
                // empty result list.
                IconButton(onClick = { onChange("") }) {
                    Icon(Icons.Default.Close, "Löschen", tint = HK.text)
                }
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = {
            keyboard?.hide()
            field.editing = false
            if (field.tv) focusManager.moveFocus(FocusDirection.Down)
        })
        ,
        singleLine = true,
        shape = RoundedCornerShape(8.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = HK.surface2,
            unfocusedContainerColor = HK.surface2,
            cursorColor = HK.accent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}

/** Kleinschreibung und Akzente weg. */
private fun fold(s: String): String {
    val lower = s.lowercase()
    // NFD splits accented letters into a base letter plus combining marks, e.g. "é" into "e" and
    // an acute accent.
    val decomposed = Normalizer.normalize(lower, Normalizer.Form.NFD)
    // Removing every run of combining marks leaves only the base letters, so "amélie" becomes
    // "amelie".
    return decomposed.replace("\\p{M}+".toRegex(), "")
}

/*
 * Stores the search screen's icon slots as single shared lambdas, one each for back, the search
 * field's leading icon and clearing.
 */
internal object ComposableSingletonsSearchScreen {
  val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zur\u00fcck")
  }

  /**
   * The null description makes this icon decorative, so screen readers skip it.
   */
  val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Search, null)
  }

  /**
   * The close glyph carries "Leeren" as its description, naming the clear action.
   */
  val clearIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Close, "Leeren")
  }
}
