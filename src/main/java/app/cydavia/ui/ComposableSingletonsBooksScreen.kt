/*
 * Holds ready-made composable lambdas for the books screen's loading boxes, empty-state texts,
 * icons and speaker-picker labels, each built once when the object is first used. Callers that
 * pass these fields as slot content hand over the same lambda instance on every recomposition
 * instead of a new one. None of them reads state or takes parameters.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.VolumeDown
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Replay30
import androidx.compose.material.icons.rounded.Speaker
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Stateless composable lambdas shared by the books screen.
internal object ComposableSingletonsBooksScreen {
  @JvmField val loadingBox240: @Composable () -> Unit = {
    LoadingBox(Modifier.fillMaxWidth().height(240.dp))
  }

  /**
   * padding(0.dp, 24.dp) takes horizontal then vertical padding, so the message gets 24 dp above
   * and below and none at the sides.
   */
  @JvmField val emptyLibraryText: @Composable () -> Unit = {
    Text(
      "Noch keine Hörbücher in Audiobookshelf. Unter „Suchen“ kannst du welche finden oder anfragen.",
      Modifier.padding(0.dp, 24.dp), color = HK.muted,
    )
  }

  @JvmField val loadingBox80: @Composable () -> Unit = {
    LoadingBox(Modifier.fillMaxWidth().height(80.dp))
  }

  @JvmField val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zurück")
  }

  @JvmField val loadingBox200: @Composable () -> Unit = {
    LoadingBox(Modifier.fillMaxWidth().height(200.dp))
  }

  @JvmField val noBooksText: @Composable () -> Unit = {
    Text("Keine Hörbücher.", color = HK.muted)
  }

  /**
   * This has the same icon and label as backIcon but is a separate instance, so either one can
   * change without affecting the other.
   */
  @JvmField val backIconAlt: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zurück")
  }

  /**
   * Size is fixed at 30 dp and the tint at white, while the back icons keep the Icon defaults.
   */
  @JvmField val collapseIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.KeyboardArrowDown, "Schliessen", Modifier.size(30.dp), Color.White)
  }

  @JvmField val stopPlaybackIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Close, "Wiedergabe beenden", tint = Color.White)
  }

  /**
   * A null content description marks the icon as decorative, so accessibility services skip it.
   * The same holds for the other icons here that pass null.
   */
  @JvmField val volumeUpIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.VolumeUp, null, tint = Color.White)
  }

  @JvmField val quieterText: @Composable () -> Unit = {
    Text("Leiser", color = Color.White)
  }

  @JvmField val volumeDownIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.VolumeDown, null, tint = Color.White)
  }

  @JvmField val phoneIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.PhoneAndroid, null, tint = Color.White)
  }

  /**
   * Alpha 0.6 dims the status messages. searchAgainText and refreshIcon use 0.7, so the retry
   * action reads slightly stronger.
   */
  @JvmField val searchingSpeakersText: @Composable () -> Unit = {
    Text("Suche Lautsprecher …", color = Color.White.copy(alpha = 0.6f))
  }

  @JvmField val noSpeakersText: @Composable () -> Unit = {
    Text("Keine Netzwerk-Lautsprecher gefunden", color = Color.White.copy(alpha = 0.6f))
  }

  @JvmField val speakerIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Speaker, null, tint = Color.White)
  }

  @JvmField val searchAgainText: @Composable () -> Unit = {
    Text("Neu suchen", color = Color.White.copy(alpha = 0.7f))
  }

  @JvmField val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Refresh, null, tint = Color.White.copy(alpha = 0.7f))
  }

  /**
   * The content description states the 30-second rewind because this lambda draws no text beside
   * the icon.
   */
  @JvmField val replay30Icon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Replay30, "30 Sekunden zurück")
  }
}
