/*
 * Reacts to ExoPlayer events for one player screen and writes the results into Compose state
 * holders that the screen shares with it. In direct play, an error or tracks the device cannot
 * decode lead to switchToHls. Once on HLS, an error triggers up to two silent reloads before an
 * error text is set. Track changes apply the chosen PlayChoice, a stop in playback saves progress,
 * and reaching the end sets the ended flag.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

import app.cydavia.AppContainer
import app.cydavia.PlayChoice
import app.cydavia.data.Library
import app.cydavia.data.Media
import app.cydavia.data.ServerConfig
import app.cydavia.data.unreachableText

/** Wiedergabe-/Track-Ereignisse: Fallback auf HLS, Anwenden der Ton-/Untertitelwahl
 *  und Sichern der Resume-Stelle. */
internal class PlayerListener(
    private val usingHlsState: MutableState<Boolean>,
    hlsRetriesState: MutableState<Int>,
    private val player: ExoPlayer,
    private val cfg: ServerConfig,
    private val lib: Library,
    private val session: String,
    private val item: MutableState<Media>,
    private val startMs: MutableState<Long>,
    private val subApplied: MutableState<Boolean>,
    private val choice: MutableState<PlayChoice?>,
    errorTextState: MutableState<String?>,
    private val audioApplied: MutableState<Boolean>,
    endedState: MutableState<Boolean>,
    private val app: AppContainer,
    private val lastSaved: MutableState<Long>,
) : Player.Listener {

    /**
     * These delegates read and write the shared MutableState objects directly, so every assignment
     * here is seen by the composable that owns them.
     */
    private var usingHls by usingHlsState
    private var hlsRetries by hlsRetriesState
    private var errorText by errorTextState
    private var ended by endedState

    /** Erstes Bild gerendert → HLS-Retry-Zähler zurücksetzen. */
    override fun onRenderedFirstFrame() {
        // This only happens in HLS mode. A rendered frame means the stream recovered, so the next
        // failure again gets two silent retries.
        if (usingHls) hlsRetries = 0
    }

    /**
     * Fehler bei Direct-Play → auf HLS umschalten. HLS-Fehler → still neu vorbereiten
     * und an derselben Stelle fortsetzen; nach 2 Anläufen erst die Fehlermeldung.
     */
    override fun onPlayerError(error: PlaybackException) {
        // Any direct-play error causes the switch, whatever its kind. The early return leaves the
        // retry counter untouched for the first HLS attempt.
        if (!usingHls) {
            switchToHls(player, lib, session, item, usingHlsState, startMs, subApplied, choice)
            return
        }
        // Counter values 0 and 1 lead to a retry. Starting from 0, the counter goes 0→1 and then
        // 1→2, so the third HLS error in a row shows the message.
        if (hlsRetries < 2) {
            hlsRetries++
            val resume = player.currentPosition
            // The position is read before stop(). seekTo, prepare and play then reload the stream
            // and resume at that point.
            player.stop()
            player.seekTo(resume)
            player.prepare()
            player.play()
        } else {
            // isNetworkError chooses between the unreachable text for cfg.base and a text with the
            // error code name. That text adds the cause's message, or nothing when there is no
            // cause.
            errorText = if (isNetworkError(error)) {
                unreachableText(cfg.base)
            } else {
                "Wiedergabe fehlgeschlagen: ${error.errorCodeName}\n${error.cause?.message.orEmpty()}"
            }
        }
    }

    /**
     * Wendet die gewählte [PlayChoice] auf die neuen Spuren an.
     */
    override fun onTracksChanged(tracks: Tracks) {
        // This runs on every track change, including the changes reported after a switch to HLS.
        applyChoice(player, choice, audioApplied, usingHlsState, subApplied, tracks)
        // Kann das Gerät keine der Video- bzw. Audiospuren abspielen → auf HLS umschalten.
        if (!usingHls && (unsupported(tracks, C.TRACK_TYPE_VIDEO) || unsupported(tracks, C.TRACK_TYPE_AUDIO))) {
            switchToHls(player, lib, session, item, usingHlsState, startMs, subApplied, choice)
        }
    }

    /**
     * This is true only when the type has at least one group and none of them is supported. Media
     * without any audio group therefore does not count as unsupported.
     */
    private fun unsupported(t: Tracks, type: Int) =
        t.groups.filter { it.type == type }.let { it.isNotEmpty() && it.none { g -> g.isSupported } }

    override fun onPlaybackStateChanged(state: Int) {
        // The ended flag later stops ReleaseDispose from saving progress for a finished item.
        if (state == Player.STATE_ENDED) ended = true
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // isPlaying also turns false while buffering and at the end, so progress is saved in those
        // cases too.
        if (!isPlaying) saveProgress(player, app, item, lastSaved)   // angehalten → Fortschritt sichern
    }
}
