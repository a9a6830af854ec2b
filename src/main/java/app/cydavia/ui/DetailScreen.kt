/*
 * Shows the detail page for one movie, series or episode key. A keyed effect runs loadDetail,
 * which fills the item state and then, each in its own coroutine, the metadata, probe,
 * episode and similar-title state. Until an entry is found, the body shows either a loading box or
 * a retry message. Afterwards it derives the audio and subtitle choices, the next episode and the
 * shown season, and passes them as state holders into populateDetailList.
 */
package app.cydavia.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.cydavia.AppContainer
import app.cydavia.LocalApp
import app.cydavia.PlayChoice
import app.cydavia.data.CastMember
import app.cydavia.data.Kind
import app.cydavia.data.Library
import app.cydavia.data.Media
import app.cydavia.data.Meta
import app.cydavia.data.Probe
import app.cydavia.data.ProbeSub
import app.cydavia.data.Progress
import app.cydavia.data.Score
import app.cydavia.data.ScoreSource
import app.cydavia.data.ServerConfig
import app.cydavia.data.Tech
import app.cydavia.data.isUnreachable
import app.cydavia.data.label
import app.cydavia.rememberConfig
import app.cydavia.rememberProgress
import coil3.compose.AsyncImage
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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

    val itemState = remember { mutableStateOf<Media?>(null) }
    val item by itemState
    var error by remember { mutableStateOf<String?>(null) }
    val meta = remember { mutableStateOf<Meta?>(null) }
    val episodesState = remember { mutableStateOf<List<Media>?>(null) }
    val episodes by episodesState
    val probe = remember { mutableStateOf<Probe?>(null) }
    val similar = remember { mutableStateOf<List<Media>>(emptyList()) }
    val selSeasonState = rememberSaveable { mutableIntStateOf(-1) } // -1 = noch nicht gewählt
    val selSeason by selSeasonState
    // Incrementing this only serves to re-run the load effect from the error screen.
    var retry by remember { mutableIntStateOf(0) }

    // Error is cleared first so the message disappears while reloading; item is kept, so old
    // content stays visible.
    LaunchedEffect(id, library, retry) {
        error = null
        try {
            // Inside coroutineScope a failure in one of the parallel loads cancels the others and
            // reaches the catch below.
            coroutineScope { loadDetail(library, id, app, itemState, meta, episodesState, probe, similar) }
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
            CenterMessage(if (isUnreachable(it)) "Keine Verbindung" else "Konnte nicht laden",
                it, "Erneut versuchen", { retry++ })
        } ?: LoadingBox()
    }

    val prefill = app.playChoices[m.key]
    // Reset when the entry or probe changes; a stored choice wins over the probe's preferred
    // audio.
    val audioIndex = remember(m.key, probe.value) { mutableStateOf(prefill?.audio ?: probe.value?.preferredAudio) }
    // The stored subtitle id resolves only if the probe lists it, otherwise null.
    val subtitle = remember(m.key, probe.value) { mutableStateOf(prefill?.subId?.let { id -> probe.value?.subtitles?.find { it.id == id } }) }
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
            // State goes in as MutableState holders, so list items read the current values and
            // write back into this screen's state.
            populateDetailList(
                m, episodes, pad, onBack, wide, progress, upNext, probe, audioIndex,
                app, onPlay, config, onOpen, meta, subtitle, library,
                seasons, seasonNow, selSeasonState, similar, tv,
            )
        }
    }
}

/*
 * Builds the scrollable content of a media detail screen and starts playback with a chosen audio
 * track and subtitle. Items are appended in a fixed order: a back button, the header, cast and
 * crew, the episodes of the selected season for series, and similar titles. Screen state arrives
 * as MutableState holders, and small reader helpers return their current values when the list is
 * built. play writes a PlayChoice into the container's playChoices map under the media key before
 * calling onPlay, so whatever handles that key can look the choice up.
 */

/**
 * Each reader returns only the holder's current value at the moment it is called.
 */
private fun readMedia(state: MutableState<Media>): Media =
  state.value

private fun readString(state: MutableState<String>): String =
  state.value

private fun readMediaList(state: MutableState<List<Media>>): List<Media> =
  state.value

private fun readMeta(state: MutableState<Meta?>): Meta? =
  state.value

private fun readProbe(state: MutableState<Probe?>): Probe? =
  state.value

private fun readSimilarTitles(state: MutableState<List<Media>>): List<Media> =
  state.value

private fun readSeasonIndex(state: MutableIntState): Int =
  state.intValue

private fun readEpisodeIndex(state: MutableIntState): Int =
  state.intValue

private fun readAudioIndex(state: MutableState<Int?>): Int? =
  state.value

private fun readSubtitle(state: MutableState<ProbeSub?>): ProbeSub? =
  state.value

// Stores the playback choice for [key], then starts playback. With [create] the current track
// selection replaces the stored choice; otherwise only the start flag of the stored one changes.
private fun play(
  container: AppContainer,
  onPlay: (String) -> Unit,
  probeState: MutableState<Probe?>,
  audioState: MutableState<Int?>,
  subtitleState: MutableState<ProbeSub?>,
  key: String,
  fromStart: Boolean,
  create: Boolean,
) {
  if (create) {
    // Finds the probed audio track whose index equals the selected index. With tracks 1 and 2 and
    // selection 2, track 2's language is stored; with no probe, no selection or no match, the
    // language is an empty string.
    val audio = readProbe(probeState)?.audio?.firstOrNull { it.index == readAudioIndex(audioState) }
    container.playChoices[key] =
      PlayChoice(
        audio = readAudioIndex(audioState),
        audioLang = audio?.language ?: "",
        subId = readSubtitle(subtitleState)?.id,
        subLang = readSubtitle(subtitleState)?.language ?: "",
        subLabel = readSubtitle(subtitleState)?.let { it.label() } ?: "",
        fromStart = fromStart,
      )
  } else {
    // When nothing is stored for the key, a default PlayChoice is used. In both cases only
    // fromStart changes, so earlier track choices are kept.
    container.playChoices[key] = (container.playChoices[key] ?: PlayChoice()).copy(fromStart = fromStart)
  }
  // Called only after the map entry is written, so the handler always sees the current choice for
  // key.
  onPlay(key)
}

