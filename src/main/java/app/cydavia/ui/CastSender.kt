/*
 * Builds a cast request from the local player's state and sends it through Cast for this target.
 * The request holds the media kind and id, the title, the position in seconds, and the audio and
 * subtitle choice.
 */
package app.cydavia.ui

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

import app.cydavia.PlayChoice
import app.cydavia.data.Cast
import app.cydavia.data.CastTarget
import app.cydavia.data.Kind
import app.cydavia.data.Media
import app.cydavia.data.ServerConfig

/**
 * Übergibt die laufende Wiedergabe samt Position und Ton-/Untertitelwahl an den
 * [CastTarget] und liefert die Antwort von [Cast.send].
 */
internal suspend fun CastTarget.sendCast(
    player: ExoPlayer,
    cfg: ServerConfig,
    m: Media,
    title: String,
    choice: PlayChoice?,
): String {
    // Sprache der aktuell gewählten Audiospur.
    val audioTrackGroup = player.currentTracks.groups
        .firstOrNull { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }
    // Uses the language of the first selected track in the selected audio group. A missing group,
    // track or language gives an empty string.
    val activeAudioLang = audioTrackGroup?.let { g ->
        (0 until g.length).firstOrNull { g.isTrackSelected(it) }?.let { g.getTrackFormat(it).language }
    }.orEmpty()
    // The position is clamped at zero and converted to seconds, so 83500 ms becomes 83.5. A blank
    // track language falls back to the choice's audioLang, and otherwise to an empty string.
    return Cast(cfg).send(
        id,
        if (m.kind == Kind.Movie) "movie" else "episode",
        if (m.kind == Kind.Movie) "movie:${m.id}" else "episode:${m.id}",
        title,
        player.currentPosition.coerceAtLeast(0L) / 1000.0,
        choice?.audio,
        activeAudioLang.ifBlank { choice?.audioLang ?: "" },
        choice?.subId,
        choice?.subLang.orEmpty(),
    )
}
