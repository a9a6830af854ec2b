/*
 * Draws one tappable episode entry: a 16:9 thumbnail on the left, with a resume bar and a watched
 * badge laid over it, and a text column on the right. The Media fields fill the thumbnail and
 * text, and the optional Progress decides the overlays and the status part of the meta line.
 */
package app.cydavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.cydavia.data.Media
import app.cydavia.data.Progress
import coil3.compose.AsyncImage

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