private fun LazyListScope.populateDetailList(media: Media, episodes: List<Media>?, padX: Dp, back: () -> Unit, wide: Boolean, progress: Map<String, Progress>, next: Media?, probeState: MutableState<Probe?>, audioState: MutableState<Int?>, container: AppContainer, onPlay: (String) -> Unit, config: ServerConfig, openMedia: (String) -> Unit, metaState: MutableState<Meta?>, subtitleState: MutableState<ProbeSub?>, library: Library, seasons: List<Int>, season: Int, seasonState: MutableIntState, similarState: MutableState<List<Media>>, isTv: Boolean) {
  item {
    Row(
      modifier = Modifier.statusBarsPadding().padding(start = padX - 8.dp, top = 8.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      IconButton(
        onClick = back,
        modifier =
          Modifier
            .focusRing(CircleShape, 1.1f)
            .clip(CircleShape)
            .background(HK.surface.copy(alpha = 0.7f)),
        content = ComposableSingletonsDetailScreen.backIcon,
      )
    }
  }
  // The header receives the probe, audio and subtitle holders that play reads when it stores a
  // choice.
  item { detailHeaderItem(wide, padX, media, progress, next, episodes, probeState, audioState, container, onPlay, config, openMedia, metaState, subtitleState) }

  // Library cast comes first, then directors, at most three writers and then creators. For
  // example, 2 directors and 5 writers add 5 crew entries. With no meta the list is empty and the
  // section is left out.
  val cast = buildList {
    readMeta(metaState)?.let { addAll(library.castOf(it)) }
    readMeta(metaState)?.directors?.forEach { add(CastMember(it, "Regie", null)) }
    readMeta(metaState)?.writers?.take(3)?.forEach { add(CastMember(it, "Drehbuch", null)) }
    readMeta(metaState)?.creators?.forEach { add(CastMember(it, "Idee", null)) }
  }
  if (cast.isNotEmpty()) {
    item {
      SectionTitle("Besetzung & Crew", padX)
      CastRow(cast, padX)
    }
  }

  // Other kinds show no episode section, and a series with an empty episode list shows nothing
  // here either.
  if (media.kind == Kind.Series) {
    // null = episodes still loading
    if (episodes == null) item(content = ComposableSingletonsDetailScreen.detailLoadingItem)
    else if (episodes.isNotEmpty()) {
      item { SeasonPickerItem(seasons, season, padX, seasonState) }
      // Only episodes whose season equals the selected one are listed. Their keys must be unique,
      // since Compose rejects duplicate item keys.
      items(episodes.filter { it.season == season }, key = { e -> e.key }) { episode ->
        // A key with no entry yields null progress; a click passes this item's key to onOpen.
        EpisodeRow(episode, progress[episode.key], padX, wide) { openMedia(episode.key) }
      }
    }
  }

  // The row appears only when the similar-titles holder is non-empty and is rebuilt from the same
  // holder below.
  if (readSimilarTitles(similarState).isNotEmpty()) {
    item {
      SectionTitle("Mehr wie dieses", padX)
      HkLazyRow(
        contentPadding = PaddingValues(horizontal = padX),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // Titles are keyed by their key, so a repeated title key would make the lazy row fail.
        items(readSimilarTitles(similarState), key = { s -> s.key }) { similarMedia ->
          // Cards are 130 dp wide when isTv is true, otherwise 112; a click passes
          // this item's key to onOpen.
          PosterCard(similarMedia.poster, similarMedia.title, width = if (isTv) 130.dp else 112.dp, overlay = { WatchedMark(similarMedia) }, onClick = { openMedia(similarMedia.key) })
        }
      }
    }
  }
}

/**
 * The header item: artwork beside (wide) or above (narrow) HeaderInfo. Play stores the track
 * choice through play; the watched toggle goes through setWatchedBulk.
 */
@Composable
private fun LazyItemScope.detailHeaderItem(wide: Boolean, horizontalPadding: Dp, media: Media, progressByKey: Map<String, Progress>, next: Media?, episodes: List<Media>?, probeState: MutableState<Probe?>, audioState: MutableState<Int?>, container: AppContainer, onPlay: (String) -> Unit, config: ServerConfig, openMedia: (String) -> Unit, metaState: MutableState<Meta?>, subtitleState: MutableState<ProbeSub?>) {
    // The header is built once as a lambda, so both layouts place the same
    // content.
    val header = @Composable {
        // A series plays its next episode and keeps that episode's stored choice.
        // Marking as watched covers every playable episode of a series, or the
        // item alone; the progress is reloaded afterwards.
        HeaderInfo(media, progressByKey, metaState.value, probeState.value, audioState.value, subtitleState.value, next, episodes.orEmpty(), wide, { audioState.value = it }, { subtitleState.value = it }, { fromStart -> if (media.kind == Kind.Series) next?.let { episode -> play(container, onPlay, probeState, audioState, subtitleState, episode.key, fromStart, false) } else play(container, onPlay, probeState, audioState, subtitleState, media.key, fromStart, true) }, { watched -> container.scope.launch { setWatchedBulk(container, config, if (media.kind == Kind.Series) episodes.orEmpty().filter { it.playable } else listOf(media), watched) } }, { openSeriesKey(openMedia, media) })
    }
    if (wide) {
        Row(Modifier.padding(horizontal = horizontalPadding, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.Top) {
            val screenWidth = rememberScreenDp().width.value
            // Example at 1000dp: an episode is 340dp wide, and the cap of 420 is
            // reached from about 1235dp. Other kinds get 240dp, clamped to the
            // range 200–260.
            val artworkWidth = if (media.kind == Kind.Episode) {
                (screenWidth * 0.34f).coerceAtMost(420f)
            } else {
                (screenWidth * 0.24f).coerceIn(200f, 260f)
            }
            Artwork(media, progressByKey[media.key], Modifier.width(artworkWidth.dp))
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
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Artwork(media, progressByKey[media.key], if (media.kind == Kind.Episode) Modifier.fillMaxWidth() else Modifier.width(190.dp)) }
            Spacer(Modifier.height(18.dp))
            header()
        }
    }
}

/*
 * Supports a Compose media detail screen. The
 * drawing helpers layer a blurred backdrop under dimming gradients, and draw artwork whose shape,
 * overlays and caption follow the same Progress record, while the season picker writes its choice
 * into int state owned by the caller.
 */

private fun openSeriesKey(onOpen: (String) -> Unit, media: Media) {
    // Builds a Series key from the item's seriesId, so the opened key belongs to the parent series
    // rather than the item itself.
    onOpen(Media.keyOf(Kind.Series, media.seriesId))
}

@Composable
private fun LazyItemScope.SeasonPickerItem(
    list: List<Int>,
    season: Int,
    padX: Dp,
    state: MutableIntState,
) {
    SeasonPicker(
        seasons = list,
        selected = season,
        hPad = padX,
        onSelect = remember(state) { { value: Int -> state.intValue = value } },
    )
}

@Composable
private fun Backdrop(url: String?) {
    // Without a URL only the two gradients are drawn.
    if (url != null) {
        AsyncImage(
            model = url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxSize()
                .blur(18.dp)
                .alpha(0.55f),
        )
    }
    // Drawn after the image, so it sits on top; the left edge is darkest (alpha 0.92) and the
    // right lightest (0.45).
    Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(
        0f to HK.bg.copy(alpha = 0.92f),
        0.6f to HK.bg.copy(alpha = 0.60f),
        1f to HK.bg.copy(alpha = 0.45f),
    )))
    // Clear at the top, then rising to fully opaque bg at the bottom, so the backdrop blends into
    // the screen's background.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
        0f to Color.Transparent,
        0.55f to HK.bg.copy(alpha = 0.60f),
        1f to HK.bg,
    )))
}

