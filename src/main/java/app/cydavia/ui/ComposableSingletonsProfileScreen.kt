/*
 * Keeps the profile screen's stateless key content as object-level lambdas, built once when the
 * object initializes and shared by every use.
 */
package app.cydavia.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsProfileScreen {
  val cancelIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Abbrechen")
  }

  /**
   * Draws the "0" key label at 24 sp in semi-bold. It reads no state, so a single shared instance
   * fits every composition.
   */
  val zeroDigit: @Composable () -> Unit = {
    Text("0", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
  }

  /**
   * This backspace icon mirrors for right-to-left text, and "Löschen" is its spoken description.
   */
  val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.Backspace, "L\u00f6schen")
  }
}
