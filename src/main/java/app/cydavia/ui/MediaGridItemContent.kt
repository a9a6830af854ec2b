/*
 * Renders the grid cell at an index as a column: a poster card with a watched overlay, a 4 dp gap,
 * a one-line title and an optional year line. Clicking the poster passes the media's key to
 * onOpen, not its title or its index.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.cydavia.data.Media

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
                art = media.poster,
                contentDesc = media.title,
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