@Composable
private fun Artwork(
    media: Media,
    progress: Progress?,
    modifier: Modifier,
) {
    // Episodes get a 16:9 frame showing the still, or the backdrop if there is none; everything
    // else gets a 2:3 poster frame.
    val horizontal = media.kind == Kind.Episode
    Column(modifier) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(if (horizontal) 16f / 9f else 2f / 3f)
                .clip(RoundedCornerShape(10.dp)).background(HK.surface),
            contentAlignment = Alignment.TopStart,
        ) {
            // Drawn first, so a loaded image covers it; the title shows when the chosen image URL
            // is null.
            Text(media.title, color = HK.muted, modifier = Modifier.align(Alignment.Center).padding(12.dp))
            (if (horizontal) media.still ?: media.backdrop else media.poster)?.let {
                AsyncImage(
                    model = it, contentDescription = media.title,
                    contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize(),
                )
            }
            // resumable gates both this bar and the remaining-minutes caption below the frame.
            if (progress != null && progress.resumable) {
                ThinProgress(
                    fraction = progress.fraction,
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
                    height = 5.dp,
                )
            }
            // Checked apart from resumable, so the check badge and the progress bar can both
            // appear at once.
            if (progress != null && progress.watched) {
                Icon(
                    Icons.Rounded.CheckCircle, contentDescription = "Gesehen",
                    tint = HK.good,
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).size(28.dp)
                        .background(HK.bg, CircleShape),
                )
            }
        }
        if (progress != null && progress.resumable) {
            Text("noch ${progress.remainingMin} Min", color = HK.muted,
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

/*
 * Renders the header of a detail page for a movie, series or episode: title, a highlighted info
 * line, a facts line with certification, scores, action buttons, an expandable overview and a
 * detail block. Progress for the item is looked up by media.key, and meta supplies status, rating,
 * network and crew when present. The trailer starts as media.trailer and, except for episodes, is
 * replaced by a value loaded through Library(config). All user actions leave through callbacks:
 * onPlay, onWatched, onSeries, and the track choices that HeaderInfoContent passes to onAudio and onSub.
 */

// Kopfbereich der Detailseite: Titel, Info-Zeilen, Bewertungen, Aktionen,
// Beschreibung und Detailangaben.
@OptIn(ExperimentalLayoutApi::class)
@Composable private fun HeaderInfo(
    media: Media, progressByKey: Map<String, Progress>, meta: Meta?,
    probe: Probe?, audio: Int?, sub: ProbeSub?, next: Media?,
    eps: List<Media>, wide: Boolean,
    onAudio: (Int?) -> Unit, onSub: (ProbeSub?) -> Unit,
    onPlay: (Boolean) -> Unit, onWatched: (Boolean) -> Unit, onSeries: () -> Unit,
) {
    val ctx = LocalContext.current
    val progress = progressByKey[media.key]
    val config = rememberConfig()
    // Trailer aus dem Medium; außer bei Folgen aus der Bibliothek nachgeladen.
    var trailer by remember(media.key) { mutableStateOf(media.trailer) }
    // Reruns whenever the item key or the configured base changes. A failed or null load leaves
    // the current trailer untouched, so media.trailer stays in use.
    LaunchedEffect(media.key, config.base) {
        // Episodes keep only the trailer carried by the medium, and no request is made for them.
        if (media.kind == Kind.Episode) return@LaunchedEffect
        runCatching { Library(config).trailer(media.kind, media.id) }.getOrNull()?.let { trailer = it }
    }

    Column {
        // For episodes the series title is a focusable heading that calls onSeries, with the
        // episode title below it. Other kinds show a single large title.
        if (media.kind == Kind.Episode) {
            Text(media.seriesTitle,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.focusRing(RoundedCornerShape(6.dp), 1.02f).clickable(onClick = onSeries))
            Text(media.title, style = MaterialTheme.typography.titleLarge,
                color = HK.text.copy(alpha = .85f))
        } else {
            Text(media.title, style = MaterialTheme.typography.headlineLarge)
        }
        Spacer(Modifier.height(8.dp))

        // Hervorgehobene Info-Zeile: Staffel/Folge bei Episoden, Staffeln/Folgen/
        // Status bei Serien, dazu der Fortschritt.
        val highlights = buildList {
            when (media.kind) {
                Kind.Episode -> {
                    // Season 0 is labelled as a special, so season 0, episode 3 gives "Special ·
                    // Folge 3".
                    add(if (media.season == 0) "Special" else "Staffel ${media.season}")
                    add("Folge ${media.episode}")
                }
                Kind.Series -> {
                    // Only positive season numbers count, so seasons [0, 1, 2] give "2 Staffeln".
                    val seasons = media.seasonNumbers.count { it > 0 }
                    if (seasons > 0) add(if (seasons == 1) "1 Staffel" else "$seasons Staffeln")
                    if (media.episodeFiles > 0) add("${media.episodeFiles} Folgen")
                    // media.status takes precedence over meta.status. Nothing is added when
                    // statusLabel returns null.
                    statusLabel(media.status ?: meta?.status)?.let { add(it) }
                }
                Kind.Movie -> {}
            }
            // The progress parts are appended for every kind, so a resumable movie shows only the
            // remaining minutes.
            if (progress?.resumable == true) add("${progress.remainingMin} Min übrig")
            if (progress?.watched == true) add("Gesehen")
        }
        // When no part applies, the line and its spacer are both left out.
        if (highlights.isNotEmpty()) {
            Text(highlights.joinToString(" · "),
                style = MaterialTheme.typography.titleSmall, color = HK.highlight)
            Spacer(Modifier.height(6.dp))
        }
        // The year falls back through the sources shown below, and a source is skipped when it is
        // null or zero. Genres are capped at three.
        val facts = buildList {
            // Serien: das Jahr; sonst das deutsche Datum, ersatzweise das Jahr.
            val year = if (media.kind == Kind.Series)
                (media.year.takeIf { it > 0 }?.toString() ?: yearOf(media.date))
            else germanDate(media.date) ?: media.year.takeIf { it > 0 }?.toString()
            year?.let { add(it) }
            if (media.runtimeMin > 0) add(runtimeLabel(media.runtimeMin))
            if (media.genres.isNotEmpty()) add(media.genres.take(3).joinToString(", "))
        }
        // FSK gefolgt von den Fakten in EINER Zeile — kein separater Badge-Block.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The certification badge appears only when a certification is set.
            media.certification?.let { fsk ->
                Text(fsk, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(Color.Transparent)
                        .background(HK.surface2, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp))
            }
            // The facts are kept to one ellipsized line and are rendered even when the list is
            // empty.
            Text(facts.joinToString("  ·  "),
                style = MaterialTheme.typography.bodyMedium, color = HK.muted,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }

        // Bewertungen; außer bei Filmen ersetzt die Meta-Wertung (TVmaze) die Rating-Quelle.
        val scores = (if (media.kind == Kind.Episode) emptyList()
            else media.scores.filter {
                // Movies keep every score. Series drop a Rating-source score whenever meta has any
                // rating, including 0. Episodes show no scores at all.
                media.kind == Kind.Movie || it.source != ScoreSource.Rating || meta?.rating == null
            }) +
            meta?.rating?.takeIf { it > 0 && media.kind != Kind.Movie }
                ?.let { Score(ScoreSource.TvMaze, String.format(Locale.GERMAN, "%.1f", it)) }.let {
                // Turns the optional TVmaze score into a list so it can be concatenated. A meta
                // rating of 7.46 on a series becomes "7,5" through the German locale. A rating of
                // 0 or less adds nothing.
                if (it != null) listOf(it) else emptyList()
            }
        if (scores.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            ScoreRow(scores)
        }

        Spacer(Modifier.height(18.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Play, restart, watched toggle and trailer button.
            headerInfoActions(media, next, progress, progressByKey, eps, ctx, onPlay, onWatched, trailer)
        }

        if (!media.overview.isNullOrBlank()) {
            Spacer(Modifier.height(18.dp))
            // Both flags are keyed by media.key, so moving to another item collapses the text
            // again.
            var expanded by remember(media.key) { mutableStateOf(false) }
            var overflows by remember(media.key) { mutableStateOf(false) }
            Text(media.overview,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.widthIn(max = 900.dp),
                maxLines = if (expanded) Int.MAX_VALUE else 3, overflow = TextOverflow.Ellipsis,
                onTextLayout = { if (!expanded) overflows = it.hasVisualOverflow })
            // The toggle appears when three lines cut the text, and it stays visible while the
            // text is expanded so that it can be collapsed again.
            if (overflows || expanded)
                Text(if (expanded) "Weniger" else "Mehr",
                    color = HK.text, style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(top = 4.dp)
                        .focusRing(RoundedCornerShape(4.dp), scale = 1.04f)
                        .clip(RoundedCornerShape(4.dp))
                        .clickable { expanded = !expanded }
                        .padding(horizontal = 4.dp, vertical = 2.dp))
        }

        Spacer(Modifier.height(18.dp))
        // Detailangaben: Regie, Drehbuch, Idee, Sender und Studio als Zeilen,
        // daneben bzw. darunter die Medienangaben.
        val rows = buildList {
            meta?.let { m ->
                if (m.directors.isNotEmpty()) add("Regie" to m.directors.joinToString(", "))
                // At most four writers are listed.
                if (m.writers.isNotEmpty()) add("Drehbuch" to m.writers.take(4).joinToString(", "))
                // Idee nicht bei Filmen.
                if (m.creators.isNotEmpty() && media.kind != Kind.Movie)
                    add("Idee" to m.creators.joinToString(", "))
            }
            // Der Sender nicht bei Filmen.
            (meta?.network?.takeUnless { it.isBlank() } ?: media.network)?.let {
                // The meta network is preferred unless it is blank, with media.network as the
                // fallback. The studio row below applies to every kind.
                if (media.kind != Kind.Movie) add("Sender" to it)
            }
            media.studio?.let { add("Studio" to it) }
        }
        val tech = media.tech
        // Series hide the technical media details. The flag is passed on to HeaderInfoContent along with
        // the probe and the current track choices.
        val showTech = media.kind != Kind.Series

        // Both blocks are held as lambdas so that the same content can be placed in either layout
        // below.
        val infoText: @Composable () -> Unit = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                rows.forEach { (k, v) -> InfoLine(k, v) }
            }
        }
        // Medienangaben mit Auswahl von Audio- und Untertitelspur.
        val infoMedia: @Composable () -> Unit = {
            HeaderInfoContent(showTech, tech, probe, onSub, sub, media, audio, onAudio)
        }
        // Wide screens place the two blocks side by side with equal weights. Narrow screens stack
        // the detail rows above the media block.
        if (wide) {
            Row(horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) { infoText() }
                Box(Modifier.weight(1f)) { infoMedia() }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { infoText(); infoMedia() }
        }
    }
}

/*
 * Builds the action buttons in a detail screen header. The label and enabled state of the play
 * button depend on whether the item is a series and on its saved progress. A restart button, a
 * watched toggle and a trailer button follow. Play and watched actions go out only through the
 * onPlay and onToggleWatched callbacks, while the trailer button launches an intent itself.
 */

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.headerInfoActions(
    media: Media,
    resumeEpisode: Media?,
    progress: Progress?,
    seriesProgress: Map<String, Progress>,
    episodes: List<Media>?,
    context: Context,
    onPlay: (fromStart: Boolean) -> Unit,
    onToggleWatched: (watched: Boolean) -> Unit,
    trailerId: String?,
) {
    // Play/Resume-Button.
    val playLabel: String
    val playEnabled: Boolean
    val showBookmark: Boolean
    if (media.kind == Kind.Series) {
        // True only if a resume episode exists and its progress entry is resumable; a missing
        // entry counts as not resumable.
        val isResume = resumeEpisode?.let { ep ->
            seriesProgress[ep.key]?.let { it.resumable } == true
        } ?: false
        playLabel = when {
            resumeEpisode == null -> "Abspielen"
            isResume -> "${resumeEpisode.episodeLabel} fortsetzen"
            else -> "${resumeEpisode.episodeLabel} abspielen"
        }
        // With no resume episode, the label falls back to "Abspielen" but the button is disabled.
        playEnabled = resumeEpisode != null
        showBookmark = isResume
    } else {
        val resumable = progress?.resumable ?: false
        playLabel = if (resumable) "Fortsetzen" else "Abspielen"
        // For non-series items, only the playable flag decides, whatever the progress.
        playEnabled = media.playable
        showBookmark = resumable
    }
    // onPlay(false) continues from the saved position; tvInitialFocus places focus here first.
    PrimaryButton(
        label = playLabel,
        icon = Icons.Rounded.PlayArrow,
        enabled = playEnabled,
        onClick = { onPlay(false) },
        modifier = Modifier.tvInitialFocus(),
    )
    // The restart button appears only when resuming is possible and calls onPlay(true).
    if (showBookmark) {
        SecondaryButton(
            label = "Von vorne",
            icon = Icons.Rounded.Replay,
            onClick = { onPlay(true) },
        )
    }

    // "Gesehen" toggle — im Header, neben Trailer.
    val playableEpisodes = episodes.orEmpty().filter { it.playable }
    val watched = when (media.kind) {
        // all() is true on an empty list, so the isNotEmpty guard keeps a series with no playable
        // episodes unwatched; with 3 playable and 2 watched, the result is false.
        Kind.Series -> playableEpisodes.isNotEmpty() && playableEpisodes.all { seriesProgress[it.key]?.watched == true }
        else -> progress?.watched == true
    }
    // Hides the toggle for a series whose episode list is null or has no playable entry.
    val showToggle = !(media.kind == Kind.Series && episodes.orEmpty().none { it.playable })
    if (showToggle) {
        // The callback receives the inverse of the current state.
        SecondaryButton(
            label = "Gesehen",
            icon = if (watched) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
            onClick = { onToggleWatched(!watched) },
        )
        }

        // Trailer-Button — YouTube.
        if (trailerId != null) {
            SecondaryButton(
                label = "Trailer",
                icon = Icons.Rounded.Movie,
                onClick = {
                    try {
                        // If no app handles the link, the catch shows a toast instead of letting
                        // the exception escape.
                        context.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.youtube.com/watch?v=$trailerId")))
                    } catch (_: ActivityNotFoundException) {
                        Toast.makeText(context, "Keine App für YouTube gefunden", Toast.LENGTH_SHORT).show()
                    }
                },
            )
        }
}

/*
 * Builds the information block of the detail header. In technical mode it shows video, audio,
 * subtitle and file-size lines, and the genres otherwise. Probed stream data drives the audio and
 * subtitle choices, and the library's Tech text is used when no probe exists. Selection callbacks
 * report the chosen audio index or subtitle upward, and the caller passes the current selection
 * back in.
 */

// Content column of HeaderInfo: technical details when showTech is set, otherwise the genres.
@Composable
private fun HeaderInfoContent(
    showTech: Boolean,
    tech: Tech?,
    probe: Probe?,
    onSubtitle: (ProbeSub?) -> Unit,
    selectedSubtitle: ProbeSub?,
    media: Media,
    selectedAudio: Int?,
    onAudio: (Int) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (showTech) {
            // Prefer the library's video text, fall back to the probed stream
            val video = tech?.video?.takeIf { it.isNotBlank() }
                ?: probe?.video?.let { "${it.height}p \u00b7 ${it.codec.uppercase(Locale.ROOT)}" }
            video?.let { InfoLine("Video", it) }

            if (probe != null && probe.audio.isNotEmpty()) {
                // A null selectedAudio, or an index no probed track has, falls back to the first
                // track, so a label is always shown.
                val current = probe.audio.firstOrNull { it.index == selectedAudio } ?: probe.audio.first()
                // The last argument is true only when there are at least two audio tracks.
                ChoiceLine(
                    "Ton", current.label(),
                    probe.audio.map { track -> track.label() to { onAudio(track.index) } },
                    probe.audio.size > 1,
                )
            } else {
                tech?.audio?.takeIf { it.isNotBlank() }?.let { InfoLine("Ton", it) }
            }

            if (probe != null) {
                // Only text subtitles can be chosen
                val subTracks = probe.subtitles.filter { it.text }
                // "Aus" maps to null and always comes first, so subtitles can be switched off.
                // With no text tracks it is the only option and the flag is false.
                val options = listOf("Aus" to { onSubtitle(null) }) +
                        subTracks.map { sub -> sub.label() to { onSubtitle(sub) } }
                ChoiceLine(
                    "Untertitel", selectedSubtitle?.label() ?: "Aus",
                    options,
                    subTracks.isNotEmpty(),
                )
            } else {
                tech?.subtitles?.takeIf { it.isNotBlank() }?.let { InfoLine("Untertitel", it) }
            }

            // A null or zero size shows no line.
            tech?.sizeBytes?.takeIf { it > 0 }?.let {
                // Decimal gigabytes in the German format, so 1_500_000_000 bytes shows as "1,5
                // GB".
                InfoLine("Datei", "%.1f GB".format(Locale.GERMAN, it / 1_000_000_000.0))
            }
        } else if (media.genres.isNotEmpty()) {
            InfoLine("Genres", media.genres.joinToString(", "))
        }
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    Row {
        Text(
            label, Modifier.width(100.dp),
            color = HK.muted, style = MaterialTheme.typography.bodyMedium,
        )
        // With fill = false the value takes only the width it needs, up to the space left beside
        // the 100 dp label.
        Text(value, Modifier.weight(1f, fill = false), style = MaterialTheme.typography.bodyMedium)
    }
}

/*
 * Draws one settings-style line: a fixed-width label beside a value that, when enabled, becomes a
 * tappable chip opening a dropdown of named options. Each option runs its own callback and then
 * closes the menu. The open flag is the only state, and it lives inside the composable.
 */

/** A labelled value that, when enabled, opens a dropdown of options; the current value is checked. */
@Composable
private fun ChoiceLine(label: String, value: String, options: List<Pair<String, () -> Unit>>, enabled: Boolean) {
    // Remembered so it survives recomposition; the chip click sets it, and dismissing or picking
    // an option clears it.
    var open by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed 100.dp width makes values on stacked lines start at the same x position.
        Text(label, color = HK.muted, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.width(100.dp))
        // The Box anchors the DropdownMenu to the value chip rather than to the whole row.
        Box {
            // When disabled, the clip, transparent background, disabled click and zero start
            // padding leave the value looking like plain text. Clip comes before background so the
            // fill takes the rounded shape.
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.focusRing(RoundedCornerShape(6.dp), 1.03f)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (enabled) HK.surface2.copy(alpha = 0.8f) else Color.Transparent)
                    .clickable(enabled = enabled) { open = true }
                    .padding(start = if (enabled) 10.dp else 0.dp, top = 4.dp, end = 4.dp, bottom = 4.dp)
            ) {
                // One line with an ellipsis keeps a long value from wrapping the row.
                Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (enabled) Icon(Icons.Rounded.ArrowDropDown, null)
            }
            // A tap outside the menu or a back press only closes it; no option callback runs.
            DropdownMenu(open, { open = false }, containerColor = HK.surface2) {
                // The check appears only where an option's name equals the shown value exactly, so
                // a value matching no name checks nothing.
                options.forEach { (name, pickOption) ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = { pickOption(); open = false },
                        trailingIcon = { if (name == value) Icon(Icons.Rounded.Check, null, tint = HK.accent) },
                    )
                }
            }
        }
    }
}

