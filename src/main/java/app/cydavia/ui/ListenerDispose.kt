/*
 * Detaches the PlayerListener when the effect leaves composition, so the player stops writing
 * events into the screen's state.
 */
package app.cydavia.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Entfernt den [PlayerListener] beim Verlassen des Screens wieder vom Player.
 */
internal class ListenerDispose(private val player: ExoPlayer, private val listener: PlayerListener) : DisposableEffectResult {
    override fun dispose() { player.removeListener(listener) }
}
