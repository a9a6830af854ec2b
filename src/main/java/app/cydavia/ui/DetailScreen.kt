/*
 * Shows the detail page for one catalog entry, or for the entry owning a given episode file. A
 * keyed effect loads the catalog and playable ids in parallel, then fills the metadata, probe,
 * episode and similar-title state. Until an entry is found, the body shows either a loading box or
 * a retry message. Afterwards it derives the audio and subtitle choices, the next episode and the
 * shown season, and passes them with setter lambdas into populateDetailList.
 */
package app.cydavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cydavia.LocalApp
import app.cydavia.data.Library
import app.cydavia.data.Media
import app.cydavia.data.Meta
import app.cydavia.data.Probe
import app.cydavia.data.isUnreachable
import app.cydavia.rememberConfig
import app.cydavia.rememberProgress
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

@Composable
fun DetailScreen(id: String, onBack: () -> Unit, onPlay: (String) -> Unit, onOpen: (String) -> Unit) {
    val config = rememberConfig()
    val app = LocalApp.current
    // A new Library is built only when one of these config fields changes, and that restarts the
    // load effect because library is one of its keys.
    val library = remember(config.base, config.token, config.profileKey, config.radarr, config.sonarr) { Library(config) }
    val progress = rememberProgress()
    val wide = rememberWide()
    val tv = rememberIsTv()

    var item by remember { mutableStateOf<Media?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var meta by remember { mutableStateOf<Meta?>(null) }
    var episodes by remember { mutableStateOf<List<Media>?>(null) }
    var probe by remember { mutableStateOf<Probe?>(null) }
    var similar by remember { mutableStateOf<List<Media>>(emptyList()) }
    var selSeason by rememberSaveable { mutableIntStateOf(-1) } // -1 = noch nicht gewählt
    // Incrementing this only serves to re-run the load effect from the error screen.
    var retry by remember { mutableIntStateOf(0) }

    // Error is cleared first so the message disappears while reloading; item is kept, so old
    // content stays visible.
    LaunchedEffect(id, library, retry) {
        error = null
        try {
            coroutineScope {
                // Both requests run at once; inside coroutineScope a failure in one cancels the
                // other and reaches the catch below.
                val m = async { library.catalog() }
                val e = async { app.player.playableIds(id) }
                // The id may be an entry id or an episode file, so an episode file opens its
                // parent entry.
                val it = m.await().firstOrNull { it.id == id || it.episodes.any { ep -> ep.file == id } }
                item = it
                meta = it?.let { library.details(it) }
                probe = library.probe(id)
                episodes = it?.let { library.detail(it, e.await()).episodes }
                similar = it?.let {
                    // Similar ids missing from the catalog are dropped; awaiting the finished
                    // deferred again does not reload it.
                    library.similar(it, m.await()).mapNotNull { id -> m.await().find { x -> x.id == id } }
                }.orEmpty()
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation on a key change is not shown as an error.
            throw e
        } catch (e: Exception) {
            error = e.message ?: "Fehler"
        }
    }

    // While no entry is loaded, the screen shows the error with a retry button if there is one,
    // otherwise a loading box.
    val m = item ?: return run {
        error?.let {
            CenterMessage(if (it.isUnreachable()) "Keine Verbindung" else "Konnte nicht laden",
                it, "Erneut versuchen", { retry++ })
        } ?: LoadingBox()
    }

    val prefill = app.playChoices[m.key]
    // Reset when the entry or probe changes; a stored choice wins over the probe's preferred
    // audio.
    var audioIndex by remember(m.key, probe) { mutableStateOf(prefill?.audio ?: probe?.preferredAudio) }
    // The stored subtitle id resolves only if the probe lists it, otherwise null.
    var subtitle by remember(m.key, probe) { mutableStateOf(prefill?.subId?.let { id -> probe?.subtitles?.find { it.id == id } }) }
    val upNext = remember(episodes, progress) { episodes?.let { nextEpisode(it, progress) } }
    val seasons = remember(episodes) { (episodes ?: emptyList()).map { it.season }.distinct() }
    // Example: seasons [1, 2] with selSeason -1 gives upNext's season, else 1; no episodes gives
    // 1.
    val seasonNow = if (seasons.contains(selSeason)) selSeason else (upNext?.season ?: seasons.firstOrNull() ?: 1)
    val pad = if (wide) (if (tv) 48.dp else 28.dp) else 16.dp

    Box(Modifier.fillMaxSize().background(HK.bg), contentAlignment = Alignment.TopStart) {
        Backdrop(m.backdrop ?: m.poster)

        // Beim Wechsel zur nächsten Folge nicht mit altem Scroll-Offset stehen bleiben.
        val listState = rememberLazyListState()
        LaunchedEffect(m.key) {
            // Erst kurz warten, dann nur animiert nach oben scrollen (kein jumpTo).
            delay(900)
            // Only when the list is still near the top, so a user who scrolled further is not
            // pulled back.
            if (listState.firstVisibleItemIndex <= 1) {
                listState.animateScrollToItem(0)
            }
        }
        LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 40.dp)) {
            // State goes in as getter and setter lambdas, so list items read the current values
            // and write back into this screen's state.
            populateDetailList(
                m, episodes, pad, onBack, wide, progress, upNext, { audioIndex }, { audioIndex = it },
                { subtitle }, { subtitle = it }, app, onPlay, config, onOpen, meta, probe, library,
                seasons, seasonNow, { selSeason = it }, similar, tv, this,
            )
        }
    }
}
