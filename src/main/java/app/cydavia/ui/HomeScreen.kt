/*
 * The home screen: continue watching, next episodes and the newest titles, a movies/series filter,
 * refresh, and the entries to search, profiles, settings and the areas the server's flags allow.
 * Every destination leaves through the callbacks; routes come from Routes.
 */
package app.cydavia.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SwitchAccount
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cydavia.AppContainer
import app.cydavia.LocalApp
import app.cydavia.data.Library
import app.cydavia.data.Media
import app.cydavia.data.Progress
import app.cydavia.data.isUnreachable
import app.cydavia.rememberConfig
import app.cydavia.rememberProgress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** onOpen gets a media key for its details, onPlay one to play, onNavigate a route of Routes. */
@Composable
fun HomeScreen(onOpen: (String) -> Unit, onPlay: (String) -> Unit, onNavigate: (String) -> Unit) {
    val app = LocalApp.current
    val config = rememberConfig()
    val progress = rememberProgress()
    val tv = rememberIsTv()
    val lib = remember(config) { Library(config) }
    val reload = remember { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<HomeData?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var filter by rememberSaveable { mutableStateOf(Filter.All) }
    var next by remember { mutableStateOf<List<Media>>(emptyList()) }
    var episodes by remember { mutableStateOf<Map<String, Media>>(emptyMap()) }

    LaunchedEffect(lib, reload.intValue) {
        err = null
        try {
            if (reload.intValue > 0) refreshAppProgress(app)
            data = loadHome(lib, reload)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            err = e.message ?: "Fehler"
        }
    }
    val resuming = progress.values.filter { it.resumable }.sortedWith(ProgressUpdatedDescending())
    LaunchedEffect(lib, progress) {
        episodes = seriesEpisodesByKey(resuming.filter { it.isEpisode }.map { it.seriesId }.distinct(), lib)
        // The last finished episode per series, newest first.
        val finished = progress.values.filter { it.isEpisode && it.watched }
            .sortedWith(ProgressUpdatedDescendingCopy()).distinctBy { it.seriesId }
        next = nextUnwatchedEpisodes(finished, lib, progress)
    }

    val movies = filter != Filter.Series
    val series = filter != Filter.Movies
    val tiles = resuming.filter { if (it.isEpisode) series else movies }.map { p ->
        val ep = episodes[p.key]
        if (p.isEpisode) Tile(
            p.key, lib.episodeThumb(p.id), p.seriesTitle.ifBlank { ep?.seriesTitle ?: p.title },
            listOfNotNull(ep?.episodeLabel, p.title.ifBlank { ep?.title }).joinToString(" · "), p.fraction,
        ) else Tile(p.key, lib.movieThumb(p.id), p.title, "Noch ${p.remainingMin} Min.", p.fraction)
    }
    val d = data
    val newest = when (filter) {
        Filter.All -> d?.let { it.movies + it.series }
        Filter.Movies -> d?.movies
        Filter.Series -> d?.series
    }.orEmpty().sortedByDescending { it.added }.take(30)
    val nextShown = if (series) next.filter { m -> resuming.none { it.key == m.key } } else emptyList()
    val tabs = buildList {
        if (config.hasRadarr) add("Filme" to Routes.MOVIES)
        if (config.hasSonarr) add("Serien" to Routes.SERIES)
        if (config.hasBooks) add("Hörbücher" to Routes.BOOKS)
        if (config.canRequest && (config.hasRadarr || config.hasSonarr || config.bookRequests.isNotBlank())) add("Anfragen" to Routes.REQUESTS)
        if (config.hasSab) add("Downloads" to Routes.DOWNLOADS)
    }

    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Wordmark(Modifier, 22.dp)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { reload.intValue++ }) { Icon(Icons.Rounded.Refresh, "Aktualisieren") }
            IconButton(onClick = { onNavigate(Routes.SEARCH) }, content = searchIcon)
            TextButton(onClick = { onNavigate(Routes.PROFILES) }) {
                switchAccountIcon()
                Spacer(Modifier.width(6.dp))
                switchProfileText()
            }
            IconButton(onClick = { onNavigate(Routes.SETTINGS) }, content = settingsIcon)
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tabs.forEach { (label, route) -> Pill(label, onClick = { onNavigate(route) }) }
            Pill("Nur Filme", selected = filter == Filter.Movies, onClick = { filter = Filter.Movies })
            Pill("Nur Serien", selected = filter == Filter.Series, onClick = { filter = Filter.Series })
            if (filter != Filter.All) IconButton(onClick = { filter = Filter.All }, content = clearFilterIcon)
        }
        when {
            d == null && err != null -> CenterMessage(
                if (isUnreachable(err)) "Keine Verbindung" else "Konnte nicht laden",
                err!!,
                "Erneut versuchen",
            ) { reload.intValue++ }
            d == null -> LoadingBox()
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                if (tiles.isNotEmpty()) item { Section("Weiterschauen") {
                    /*
                     * Draws the tile at a list index as a landscape card showing its image, title, subtitle and
                     * progress.
                     */
                    /** Tile card: image + title + subtitle + progress. */
                    items(tiles.size, key = @Suppress("UNCHECKED_CAST") (TileItemKey({ it.key }, tiles) as (Int) -> Any), contentType = TileItemContentType(TileNullContentType, tiles)) { i ->
                        val t = tiles[i]
                        // Clicking the card passes the tile's key string to onPlay.
                        LandscapeCard(
                            image = t.image,
                            title = t.title,
                            subtitle = t.subtitle,
                            progress = t.progress,
                            onClick = { onPlay(t.key) },
                        )
                    }
                } }
                if (nextShown.isNotEmpty()) item { Section("Nächste Folgen") {
                    /*
                     * Draws the Media at a list index as a landscape card with its backdrop as the image and the
                     * series title as the heading.
                     */
                    /** Series episodes: series name over episode label · title. */
                    items(nextShown.size, key = @Suppress("UNCHECKED_CAST") (MediaItemKey({ it.key }, nextShown) as (Int) -> Any), contentType = MediaItemContentType(MediaItemNullContentType, nextShown)) { i ->
                        val m = nextShown[i]
                        // The subtitle joins the episode label and title with a dot, and progress is always null.
                        LandscapeCard(
                            image = m.backdrop,
                            title = m.seriesTitle,
                            subtitle = "${m.episodeLabel} · ${m.title}",
                            progress = null,
                            onClick = { onPlay(m.key) },
                        )
                    }
                } }
                // The mixed row tags each poster with its kind; a filtered row needs no tag.
                if (newest.isNotEmpty()) item { Section(if (filter == Filter.All) "Neu hinzugefügt" else if (movies) "Neue Filme" else "Neue Serien") {
                    if (filter == Filter.All) posterRowItems(newest, { mediaOpenAction(onOpen, it)() }, kindTag = true)
                    /*
                     * Draws a poster card for the media at each index.
                     */
                    else items(newest.size, key = TvItemsKeyFn({ it.key }, newest), contentType = TvItemsContentTypeFn({ null }, newest)) { index ->
                        val m = newest[index]
                        // Cards are 130 dp wide when tv is true, otherwise 112; a click passes this item's key to
                        // onOpen.
                        PosterCard(m.poster, m.title, width = if (tv) 130.dp else 112.dp, overlay = { WatchedMark(m) }, onClick = { onOpen(m.key) })
                    }
                } }
                if (tiles.isEmpty() && nextShown.isEmpty() && newest.isEmpty()) item(content = emptyHomeText)
            }
        }
    }
}