/*
 * Formats metadata for a title's detail view and picks related content from the library. Small
 * helpers turn season numbers, source status strings and ISO dates into German labels, and a
 * composable draws section headings. similarTitles ranks library titles by shared genres, and
 * nextEpisode uses stored progress to choose where to resume a series.
 */

/**
 * Season 0 holds specials, the same convention nextEpisode relies on when it skips season 0.
 */
private fun seasonName(n: Int) = if (n == 0) "Specials" else "Staffel $n"

@Composable
private fun SectionTitle(title: String, hPad: Dp) {
    Text(
        title,
        modifier = Modifier.padding(start = hPad, top = 28.dp, bottom = 12.dp),
        style = MaterialTheme.typography.titleLarge,
    )
}

/** Übersetzt den Serienstatus der Quelle in ein deutsches Label; unbekannte Werte ergeben null. */
private fun statusLabel(status: String?): String? = when (status?.lowercase(Locale.ROOT)) {
    "continuing", "running" -> "Läuft noch"
    "ended" -> "Beendet"
    "upcoming", "in development" -> "Demnächst"
    else -> null
}

/** Jahr aus einem ISO-Datum, nur wenn die ersten vier Zeichen Ziffern sind. */
private fun yearOf(iso: String): String? {
    val year = iso.take(4)
    // For example, "1999-05-01" gives "1999", while "99" or "n.d." gives null.
    return if (year.length == 4 && year.all { it.isDigit() }) year else null
}

