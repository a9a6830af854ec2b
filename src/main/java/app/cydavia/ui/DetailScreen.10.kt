/*
 * Renders two pieces of a TV-series detail screen: a season selector and a single episode row.
 * SeasonPicker shows the current season as a chip that opens a dropdown only when there is more
 * than one season. Choosing an entry reports the season number through onSelect and closes the
 * menu, and the caller must pass the new value back as `selected`. EpisodeRow places a 16:9
 * thumbnail with a bottom strip beside the title, runtime and plot, and calls onPlay when the row
 * is clicked. Both take hPad so they line up with the screen's other content.
 */
package app.cydavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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

/**
 * The whole row is the click target, not just the thumbnail, and a click calls onPlay.
 */
@Composable
private fun EpisodeRow(
    ep: TvEpisode,
    hPad: Dp,
    cardW: Dp,
    getImage: suspend (String) -> ByteArray?,
    onPlay: () -> Unit,
    requestFocus: Boolean,
) {
    val firstFocus = remember { FocusRequester() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tvCardClick(onPlay)
            .focusProperties { up = firstFocus }
            .padding(horizontal = hPad, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(cardW)
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(6.dp))
                .background(HK.surface2),
        ) {
            // Uses the episode's still id when present and otherwise falls back to the episode id.
            PosterImage(
                itemId = ep.still ?: ep.id,
                modifier = Modifier.fillMaxSize(),
                getImage = getImage,
            )
            // A 3dp strip along the thumbnail's bottom edge. The inner Box fills 55% of the
            // strip's width.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(Color(0xAA000000))
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.55f)
                        .fillMaxHeight()
                        .background(HK.accent)
                )
            }
        }
        // weight(1f) gives the text column all the width left after the fixed cardW thumbnail and
        // the 16dp gap, so a long title ellipsizes instead of widening the row.
        Column(modifier = Modifier.weight(1f)) {
            // Number 3 with name "Pilot" renders as "3. Pilot".
            Text(
                "${ep.number}. ${ep.name}",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The runtime line is left out whenever fmtDur returns null.
            fmtDur(ep.runtime)?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, color = HK.accent)
            }
            // Missing or blank plots are skipped so they take no vertical space. Other plots are
            // capped at two lines.
            ep.plot?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = HK.textMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
