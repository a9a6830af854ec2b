/*
 * Draws the tile at a list index as a landscape card showing its image, title, subtitle and
 * progress.
 */
package app.cydavia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Tile card: image + title + subtitle + progress. */
private class TileItemContent(
  private val items: List<Tile>,
  private val onPlay: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, i: Int) {
    val t = items[i]
    // Clicking the card passes the tile's key string to onPlay.
    LandscapeCard(
      image = t.image,
      title = t.title,
      subtitle = t.subtitle,
      progress = t.progress,
      onClick = { onPlay(t.key) },
    )
  }
}
