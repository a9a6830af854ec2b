/*
 * Draws the Media at a list index as a landscape card with its backdrop as the image and the
 * series title as the heading.
 */
package app.cydavia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.cydavia.data.Media

/** Series episodes: series name over episode label · title. */
private class MediaItemContent(
  private val items: List<Media>,
  private val onPlay: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, i: Int) {
    val m = items[i]
    // The subtitle joins the episode label and title with a dot, and progress is always null.
    LandscapeCard(
      image = m.backdrop,
      title = m.seriesTitle,
      subtitle = "${m.episodeLabel} · ${m.title}",
      progress = null,
      onClick = { onPlay(m.key) },
    )
  }
}
