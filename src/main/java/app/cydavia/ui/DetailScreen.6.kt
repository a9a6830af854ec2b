/*
 * Builds the action buttons in a detail screen header. The label and enabled state of the play
 * button depend on whether the item is a series and on its saved progress. A restart button, a
 * watched toggle and a trailer button follow. Play and watched actions go out only through the
 * onPlay and onToggleWatched callbacks, while the trailer button launches an intent itself.
 */
package app.cydavia.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.cydavia.data.Kind
import app.cydavia.data.Media
import app.cydavia.data.Progress

@Composable
private fun FlowRowScope.headerInfoActions(
    media: Media,
    resumeEpisode: Media?,
    progress: Progress?,
    seriesProgress: Map<String, Progress>,
    episodes: List<Media>?,
    context: android.content.Context,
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
                    } catch (_: android.content.ActivityNotFoundException) {
                        Toast.makeText(context, "Keine App für YouTube gefunden", Toast.LENGTH_SHORT).show()
                    }
                },
            )
        }
}