/** Wandelt "JJJJ-MM-TT" in "TT.MM.JJJJ" um, sonst null. */
private fun germanDate(iso: String): String? {
    // Only the first ten characters count, so a time part is dropped: "2021-03-05T20:00" becomes
    // "05.03.2021". Part lengths are not checked, so "2021-3-5" yields "5.3.2021".
    val parts = iso.take(10).split('-')
    if (parts.size != 3) return null
    if (!parts.all { part -> part.isNotEmpty() && part.all { it.isDigit() } }) return null
    return "${parts[2]}.${parts[1]}.${parts[0]}"
}

/**
 * Bis zu 15 Titel gleicher Art mit den meisten gemeinsamen Genres.
 * Bei Episoden wird die zugehörige Serie ausgeschlossen, sonst der Titel selbst.
 */
internal suspend fun similarTitles(lib: Library, item: Media): List<Media> = coroutineScope {
    // Loading the pool starts before the genre check below. Episodes and series are compared
    // against series, and only movies against movies.
    val pool = async<List<Media>>(
        block = if (item.kind == Kind.Movie) {
            { lib.movies() }
        } else {
            { lib.series() }
        }
    )
    val genres = item.genres.toSet()
    if (genres.isEmpty()) return@coroutineScope emptyList()
    // An episode must not recommend its own series, so the excluded key is built from seriesId
    // rather than the episode's own key.
    val ownKey = if (item.kind == Kind.Episode) Media.keyOf(Kind.Series, item.seriesId) else item.key
    // Ties in shared-genre count go to the higher rating. With genres {Drama, Crime}, a title
    // sharing both beats one sharing only Drama, whatever their ratings.
    pool.await()
        .filter { it.key != ownKey }
        .map { it to it.genres.count { genre -> genre in genres } }
        .filter { it.second > 0 }
        .sortedWith(
            compareByDescending<Pair<Media, Int>> { it.second }
                .thenByDescending { it.first.rating }
        )
        .take(15)
        .map { it.first }
}

