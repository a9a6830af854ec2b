/*
 * Stores the search screen's icon slots as single shared lambdas, one each for back, the search
 * field's leading icon and clearing.
 */
package app.cydavia.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSearchScreen {
  val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zur\u00fcck")
  }

  /**
   * The null description makes this icon decorative, so screen readers skip it.
   */
  val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Search, null)
  }

  /**
   * The close glyph carries "Leeren" as its description, naming the clear action.
   */
  val clearIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Close, "Leeren")
  }
}
