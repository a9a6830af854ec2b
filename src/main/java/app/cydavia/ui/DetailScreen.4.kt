/*
 * Supports a Compose media detail screen. A click branches on the media kind. Series launch
 * playback of a filtered list in the container's coroutine scope. Single items take a resume
 * position and duration from a progress map keyed by media key and pass them to the container. The
 * drawing helpers layer a blurred backdrop under dimming gradients, and draw artwork whose shape,
 * overlays and caption follow the same Progress record, while the season picker writes its choice
 * into int state owned by the caller.
 */
package app.cydavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.cydavia.AppContainer
import app.cydavia.data.Kind
import app.cydavia.data.Media
import app.cydavia.data.Progress
import app.cydavia.data.ServerConfig
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch

// Series play their playable episodes; other media report progress, falling back to the runtime
// when no duration is known.
private fun handleMediaClick(
    media: Media,
    list: List<Media>?,
    container: AppContainer,
    map: Map<String, Progress>,
    config: ServerConfig,
    restart: Boolean
) {
    if (media.kind == Kind.Series) {
        // A null list becomes empty, so play is still launched, just with no items.
        val playable = (list ?: emptyList()).filter { it.playable }
        // The launch returns at once and play runs later in container.scope, so the click handler
        // never waits for it.
        container.scope.launch {
            AppContainer.play(
                c = container,
                config = config,
                list = playable,
                restart = restart
            )
        }
    } else {
        val progress = map[media.key]
        // Restarting, or having no saved progress, starts at 0; otherwise playback resumes at the
        // stored position.
        val positionMs = if (!restart && progress != null) progress.positionMs else 0L
        // A zero or missing stored duration counts as unknown; for example, with no progress and
        // runtimeMin 45 this gives 45 * 60_000 = 2_700_000 ms.
        val durationMs = progress?.durationMs?.takeIf { it > 0L } ?: (media.runtimeMin * 60_000L)
        container.report(media, positionMs, durationMs, restart)
    }
}

private fun openSeriesKey(onOpen: (String) -> Unit, media: Media) {
    // Builds a Series key from the item's seriesId, so the opened key belongs to the parent series
    // rather than the item itself.
    onOpen(Media.keyOf(Kind.Series, media.seriesId))
}

@Composable
private fun LazyItemScope.SeasonPickerItem(
    list: List<Int>,
    season: Int,
    spacing: Dp,
    state: MutableIntState,
) {
    SeasonPicker(
        list = list,
        season = season,
        spacing = spacing,
        onSeasonChange = remember(state) { { value: Int -> state.intValue = value } },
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