/**
 * Nächste Episode zum Weiterschauen: die zuletzt angefangene, falls noch nicht gesehen,
 * sonst die erste ungesehene danach, sonst die erste ungesehene überhaupt (Specials ausgenommen).
 */
private fun nextEpisode(eps: List<Media>, progress: Map<String, Progress>): Media? {
    val playable = eps.filter { it.playable }
    // The entry with the newest progress update is taken as the episode last touched.
    val last = eps
        .mapNotNull { ep -> progress[ep.key]?.let { ep to it } }
        .maxByOrNull { it.second.updated }
    if (last != null) {
        val (ep, p) = last
        if (!p.watched && ep.playable) return ep
        // The search continues after that episode in list order, so the order of eps decides what
        // "next" means.
        eps.drop(eps.indexOf(ep) + 1)
            .firstOrNull { it.playable && it.season > 0 && progress[it.key]?.watched != true }
            ?.let { return it }
    }
    // Fallback is the first playable unwatched non-special, else any playable episode even if
    // watched or a special. The result is null when nothing is playable.
    return playable.firstOrNull { it.season > 0 && progress[it.key]?.watched != true }
        ?: playable.firstOrNull()
}

/*
 * Renders two pieces of a TV-series detail screen: a season selector and a single episode row.
 * SeasonPicker shows the current season as a chip that opens a dropdown only when there is more
 * than one season. Choosing an entry reports the season number through onSelect and closes the
 * menu, and the caller must pass the new value back as `selected`. EpisodeRow places a 16:9
 * thumbnail with a bottom strip beside the title, runtime and plot, and calls onPlay when the row
 * is clicked. Both take hPad so they line up with the screen's other content.
 */

