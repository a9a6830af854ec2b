/*
 * Restores the system bars and screen orientation when a player screen leaves composition. This
 * happens only once the shared PlayerOrientation.open counter drops to zero, meaning no other
 * player is still open.
 */
package app.cydavia.ui

import android.app.Activity
import android.content.pm.ActivityInfo

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Beim Verlassen des Players: ist kein Player mehr offen, Systemleisten wieder
 * einblenden und die vorige Bildschirmausrichtung (s. [PlayerOrientation]) herstellen.
 */
internal class OrientationDispose(
    private val insets: WindowInsetsControllerCompat?,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        PlayerOrientation.open--
        if (PlayerOrientation.open == 0) {
            insets?.show(WindowInsetsCompat.Type.systemBars())
            // Without a stored previous orientation, it falls back to unspecified.
            activity?.let { it.requestedOrientation = PlayerOrientation.previous ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
        }
    }
}
