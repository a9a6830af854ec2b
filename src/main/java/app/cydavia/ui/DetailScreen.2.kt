/*
 * Builds the scrollable content of a media detail screen and starts playback with a chosen audio
 * track and subtitle. Items are appended in a fixed order: a back button, the header, cast and
 * crew, the episodes of the selected season for series, and similar titles. Screen state arrives
 * as MutableState holders, and small reader helpers return their current values when the list is
 * built. play writes a PlayChoice into the container's playChoices map under the media key before
 * calling onPlay, so whatever handles that key can look the choice up.
 */
package app.cydavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.cydavia.AppContainer
import app.cydavia.PlayChoice
import app.cydavia.data.CastMember
import app.cydavia.data.Kind
import app.cydavia.data.Library
import app.cydavia.data.Media
import app.cydavia.data.Meta
import app.cydavia.data.Probe
import app.cydavia.data.ProbeSub
import app.cydavia.data.ServerConfig
import app.cydavia.data.label

/**
 * Wraps the back icon in a composable lambda so it can be passed as the IconButton's content
 * argument.
 */
private fun backIconContent(): @Composable (() -> Unit) = @Composable {
      Icon(UiGlyphs.back, "Zurück", tint = HK.text, modifier = Modifier.size(24.dp))
  }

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

private fun readEpisodes(state: MutableState<List<Media>>): List<Media> =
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
  remember: Boolean,
  create: Boolean,
) {
  if (create) {
    // Finds the probed audio track whose index equals the selected index. With tracks 1 and 2 and
    // selection 2, track 2's language is stored; with no probe, no selection or no match, the
    // language is an empty string.
    val audio = readProbe(probeState)?.audio?.firstOrNull { it.index == readAudioIndex(audioState) }
    container.playChoices[key] =
      PlayChoice(
        audioIndex = readAudioIndex(audioState),
        audioLanguage = audio?.language ?: "",
        subtitleId = readSubtitle(subtitleState)?.id,
        subtitleLanguage = readSubtitle(subtitleState)?.language ?: "",
        subtitleName = readSubtitle(subtitleState)?.let { label(it) } ?: "",
        startOverride = remember,
      )
  } else {
    // When nothing is stored for the key, a default PlayChoice is used. In both cases only
    // startOverride changes, so earlier track choices are kept.
    container.playChoices[key] = (container.playChoices[key] ?: PlayChoice()).copy(startOverride = remember)
  }
  // Called only after the map entry is written, so the handler always sees the current choice for
  // key.
  onPlay(key)
}

private fun LazyListScope.detailLazyListContent(media: Media, episodes: List<Media>?, padX: Dp, back: () -> Unit, isTv: Boolean, progress: Map<String, Float>, shownMedia: Media, probeState: MutableState<Probe?>, audioState: MutableState<Int?>, container: AppContainer, onPlay: (String) -> Unit, config: ServerConfig, openMedia: (Media) -> Unit, metaState: MutableState<Meta?>, subtitleState: MutableState<ProbeSub?>, library: Library, seasons: List<Int>, season: Int, seasonState: MutableIntState, similarState: MutableState<List<Media>>, compactCards: Boolean) {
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
        content = backIconContent(),
      )
    }
  }
  // The header receives the probe, audio and subtitle holders that play reads when it stores a
  // choice.
  item { detailHeaderItem(isTv, padX, media, progress, shownMedia, episodes, probeState, audioState, container, onPlay, config, openMedia, metaState, subtitleState) }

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
    if (episodes == null) item { detailLoadingSpinnerContent() }
    else if (episodes.isNotEmpty()) {
      item { seasonEpisodesItem(seasons, season, padX, seasonState) }
      // Only episodes whose season equals the selected one are listed. Their keys must be unique,
      // since Compose rejects duplicate item keys.
      items(episodes.filter { it.season == season }, key = { e -> e.key }) { episode ->
        seasonEpisodeContent(episode, progress, padX, isTv, openMedia)
      }
    }
  }

  // The row appears only when the similar-titles holder is non-empty and is rebuilt from the same
  // holder below.
  if (readEpisodes(similarState).isNotEmpty()) {
    item {
      SectionTitle("Mehr wie dieses", padX)
      HkLazyRow(
        contentPadding = PaddingValues(horizontal = padX),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // Titles are keyed by their key, so a repeated title key would make the lazy row fail.
        items(readEpisodes(similarState), key = { s -> s.key }) { title ->
          rowItemContent(title, compactCards, openMedia)
        }
      }
    }
  }
}