/*
 * Holds fixed Compose content for the home screen as top-level lambda values, so each icon, label
 * or empty-state text is created once and every caller passes the same instance as slot content
 * instead of a fresh lambda on each recomposition.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Search, "Suchen")
}
internal val clearFilterIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Close, "Filter entfernen")
}
/**
 * The LazyItemScope receiver means this can only be passed as an item's content inside a lazy
 * list.
 */
internal val emptyHomeText: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Noch nichts da. Sobald Radarr oder Sonarr Dateien heruntergeladen haben, erscheinen sie hier.",
        modifier = Modifier.padding(24.dp),
        color = HK.muted,
    )
}
internal val switchProfileText: @Composable () -> Unit = { Text("Profil wechseln") }
/**
 * A null content description makes accessibility services skip these icons.
 */
internal val switchAccountIcon: @Composable () -> Unit = { Icon(Icons.Rounded.SwitchAccount, null) }
internal val settingsIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Settings, null) }

/*
 * Bundles two separate Media lists, movies and series, into one immutable value visible only in
 * this file.
 */
private data class HomeData(val movies: List<Media>, val series: List<Media>)

/*
 * Fetches movies and series in parallel in the caller's scope and returns both as HomeData.
 */
private suspend fun CoroutineScope.loadHome(lib: Library, reload: MutableIntState): HomeData {
  // A reload count above zero passes true to each library call.
  val movies = async { lib.movies(reload.intValue > 0) }
  val series = async { lib.series(reload.intValue > 0) }
  return HomeData(movies.await(), series.await())
}

/*
 * Holds the data for one tile, where image, subtitle and progress may be null.
 */
private data class Tile(
    val key: String,
    val image: String?,
    val title: String,
    val subtitle: String?,
    val progress: Float?,
)

/*
 * Emits one lazy-list entry per media item, each drawn as a clickable poster card.
 */
/** One poster card per item in a poster row, with the row's onOpen/kindTag closed over. */
internal fun LazyListScope.posterRowItems(
    items: List<Media>,
    onOpen: (Media) -> Unit,
    kindTag: Boolean,
) {
    // Each click passes that card's own item to onOpen; an empty list adds no entries.
    items(items.size, contentType = PosterRowContentType(PosterRowNullContentType, items)) { i ->
        val m = items[i]
        PosterCard(m.poster, m.title, overlay = { PosterRowContent(kindTag, m) }, onClick = { onOpen(m) })
    }
}

