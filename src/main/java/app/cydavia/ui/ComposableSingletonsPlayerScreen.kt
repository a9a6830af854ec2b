/*
 * Holds the player screen's fixed, white-tinted control content as lambdas stored in object
 * properties, so each one is created once and every composition reuses the same instance.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPlayerScreen {
  /**
   * The RowScope receiver means this must be passed to a Row-based content slot, such as a
   * button's; the 6 dp spacer separates the stop icon from the "Beenden" label, and the icon has a
   * null description because the text already names the action.
   */
  val stopButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Stop, null, tint = Color.White)
    Spacer(Modifier.width(6.dp))
    Text("Beenden", color = Color.White)
  }

  /**
   * This back arrow flips in right-to-left layouts, and "Zurück" is what accessibility services
   * announce for it.
   */
  val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zur\u00fcck", tint = Color.White)
  }
}
