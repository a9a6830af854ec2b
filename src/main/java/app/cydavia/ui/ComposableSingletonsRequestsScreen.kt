/*
 * Provides the requests screen's unchanging content, a hint item for the list and a white back
 * icon, as lambdas created once and reused.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsRequestsScreen {
  /**
   * The LazyItemScope receiver fits a lazy list item body. trimIndent drops the raw string's blank
   * first and last lines and the indentation they share, leaving a single line of hint text. That
   * text is drawn with 16 dp padding, the HK.muted color and bodySmall style.
   */
  val tmdbHint: @Composable LazyItemScope.() -> Unit = {
    Text("""
      Mehr Listen (Neues, Kommendes, Serien-Trends) gibt es mit einem kostenlosen TMDB-Schlüssel in der Verwaltung des Servers.
      """.trimIndent(), modifier = Modifier.padding(16.dp), color = HK.muted,
        style = MaterialTheme.typography.bodySmall)
  }

  /**
   * Same white back arrow as the player screen's, kept as its own instance here.
   */
  val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zur\u00fcck", tint = Color.White)
  }
}