/** Die Marken eines Posters: auf Wunsch die Art des Mediums, dazu immer die Gesehen-Markierung. */
private fun posterBadges(kindTag: Boolean, m: Media): @Composable BoxScope.() -> Unit = {
    if (kindTag) KindTag(m.kind)
    WatchedMark(m)
}

/** Oeffnet das Medium eines Posters ueber seinen Schluessel. */
private fun mediaOpenAction(onOpen: (String) -> Unit, m: Media): () -> Unit = { onOpen(m.key) }

/*
 * For each series' finished episode, fetches that series' episode list concurrently and picks the
 * next open episode. Results keep input order, and a series whose fetch fails is dropped.
 */
/** Fuer jede fertig gesehene Episode die naechste Folge, die noch offen ist. Eine kaputte Serie darf
 * die Reihe nicht leer machen, darum faellt nur diese eine aus. */
private suspend fun CoroutineScope.nextUnwatchedEpisodes(
    finishedPerSeries: List<Progress>,
    lib: Library,
    progressByKey: Map<String, Progress>,
): List<Media> = finishedPerSeries.map { prog ->
    async {
        runCatching {
            val eps = lib.episodes(prog.seriesId)
            // If the finished episode is missing, idx is -1, so drop(0) searches the whole list
            // from the start.
            val idx = eps.indexOfFirst { it.id == prog.id }
            // Staffel 0 zaehlt nicht; nur spielbare Folgen, die noch nicht gesehen sind.
            eps.drop(idx + 1).firstOrNull {
                it.playable && it.season > 0 && progressByKey[it.key]?.watched != true
            }
        }.getOrNull()
    }
}.awaitAll().filterNotNull()

/** Folgen zu allen Serien, die gerade laufen, nach Schluessel. Eine Serie, deren Abruf fehlschlaegt,
 * liefert keine Folgen. */
private suspend fun CoroutineScope.seriesEpisodesByKey(
    resumingSeries: List<Int>,
    lib: Library,
): Map<String, Media> = resumingSeries.map { id ->
    async { runCatching { lib.episodes(id) }.getOrDefault(emptyList()) }
}.awaitAll().flatten().associateBy { it.key }

/*
 * Orders progress entries by their updated value from largest to smallest, comparing b before a.
 */
internal class ProgressUpdatedDescending : Comparator<Progress> {
    override fun compare(a: Progress, b: Progress) = compareValues(b.updated, a.updated)
}

/*
 * Same ordering as ProgressUpdatedDescending: largest updated value first, through swapped
 * arguments.
 */
internal class ProgressUpdatedDescendingCopy : Comparator<Progress> { override fun compare(a: Progress, b: Progress) = compareValues(b.updated, a.updated) }

/*
 * Suspending wrapper that asks the app container to refresh progress.
 */
private suspend fun refreshAppProgress(app: AppContainer) {
  app.refreshProgress()
}

/*
 * A three-value choice between all media, only movies or only series.
 */
private enum class Filter { All, Movies, Series }

// The item key and content-type adapters of the items() calls above.
/*
 * Turns a list index into its tile's content type using the supplied function.
 */
private class TileItemContentType(
  private val contentType: (Tile) -> Any?,
  private val items: List<Tile>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns a list index into its tile's key; the index must be in range.
 */
private class TileItemKey(
  private val key: (Tile) -> Any?,
  private val items: List<Tile>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}

/*
 * Tile content-type function that returns null for every tile it is given.
 */
private object TileNullContentType : (Tile) -> Nothing? {
  override fun invoke(item: Tile): Nothing? = null
}

/*
 * Looks up the Media at an index and returns its content type from the supplied function.
 */
private class MediaItemContentType(
  private val contentType: (Media) -> Any?,
  private val items: List<Media>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns an index into the key of the Media at that position; out-of-range indexes throw.
 */
private class MediaItemKey(
  private val key: (Media) -> Any?,
  private val items: List<Media>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}

/*
 * Media content-type function that always returns null, ignoring the given Media.
 */
internal object MediaItemNullContentType : (Media) -> Nothing? {
  override fun invoke(item: Media): Nothing? = null
}

/*
 * Turns an index into the content type of its item, which may be null.
 */
private class PosterRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(i: Int) = contentType(items[i]) }

private class PosterRowKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }

/*
 * A function object that ignores its argument and always returns null.
 */
private object PosterRowNullContentType : (Any?) -> Nothing? { override fun invoke(value: Any?): Nothing? = null }

class TvItemsContentTypeFn(
    private val f: (Media) -> Int?,
    private val items: List<Media>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = f(items[i])
}

class TvItemsKeyFn(
    private val f: (Media) -> String,
    private val items: List<Media>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = f(items[i])
}

// contentType par défaut de items() : toujours null.
object TvItemsNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
