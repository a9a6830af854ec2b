/*
 * Shows the detail page for one library item: it loads the item's details, then draws a backdrop
 * with a play overlay and a header with artwork and info. The detail request reruns when the
 * server config or item key changes. Episode selection, subtitle override and the probe result
 * live in state scoped to the item key, and they flow into both play paths through the player
 * route. A wide layout puts the artwork beside the header, and a narrow one stacks them.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.cydavia.AppContainer
import app.cydavia.data.Kind
import app.cydavia.data.Media
import app.cydavia.data.Meta
import app.cydavia.data.Probe
import app.cydavia.data.ProbeSub
import org.jetbrains.compose.resources.stringResource

@Composable
fun DetailScreen(
    container: AppContainer,
    itemKey: String,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    onSelect: (Media) -> Unit,
) {
    val config by container.serverConfig.collectAsState(initial = null)
    // The value stays null until the request finishes. If the call throws, the exception becomes a
    // failure Result instead of crashing the composition.
    val state by produceState<Result<Detail>?>(initialValue = null, config, itemKey) {
        value = runCatching { container.api.detail(itemKey) }.getOrElse { Result.failure(it) }
    }
    val progressByKey by container.progressByKey.collectAsState(initial = emptyMap())
    // Keying on itemKey resets these four values whenever another item opens, so a previous item's
    // episode or subtitle choice never carries over.
    var meta by remember(itemKey) { mutableStateOf<Meta?>(null) }
    var probe by remember(itemKey) { mutableStateOf<Probe?>(null) }
    var selectedIndex by remember(itemKey) { mutableStateOf<Int?>(null) }
    var subOverride by remember(itemKey) { mutableStateOf<ProbeSub?>(null) }

    // Opens the player for the given key with the current probe and track choices.
    fun play(key: String, withResume: Boolean, isMovie: Boolean) {
        // The probe may still be null here if the probe request for the selected episode has not
        // finished yet.
        onOpen(container.playerRoute(key, withResume, isMovie, probe, selectedIndex, subOverride))
    }

    Screen(title = "", onBack = onBack) {
        state.LoadState(onRetry = { (state as? Result<Detail>)?.getOrNull() != null }) { d ->
            val cfg = config ?: return@LoadState
            // Changing the selection cancels any running probe and starts a new one. A null or
            // out-of-range index sets probe back to null.
            LaunchedEffect(itemKey, selectedIndex) {
                probe = selectedIndex?.let { index -> d.episodes.getOrNull(index)?.let { item -> container.api.probe(item.key) } }
            }
            val isSeries = d.item.kind == Kind.Series
            // Non-series items never have a shown episode. For a series it stays null until an
            // episode is selected, and until then the play actions do nothing.
            val shownEpisode = if (isSeries) selectedIndex?.let { d.episodes.getOrNull(it) } else null
            val screenDp = rememberScreenDp()
            // Example: a 1000dp-wide screen gives the side-by-side header with 64dp padding. At
            // 1700dp the padding is 96dp, and at 600dp the stacked layout uses 12dp.
            val compactHeader = screenDp.width >= 840.dp
            val horizontalPadding = if (compactHeader) (if (screenDp.width >= 1600.dp) 96.dp else 64.dp) else 12.dp

            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    val backdrop = d.item.backdropUrl?.resolve(cfg)
                    if (backdrop != null) {
                        Box(Modifier.fillMaxWidth().aspectRatio(if (compactHeader) 2.80f else 1.7f)) {
                            AsyncImage(backdrop.headers(cfg), "Backdrop", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            TopOutScrim()
                            Box(
                                Modifier.fillMaxSize().gesture { gestureOptions ->
                                    GestureAreas.backdrop(gestureOptions.copy(onPlay = { withResume -> if (d.item.kind == Kind.Series) shownEpisode?.let { episode -> play(episode.key, withResume, false) } else play(d.item.key, withResume, true) }))
                                },
                                contentAlignment = Alignment.Center,
                            ) {
                                Surface(shape = MaterialTheme.shapes.large, color = Color.Black.copy(alpha = 0.46f)) {
                                    Icon(Icons.Filled.PlayArrow, stringResource(Res.string.details_Play), Modifier.padding(12.dp).size(44.dp), tint = Color.White)
                                }
                            }
                        }
                    }
                }
                item {
                    // The header is built once as a lambda, so both layouts place the same
                    // content.
                    val header = @Composable {
                        // Marking as watched records position 0 with the flag set for every
                        // episode of a series, or for the item alone. Unmarking resets only
                        // d.item, preferring the stored progress duration. The library is
                        // refreshed in both cases.
                        HeaderInfo(d.item, progressByKey, meta, probe, selectedIndex, subOverride, shownEpisode, d.episodes, compactHeader, { selectedIndex = it }, { subOverride = it }, { withResume -> if (d.item.kind == Kind.Series) shownEpisode?.let { episode -> play(episode.key, withResume, false) } else play(d.item.key, withResume, true) }, { watched -> if (watched) { (if (d.item.kind == Kind.Series) d.episodes else listOf(d.item)).forEach { episode -> container.api.progress(episode.key, episode.duration, 0.0, true) } } else container.api.progress(d.item.key, progressByKey[d.item.key]?.durationSec ?: d.item.duration, 0.0, false); container.refreshLibrary() }, onSelect = { onSelect(d.item) })
                    }
                    if (compactHeader) {
                        Row(Modifier.padding(horizontal = horizontalPadding, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.Top) {
                            val screenWidth = rememberScreenDp().width.value
                            // Example at 1000dp: an episode is 340dp wide, and the cap of 420 is
                            // reached from about 1235dp. Other kinds get 240dp, clamped to the
                            // range 200–260.
                            val artworkWidth = if (d.item.kind == Kind.Episode) {
                                (screenWidth * 0.34f).coerceAtMost(420f)
                            } else {
                                (screenWidth * 0.24f).coerceIn(200f, 260f)
                            }
                            Artwork(d.item, progressByKey[d.item.key], Modifier.width(artworkWidth.dp))
                            // The header takes all width left over after the artwork and the 32dp
                            // gap.
                            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                header()
                            }
                        }
                    } else {
                        Column(Modifier.padding(horizontal = horizontalPadding, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // In the stacked layout an episode's artwork spans the full width,
                            // while other kinds are centred at 190dp.
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Artwork(d.item, progressByKey[d.item.key], if (d.item.kind == Kind.Episode) Modifier.fillMaxWidth() else Modifier.width(190.dp)) }
                            Spacer(Modifier.height(18.dp))
                            header()
                        }
                    }
                }
            }
        }
    }
}