/**
 * Holds no selection state of its own: the label changes only when the caller recomposes with a
 * new `selected`. With a single season the chip is not clickable and has no arrow. With an empty
 * list the chip still shows the selected label and the menu has no items.
 */
@Composable
private fun SeasonPicker(
    seasons: List<Int>,
    selected: Int,
    hPad: Dp,
    onSelect: (Int) -> Unit,
) {
    // The menu-open flag survives recomposition through remember. The chip click sets it, and both
    // dismissal and selection clear it.
    var open by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .padding(start = hPad, top = 28.dp, bottom = 8.dp),
    ) {
        // Modifier order matters here. Clip comes before background so the fill is rounded, and
        // padding comes last so the spacing falls inside the clickable, filled area.
        Row(
            modifier = Modifier
                .focusRing(scale = 1.03f)
                .clip(RoundedCornerShape(6.dp))
                .background(HK.surface2)
                .clickable(enabled = seasons.size > 1) { open = true }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(seasonName(selected), style = MaterialTheme.typography.titleMedium)
            if (seasons.size > 1) {
                Icon(Icons.Rounded.KeyboardArrowDown, null)
            }
        }
        // The menu is anchored to the enclosing Box, so it opens at the chip's padded position.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            containerColor = HK.surface2,
        ) {
            // Every season is listed in the given order, including the one already selected, and
            // picking that one still calls onSelect.
            seasons.forEach { s ->
                DropdownMenuItem(
                    text = { Text(seasonName(s)) },
                    onClick = { onSelect(s); open = false },
                )
            }
        }
    }
}

/*
 * Draws one tappable episode entry: a 16:9 thumbnail on the left, with a resume bar and a watched
 * badge laid over it, and a text column on the right. The Media fields fill the thumbnail and
 * text, and the optional Progress decides the overlays and the status part of the meta line.
 */

