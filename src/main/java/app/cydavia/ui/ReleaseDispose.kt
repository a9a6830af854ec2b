/*
 * Cleans up when the player screen leaves composition. It saves progress unless playback ended,
 * asks the server to stop the session's HLS transcode, and then releases the player.
 */
package app.cydavia.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import app.cydavia.AppContainer
import app.cydavia.data.Library
import app.cydavia.data.Media

import kotlinx.coroutines.launch

/**
 * Speichert beim Verlassen des Players den letzten Stand, sofern nicht zu Ende gespielt;
 * stoppt ggf. den HLS-Transcode und gibt den Player frei.
 */
internal class ReleaseDispose(
    private val app: AppContainer,
    private val player: ExoPlayer,
    private val ended: MutableState<Boolean>,
    private val item: MutableState<Media>,
    private val lastSaved: MutableState<Long>,
    private val usingHls: MutableState<Boolean>,
    private val lib: Library,
    private val session: String,
) : DisposableEffectResult {
    override fun dispose() {
        // saveProgress receives the player, so it is called while the player is not yet released.
        if (!ended.value) saveProgress(player, app, item, lastSaved)  // letzten Stand sichern
        // Laufenden HLS-Transcode auf dem Server beenden.
        if (usingHls.value) app.scope.launch { lib.stopTranscode(session) }
        // release() does not wait for the transcode stop. That stop runs in the app-wide scope, so
        // it outlives this screen.
        player.release()
    }
}
