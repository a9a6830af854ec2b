/*
 * Plays an audiobook either locally through a lazily built ExoPlayer or by forwarding commands to
 * a speaker, and publishes everything the UI needs in one BookState flow. Locally, play() builds
 * one progressive source per track and maps a book-wide position in seconds onto a track index
 * plus an offset; seekTo, skip and chapter reuse that mapping. While state holds a speakerId, each
 * control call goes through rcmd to Speakers, and the position is extrapolated from the last known
 * position and its timestamp, corrected by a status poll every two seconds. Progress goes to
 * onReport on pause, every 20 seconds while playing, before a book switch, handoff or stop, and
 * with a finished flag when playback ends.
 */
package app.cydavia.audio

import android.content.ComponentName
import android.content.Context

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import app.cydavia.data.Book
import app.cydavia.data.BooksApi
import app.cydavia.data.Net
import app.cydavia.data.ServerConfig
import app.cydavia.data.Speaker
import app.cydavia.data.SpeakerSession
import app.cydavia.data.Speakers

import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.Request

/**
 * Hörbuch-Wiedergabe — lokal über ExoPlayer oder auf einem Lautsprecher.
 * Beim Übergeben an einen Lautsprecher startet dieser genau dort, wo der Hörer gerade ist.
 */
class BookPlayer(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onReport: (ServerConfig, Book, Double, Boolean?) -> Unit,
) {

    /**
     * Shared by all media sources; play() sets its default request headers to the server's auth
     * before any source is created, so every audio request carries them.
     */
    private val http = OkHttpDataSource.Factory(Net.client)

    /**
     * Built on first access, which includes reads from position(), report() and setSpeed(); it
     * takes audio focus, pauses when output becomes noisy and skips in 30 s steps.
     */
    val player: ExoPlayer by lazy {
        ExoPlayer.Builder(context)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), true
            )
            .setHandleAudioBecomingNoisy(true)
            .setSeekBackIncrementMs(30_000)
            .setSeekForwardIncrementMs(30_000)
            .build()
            .apply {
                // Keeps state in sync with the player; whenever playback stops, report() saves the
                // progress.
                addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        update()
                        if (!isPlaying) report()
                    }
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        update()
                        // At the end of the whole playlist this reports position 0.0 with the
                        // finished flag true, but only while both a book and a config are set.
                        if (playbackState == Player.STATE_ENDED) _state.value.book?.let { cfg?.let { c -> onReport(c, it, 0.0, true) } }
                    }
                    override fun onPlayerError(error: PlaybackException) {
                        // Book and position stay; only playing and buffering are cleared, and the
                        // message carries the error code name.
                        _state.value = _state.value.copy(error = "Wiedergabe fehlgeschlagen (${error.errorCodeName})", playing = false, buffering = false)
                    }
                })
            }
    }

    /**
     * Single state for the UI; remote and book below read from it, so routing always follows the
     * current speakerId.
     */
    private val _state = MutableStateFlow(BookState())
    val state: StateFlow<BookState> = _state

    /**
     * ticker runs the local half-second refresh; lastReport holds the wall-clock ms of the last
     * report for the 20 s throttle.
     */
    private var ticker: Job? = null
    private var lastReport = 0L
    private var sleepJob: Job? = null
    /**
     * Kept so stop() can release the connection; cfg stays null until the first play(), and until
     * then toSpeaker, rcmd and report do nothing.
     */
    private var controller: ListenableFuture<MediaController>? = null
    private var cfg: ServerConfig? = null

    /** Läuft ein Befehl an den Lautsprecher, dessen Antwort noch fehlt? */
    private var remoteBusy = false

    // ----- Lautsprecher als Weiche -------------------------------------

    private val remote: String? get() = _state.value.speakerId
    private val book: Book? get() = _state.value.book

    /** Zwischen zwei Antworten haben wir nur noch, wo wir waren, und wie lange das her ist. */
    private var remotePos = 0.0
    /**
     * remoteAt is the wall-clock ms at which remotePos was valid; remoteJob is the status poll
     * loop.
     */
    private var remoteAt = 0L
    private var remoteJob: Job? = null

    /** Position im Buch, in Sekunden — bei Lautsprechern geraten, sonst gemessen. */
    private fun position(): Double {
        // Without a book the position is 0.0.
        val b = book ?: return 0.0
        // Speaker mode extrapolates: remotePos 100.0 set 3000 ms ago while playing and not
        // buffering gives 103.0, capped at the book duration; when paused or buffering it stays at
        // remotePos.
        remote?.let { return (remotePos + if (_state.value.playing && !_state.value.buffering) (System.currentTimeMillis() - remoteAt) / 1000.0 else 0.0).coerceAtMost(b.duration) }
        // With no media items loaded, the position last stored in state is the best value
        // available.
        if (player.mediaItemCount == 0) return _state.value.position
        // Track start plus player offset: a track starting at 1800 s with 12 500 ms played gives
        // 1812.5; an index outside the track list gives 0.0.
        return b.tracks.getOrNull(player.currentMediaItemIndex)?.let { it.start + player.currentPosition / 1000.0 } ?: 0.0
    }

    private fun update() {
        if (book == null) return
        // In speaker mode only the position advances; playing, buffering and speed stay as the
        // last command or status set them.
        if (remote != null) {
            // Der Ton läuft nicht hier, also können wir nur weiterzählen.
            _state.value = _state.value.copy(position = position())
            return
        }
        _state.value = _state.value.copy(
            playing = player.isPlaying,
            buffering = player.playbackState == Player.STATE_BUFFERING,
            position = position(),
            speed = player.playbackParameters.speed,
        )
    }

    /** Das Buch [b] ab [startSec] Sekunden mit Tempo [speed] auf dem Gerät starten. */
    fun play(config: ServerConfig, b: Book, startSec: Double, speed: Float) {
        // The state is replaced wholesale, so the error shows against the new book and the player
        // is not touched.
        if (b.tracks.isEmpty()) {
            _state.value = BookState(book = b, error = "Dieses Hörbuch hat keine abspielbaren Dateien.")
            return
        }
        report()  // Stand des bisherigen Buchs nicht verlieren
        cfg = config
        http.setDefaultRequestProperties(config.auth)
        val api = BooksApi(config)
        // A fresh BookState clears speaker, sleep timer, volume and any error from the previous
        // book.
        _state.value = BookState(book = b, buffering = true, position = startSec, speed = speed)
        // The cover is fetched first, for up to four seconds, before the sources are handed to the
        // player.
        scope.launch {
            // Coverbild für die Karte auf dem Sperrbildschirm
            val cover = coverBytes(config, api.cover(b.cover, 600))
            val meta = MediaMetadata.Builder()
                .setTitle(b.title).setArtist(b.author).setAlbumTitle(b.series.ifBlank { b.title })
                .setIsPlayable(true).setMediaType(MediaMetadata.MEDIA_TYPE_AUDIO_BOOK)
                .apply { if (cover != null) setArtworkData(cover, MediaMetadata.PICTURE_TYPE_FRONT_COVER) }
                .build()
            // Media ids have the form bookId/index, and every track carries the same metadata.
            val sources = b.tracks.mapIndexed { i, t ->
                ProgressiveMediaSource.Factory(http).createMediaSource(
                    MediaItem.Builder()
                        .setUri(api.audioUrl(b.id, t.ino))
                        .setMediaId("${b.id}/$i")
                        .setMediaMetadata(meta)
                        .build(),
                )
            }
            // Starts are clamped to at least five seconds before the end: with duration 3600 a
            // start of 3598 becomes 3595; books shorter than five seconds start at 0.
            val s = startSec.coerceIn(0.0, (b.duration - 5).coerceAtLeast(0.0))
            // Takes the last track starting at or before s: with track starts 0, 1800 and 3000 and
            // s = 2000, idx is 1 and the offset is 200 000 ms; coerceAtLeast keeps idx at 0 when
            // no start matches.
            val idx = b.tracks.indexOfLast { it.start <= s }.coerceAtLeast(0)
            player.setMediaSources(sources, idx, ((s - b.tracks[idx].start) * 1000).toLong())
            player.playbackParameters = PlaybackParameters(speed)
            player.prepare()
            player.play()
            // The session connects only once, while the ticker is restarted with every play().
            connectSession()
            startTicker()
        }
    }

    fun toggle() {
        // Sends the opposite of the shown state and freezes remotePos at the current extrapolated
        // position, so the count stops or resumes from there.
        remote?.let { id -> rcmd(id, if (_state.value.playing) "pause" else "play", pos = position(), playing = !_state.value.playing); return }  // sofort anzeigen; die Antwort korrigiert nur
        if (player.isPlaying) player.pause() else {
            // A finished book restarts from the beginning, and an idle player is prepared again
            // before play.
            if (player.playbackState == Player.STATE_ENDED) seekTo(0.0)
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
            player.play()
        }
    }

    fun pause() {
        remote?.let { rcmd(it, "pause", pos = position(), playing = false); return }
        // The book check keeps a bare pause from touching the player.
        if (book != null) player.pause()
    }

    fun seekTo(sec: Double) {
        val b = book ?: return
        // Targets are clamped to [0, duration − 1]; in speaker mode the target is both the new
        // displayed baseline and the seconds sent, with playing passed through unchanged.
        val s = sec.coerceIn(0.0, (b.duration - 1).coerceAtLeast(0.0))
        remote?.let { rcmd(it, "seek", pos = s, playing = _state.value.playing, send = s); return }
        val idx = b.tracks.indexOfLast { it.start <= s }.coerceAtLeast(0)
        // Same track and offset mapping as play(); the state position is set at once instead of
        // waiting for the ticker.
        player.seekTo(idx, ((s - b.tracks[idx].start) * 1000).toLong())
        _state.value = _state.value.copy(position = s)
    }

    fun skip(seconds: Double) = seekTo(position() + seconds)

    /** +1/-1 springt ein Kapitel. */
    fun chapter(delta: Int) {
        val b = book ?: return
        val ch = b.chapters
        if (ch.isEmpty()) return
        // A copy with a fresh position, so chapterIndex refers to where playback is now.
        val pos = _state.value.copy(position = position())
        val cur = pos.chapterIndex
        // With delta −1: 10 s into chapter 3 jumps to its start, while 2 s in jumps to chapter 2;
        // forward moves past the last chapter seek to the last chapter's start.
        val tgt = when {
            // mehr als 4 s im Kapitel → an dessen Anfang; sonst echt eins zurück
            delta < 0 && pos.position - ch[cur].start > 4 -> cur
            else -> (cur + delta).coerceIn(0, ch.lastIndex)
        }
        seekTo(ch[tgt].start)
    }

    fun setSpeed(speed: Float) {
        // Lautsprecher kennt kein Tempo — dass stillschweigend nichts passiert, wäre schlimmer als ein Hinweis.
        if (remote != null && speed != 1f) {
            _state.value = _state.value.copy(error = "Lautsprecher spielen nur in normalem Tempo.")
            return
        }
        // In speaker mode a speed of 1 still reaches this line and sets the local player to normal
        // speed.
        player.playbackParameters = PlaybackParameters(speed)
        _state.value = _state.value.copy(speed = speed)
    }

    /** Minuten, 0 = aus, negativ = Kapitelende. */
    fun sleep(minutes: Int) {
        // sleepAt encodes the mode: an epoch-ms deadline, −1 for chapter end, or 0 for off.
        sleepJob?.cancel()
        _state.value = _state.value.copy(sleepAt = when {
            minutes > 0 -> System.currentTimeMillis() + minutes * 60_000L
            minutes < 0 -> -1L
            else -> 0L
        })
        if (minutes == 0) return
        // The chapter end is captured once at call time, so later seeks into other chapters do not
        // move it.
        val chapterEnd = if (minutes < 0) _state.value.chapter?.end ?: 0.0 else 0.0
        sleepJob = scope.launch {
            while (isActive) {
                delay(1000)
                // Checked once per second; chapter mode fires half a second before the end, and
                // pause() routes to the speaker as well.
                val due = if (minutes > 0) System.currentTimeMillis() >= _state.value.sleepAt
                          else position() >= chapterEnd - 0.5
                if (due) { pause(); _state.value = _state.value.copy(sleepAt = 0L); return@launch }
            }
        }
    }

    /**
     * Die Wiedergabe an den Lautsprecher [sp] übergeben, genau ab der aktuellen Position.
     * Das Gerät selbst verstummt dabei.
     */
    fun toSpeaker(sp: Speaker) {
        val bk = book ?: return
        val cfg = cfg ?: return
        // The position is taken before pausing, so the handoff starts exactly where the listener
        // was.
        val pos = position()
        // Erst selbst stumm — nicht irgendwann zwischen "play" und unserem Schweigen
        player.pause()
        report()
        // Der Lautsprecher spielt nur in normalem Tempo
        if (_state.value.speed != 1f) player.playbackParameters = PlaybackParameters(1f)
        // remoteBusy holds off the poll until the play reply has arrived.
        remotePos = pos; remoteAt = System.currentTimeMillis(); remoteBusy = true
        // Shown as playing and buffering right away; the reply from the speaker corrects this.
        _state.value = _state.value.copy(playing = true, buffering = true, position = pos,
            speed = 1f, speakerId = sp.id, speakerName = sp.name, error = null)
        scope.launch {
            // On failure, speaker mode ends with the last extrapolated position kept and the error
            // shown.
            runCatching { Speakers(cfg).play(sp.id, bk.id, pos) }
                .onSuccess { zurück -> remoteBusy = false; applyRemote(zurück) }
                .onFailure {
                    remoteBusy = false; endRemote()
                    _state.value = _state.value.copy(error = it.message ?: "Lautsprecher antwortet nicht")
                }
        }
        // Polling starts at once, without waiting for the play reply.
        startRemotePoll()
    }

    /** Zurück aufs Gerät — genau da, wo der Lautsprecher gerade ankam. */
    fun toDevice() {
        val id = remote ?: return
        val cfg = cfg ?: return
        val bk = book ?: return
        // This is the extrapolated speaker position.
        val pos = position()
        // Fire and forget; a failed stop is ignored.
        scope.launch { runCatching { Speakers(cfg).cmd(id, "stop") } }  // der Lautsprecher hört auf
        // Speaker mode is cleared first, which also moves the local player to the speaker's position.
        endRemote()
        // A player without items gets a full play() at speed 1; otherwise it prepares if idle and
        // resumes.
        if (player.mediaItemCount == 0) play(cfg, bk, pos, 1f)          // neu auf dem Gerät — play() legt selbst los
        else { if (player.playbackState == Player.STATE_IDLE) player.prepare(); player.play() }
    }

    /** Lautstärke des Lautsprechers; ohne Lautsprecher ohne Wirkung. */
    fun setVolume(v: Int) {
        val id = remote ?: return
        _state.value = _state.value.copy(volume = v)   // sofort anzeigen, nicht erst nach der Antwort
        rcmd(id, "volume", volume = v)
    }

    /** Einen Befehl weiterreichen und im gleichen Zug die Antwort ins Bild nehmen. */
    private fun rcmd(id: String, action: String, pos: Double? = null, playing: Boolean? = null, send: Double? = null, volume: Int? = null) {
        // Nothing is sent before the first play() has set a config.
        val cfg = cfg ?: return
        // Bis die Antwort da ist, gilt der Augenblick des Befehls — nicht der davor
        if (pos != null) { remotePos = pos; remoteAt = System.currentTimeMillis() }
        // The new playing flag is shown at once, computed from the fresh baseline.
        if (playing != null) _state.value = _state.value.copy(playing = playing, position = position())
        remoteBusy = true
        scope.launch {
            // send carries the seek target in seconds, and the playing flag is passed only with
            // "seek".
            runCatching { Speakers(cfg).cmd(id, action, send, playing?.takeIf { action == "seek" }, volume) }
                .onSuccess { zurück ->
                    remoteBusy = false
                    // Nur wenn noch derselbe Lautsprecher gemeint ist — die Übergabe könnte
                    // uns während des Anrufs schon anderswohin geschickt haben
                    if (remote == id) applyRemote(zurück)
                }
                .onFailure { remoteBusy = false; _state.value = _state.value.copy(error = it.message ?: "Lautsprecher antwortet nicht") }
        }
    }

    /**
     * Maps a speaker reply onto state and resets the extrapolation baseline to the reported
     * position.
     */
    private fun applyRemote(v: SpeakerSession) {
        val sp = v.speaker
        if (sp == null) { endRemote(); return }   // der Lautsprecher ist schon durch
        remotePos = v.pos; remoteAt = System.currentTimeMillis()
        // Lautstärke nur übernehmen, wenn der Lautsprecher eine meldet.
        _state.value = _state.value.copy(
            // "loading" zählt als Wiedergabe, die noch puffert
            playing = v.state == "playing" || v.state == "loading",
            buffering = v.state == "loading",
            position = v.pos, speakerId = sp.id, speakerName = sp.name,
            volume = v.volume ?: _state.value.volume,
        )
    }

    /**
     * The position is computed while speakerId is still set, so the last extrapolated value is
     * kept once routing falls back to the local player, which is moved there.
     */
    private fun endRemote() {
        val pos = position()
        remoteJob?.cancel(); remoteJob = null
        _state.value = _state.value.copy(playing = false, buffering = false, position = pos,
            speakerId = null, speakerName = null, volume = null)
        seekTo(pos)
    }

    /**
     * Jede Sekunde die Position weiterzählen, alle zwei Sekunden den Lautsprecher nach
     * seinem Stand fragen — er entscheidet über sein Ende.
     */
    private fun startRemotePoll() {
        // Only one poll loop runs at a time.
        remoteJob?.cancel()
        remoteJob = scope.launch {
            var tick = 0
            while (isActive) {
                delay(1000)
                // The loop ends on its own once speaker mode is cleared.
                val id = remote ?: return@launch
                update()   // Position einfach weiterzählen
                tick++
                if (tick % 2 != 0) continue
                if (remoteBusy) continue   // wir reden gerade selbst, das Bild wäre jetzt nur alt
                val cfg = cfg ?: return@launch
                // Failed status calls are ignored; a reply is applied only if the same speaker is
                // still active and no command started in the meantime.
                runCatching { Speakers(cfg).status(id) }
                    .onSuccess { v -> if (remote == id && !remoteBusy) applyRemote(v) }
            }
        }
    }

    /**
     * Skipped in speaker mode, without a book or config, or when nothing is loaded.
     */
    private fun report() {
        if (remote != null) return  // unterwegs redet der Lautsprecher selbst
        val b = book ?: return
        val cfg = cfg ?: return
        if (player.mediaItemCount == 0) return
        // Stamped so the ticker waits another 20 s before reporting again.
        lastReport = System.currentTimeMillis()
        onReport(cfg, b, position(), null)
    }

    /**
     * Calls stop() only when a book is loaded.
     */
    fun reset() { if (book != null) stop() }

    fun clearError() { _state.value = _state.value.copy(error = null) }

    /**
     * Speaker mode is ended first, so the report() below is not skipped by its speaker check.
     */
    fun stop() {
        // Stoppen hält auch den Lautsprecher an
        remote?.let { id ->
            cfg?.let { c -> scope.launch { runCatching { Speakers(c).cmd(id, "stop") } } }
            endRemote()
        }
        report()
        sleepJob?.cancel(); ticker?.cancel()
        player.stop(); player.clearMediaItems()
        // The controller is released and cleared, so the next play() connects again.
        controller?.let { MediaController.releaseFuture(it) }; controller = null
        _state.value = BookState()
    }

    /**
     * Refreshes state every 500 ms and reports at most every 20 s while the local player is
     * playing.
     */
    private fun startTicker() {
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                delay(500)
                update()
                if (player.isPlaying && System.currentTimeMillis() - lastReport > 20_000) report()
            }
        }
    }

    /** Einmalig mit der Media-Session von [BookService] verbinden. */
    private fun connectSession() {
        // The session is connected only once until stop() clears the controller.
        if (controller != null) return
        controller = MediaController.Builder(context, SessionToken(context, ComponentName(context, BookService::class.java))).buildAsync()
    }

    /** Coverbild laden — höchstens vier Sekunden lang, sonst gar nicht. */
    private suspend fun coverBytes(config: ServerConfig, url: String?): ByteArray? {
        // Without a cover URL there is no artwork.
        if (url == null) return null
        return withContext(Dispatchers.IO) {
            // Auth headers are added by hand; a timeout, an exception or a non-success response
            // all give null.
            withTimeoutOrNull(4_000) {
                runCatching {
                    Net.client.newCall(Request.Builder().url(url).apply { config.auth.forEach { (k, v) -> header(k, v) } }.build())
                        .execute().use { if (it.isSuccessful) it.body.bytes() else null }
                }.getOrNull()
            }
        }
    }
}