@Composable private fun EpisodeRow(media: Media, progress: Progress?, hPad: Dp, wide: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = hPad - 8.dp, vertical = 4.dp)
            .focusRing(RoundedCornerShape(10.dp), 1.01f).clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .alpha(if (media.playable) 1f else 0.5f).padding(8.dp),
    ) {
        // The height comes from the 16:9 ratio: 220dp wide gives about 124dp, and 140dp gives
        // about 79dp.
        Box(
            modifier = Modifier.width(if (wide) 220.dp else 140.dp).aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(6.dp)).background(HK.surface),
        ) {
            (media.still ?: media.backdrop)?.let {
                AsyncImage(it, media.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            if (progress != null && progress.resumable) {
                ThinProgress(progress.fraction, Modifier.align(Alignment.BottomCenter).fillMaxWidth(), 4.dp)
            }
            // This check is separate from the resume bar, so both overlays appear if progress is
            // resumable and watched at once.
            if (progress != null && progress.watched) {
                Icon(Icons.Rounded.CheckCircle, "Gesehen",
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)
                        .size(20.dp).background(HK.bg, CircleShape),
                    tint = HK.good)
            }
        }
        Column(modifier = Modifier.padding(start = 14.dp).weight(1f)) {
            Text("${media.episode}. ${media.title}", style = MaterialTheme.typography.titleMedium,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Runtime appears only when positive, and the date only when germanDate returns
            // non-null. An unplayable item replaces any progress status, and a resumable one wins
            // over watched.
            val meta = buildList {
                if (media.runtimeMin > 0) add(runtimeLabel(media.runtimeMin))
                germanDate(media.date)?.let(::add)
                if (!media.playable) add("Noch nicht heruntergeladen") else when {
                    progress != null && progress.resumable -> add("noch ${progress.remainingMin} Min")
                    progress != null && progress.watched -> add("Gesehen")
                }
            }
            // An empty list leaves out the whole meta line.
            if (meta.isNotEmpty()) Text(meta.joinToString(" · "), style = MaterialTheme.typography.bodySmall,
                color = HK.muted)
            // A blank overview also skips its spacer.
            if (media.overview.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(media.overview, style = MaterialTheme.typography.bodySmall,
                    color = HK.text.copy(alpha = 0.8f),
                    maxLines = if (wide) 2 else 3, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/*
 * Fills the detail screen's observable states for one item id. Each independent load is launched
 * as a child coroutine of the caller's scope, so each state updates when its own load finishes.
 */

/**
 * Loads the detail screen's data. The item is looked up first. Its metadata, episodes (series
 * only), stream probe and similar titles then load in parallel, each filling its own state. A
 * failed metadata, probe or similar-titles load leaves that part empty. Returns the job that
 * loads the similar titles.
 */
context(scope: CoroutineScope)
private suspend fun loadDetail(
    library: Library,
    id: String,
    app: AppContainer,
    item: MutableState<Media?>,
    meta: MutableState<Meta?>,
    episodes: MutableState<List<Media>?>,
    probe: MutableState<Probe?>,
    similar: MutableState<List<Media>>,
): Job {
    // The last expression in the with block is the final launch, so the similar-titles job becomes
    // the return value; reordering the launches would change which job callers receive.
    return with(scope) {
    // Playback progress is refreshed alongside the item lookup
    launch { app.refreshProgress() }
    // This runs before the dependent launches because the found item's kind, id and playable flag
    // decide which loads start.
    val local = library.byKey(id)
    item.value = local
    // runCatching turns any thrown error into null, which leaves meta empty.
    launch { meta.value = runCatching { library.meta(local.kind, local.id) }.getOrNull() }
    if (local.kind == Kind.Series) launch {
        episodes.value = library.episodes(local.id, true)
    }
    // Series are not probed; other items only when playable
    if (local.kind != Kind.Series && local.playable) launch {
        probe.value = runCatching { library.probe(local.kind, local.id) }.getOrNull()
    }
    // A failure gives an empty list, since this state's type is non-null.
    launch { similar.value = runCatching { similarTitles(library, local) }.getOrElse { emptyList() } }
    }
}

/*
 * Loads the series media list from a Library through its series call.
 */

private suspend fun seriesPool(lib: Library): List<Media> = lib.series()

/** Bewertungen als kleine Marken: Quelle und Wert. */
@Composable
private fun ScoreRow(scores: List<Score>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        scores.forEach { sc ->
            val name = when (sc.source) {
                ScoreSource.Imdb -> "IMDb"; ScoreSource.RottenTomatoes -> "Rotten Tomatoes"; ScoreSource.Tmdb -> "TMDB"
                ScoreSource.Metacritic -> "Metacritic"; ScoreSource.TvMaze -> "TVmaze"; ScoreSource.Rating -> "Wertung"
            }
            Text("$name ${sc.text}", style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(HK.surface2).padding(horizontal = 8.dp, vertical = 4.dp))
        }
    }
}

/** Besetzung und Crew als Reihe runder Fotos mit Name und Rolle. */
@Composable
private fun CastRow(cast: List<CastMember>, hPad: Dp) {
    HkLazyRow(contentPadding = PaddingValues(horizontal = hPad), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        items(cast) { c ->
            Column(Modifier.width(96.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(72.dp).clip(CircleShape).background(HK.surface2), contentAlignment = Alignment.Center) {
                    Text(c.name.take(1), color = HK.muted, style = MaterialTheme.typography.titleLarge)
                    c.photo?.let { AsyncImage(it, c.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                }
                Text(c.name, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodySmall, maxLines = 2,
                    overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                Text(c.role, color = HK.muted, style = MaterialTheme.typography.labelSmall, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
            }
        }
    }
}

/*
 * Supplies the detail screen's fixed slot contents as top-level lambdas that are built once: a
 * back arrow and a loading placeholder for a lazy list.
 */
internal object ComposableSingletonsDetailScreen {
  /**
   * Wraps the back icon in a composable lambda so it can be passed as the IconButton's content
   * argument.
   */
  internal val backIcon: @Composable () -> Unit = {
      Icon(
          Icons.AutoMirrored.Rounded.ArrowBack,
          "Zurück",
          tint = HK.text,
          modifier = Modifier.size(24.dp),
      )

  }

  /**
   * The receiver type fits LazyListScope.item content. The placeholder spans the full width at a
   * fixed 120.dp height.
   */
  internal val detailLoadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
      LoadingBox(
          Modifier
              .fillMaxWidth()
              .height(120.dp),
      )

  }
}
