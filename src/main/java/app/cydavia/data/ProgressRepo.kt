/*
 * Keeps the signed-in profile's playback progress in two observable maps: all media under app
 * keys, and audiobooks under their book id. refresh fills both from one server read and records
 * which server and profile they belong to. The report methods first write a provisional entry,
 * then post to the server and replace that entry with the server's reply. The reply is applied
 * only if the server and profile are still the same ones recorded by refresh. clear drops both
 * maps and that record, so late replies are ignored until the next refresh.
 */
package app.cydavia.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.math.roundToLong

class ProgressRepo {
    /**
     * Keys are whatever appKey returns for each server key; entries whose key maps to null are
     * dropped on refresh.
     */
    private val _all = MutableStateFlow<Map<String, Progress>>(emptyMap())
    val all: StateFlow<Map<String, Progress>> = _all

    /** Spiegel NUR der Hörbuch-Einträge, nach Buch-id indiziert
     *  (progressKey "audiobook:<id>" → "<id>"). */
    private val _books = MutableStateFlow<Map<String, Progress>>(emptyMap())
    val books: StateFlow<Map<String, Progress>> = _books

    /** Owner-Token (server|profil), für den diese All-Map geladen wurde. */
    private var owner: String = ""

    /**
     * Compared after each post so that a reply meant for an earlier server or profile, finishing
     * after clear or after another refresh, is not written into the current maps.
     */
    private fun ownerOf(cfg: ServerConfig) = "${cfg.id}|${cfg.profileKey}"

    /** Leert alle Fortschritte und das Owner-Token. */
    fun clear() {
        _all.value = emptyMap()
        _books.value = emptyMap()
        owner = ""
    }

    /**
     * Replaces both maps entirely, so entries missing from the server's answer disappear. If the
     * request or decoding throws, the maps and owner stay as they were.
     */
    suspend fun refresh(cfg: ServerConfig) {
        if (!cfg.hasServer) return
        // watched kommt direkt aus der Server-Flag.
        val map = Net.json.decodeFromString(
            progressMap, Net.get("${cfg.base}/api/progress", cfg.auth),
        )
        // Set only once decoding has succeeded, so a failed refresh keeps the earlier owner.
        owner = ownerOf(cfg)
        _all.value = map.mapNotNull { (k, sp) ->
            val key = appKey(k) ?: return@mapNotNull null
            key to sp.toProgress(key)
        }.toMap()
        // Hörbuch-Spiegel aus derselben Antwort ableiten (keine zweite Netzwerkrunde):
        // nur "audiobook:<id>"-Einträge, nach Buch-id gekeylt.
        _books.value = map.filterKeys { it.startsWith("audiobook:") }
            .map { (k, sp) -> k.removePrefix("audiobook:") to sp.toProgress(k) }
            .toMap()
    }

    /**
     * Meldet den Stand eines Hörbuchs. Für den aktuellen Owner bekommt _books sofort
     * einen provisorischen Stand, der nach der Serverantwort durch deren Stand ersetzt wird.
     */
    suspend fun reportBook(cfg: ServerConfig, book: Book, posSec: Double, watched: Boolean? = null) {
        val body = buildJsonObject {
            put("key", book.progressKey)
            // Rounds the position to tenths of a second, e.g. 123.456 s → 1234.56 → 1235 → 123.5.
            put("pos", (posSec * 10).roundToLong() / 10.0)
            put("dur", book.duration)
            if (watched != null) put("watched", watched)
            put("title", book.title)
            // "series" trägt beim Hörbuch den Autor.
            put("series", book.author)
        }
        // The provisional entry is written only when this config matches the loaded owner, so a
        // different profile's book map is never touched before the server answers.
        val sameOwner = owner == ownerOf(cfg)
        if (sameOwner) {
            // Without an explicit flag a book counts as finished at 98 %, e.g. 3528 s of a 3600 s
            // book. The position is reset to 0 only when watched is passed as true, not when the
            // threshold is met.
            val done = watched ?: (book.duration > 0 && posSec >= book.duration * 0.98)
            _books.value = _books.value + (book.id to Progress(
                key = book.progressKey, positionMs = if (watched == true) 0L else (posSec * 1000).toLong(),
                durationMs = (book.duration * 1000).toLong(), updated = System.currentTimeMillis(),
                watched = done, title = book.title, seriesId = 0, seriesTitle = book.author,
            ))
        }
        val res = Net.post(
            "${cfg.base}/api/progress", body.toString(), cfg.auth,
        )
        val server = Net.json.decodeFromString(ServerProgress.serializer(), res).toProgress(book.progressKey)
        // Checked again after the suspending post, because clear or refresh may have run in the
        // meantime.
        if (owner == ownerOf(cfg)) _books.value = _books.value + (book.id to server)
    }

    /**
     * Meldet den Stand an den Server. _all wird sofort lokal gesetzt und für den
     * aktuellen Owner durch die Serverantwort ersetzt.
     */
    suspend fun report(
        cfg: ServerConfig, media: Media, positionMs: Long, durationMs: Long, watched: Boolean? = null,
    ) {
        // Nur Medien mit Server-Schlüssel melden.
        val key = serverKey(media.key) ?: return
        val body = buildJsonObject {
            put("key", key)
            put("pos", positionMs / 1000.0)
            put("dur", durationMs / 1000.0)
            if (watched != null) put("watched", watched)
            put("title", media.title)
            // Episoden tragen Serie und Serien-id mit.
            if (media.kind == Kind.Episode) {
                put("series", media.seriesTitle)
                put("seriesId", media.seriesId)
            }
        }
        // Unlike reportBook, this provisional write happens regardless of the owner check.
        local(media, positionMs, durationMs, watched)
        val res = Net.post(
            "${cfg.base}/api/progress", body.toString(), cfg.auth,
        )
        val server = Net.json.decodeFromString(ServerProgress.serializer(), res).toProgress(media.key)
        if (owner == ownerOf(cfg)) _all.value = _all.value + (media.key to server)
    }

    /** Setzt den Stand sofort lokal; ohne explizites watched gilt ein Medium ab 92 % als gesehen. */
    private fun local(media: Media, positionMs: Long, durationMs: Long, watched: Boolean?) {
        // At 92 %, e.g. 552 000 ms of a 600 000 ms film, the item counts as watched and its stored
        // position becomes 0.
        val done = watched ?: (durationMs > 0L && positionMs >= durationMs * 0.92)
        _all.value = _all.value + (media.key to Progress(
            key = media.key, positionMs = if (done) 0L else positionMs, durationMs = durationMs,
            updated = System.currentTimeMillis(), watched = done,
            title = media.title, seriesId = media.seriesId, seriesTitle = media.seriesTitle,
        ))
    }

    /**
     * Setzt den Gesehen-Status mehrerer Medien in einer einzigen Anfrage (pos 0),
     * spiegelt ihn sofort lokal und lädt danach den Stand neu vom Server.
     */
    suspend fun setWatchedBulk(
        cfg: ServerConfig, items: List<Media>, watched: Boolean,
    ) {
        // An empty list sends no request and does not refresh.
        if (items.isEmpty()) return
        val now = System.currentTimeMillis()
        val body = buildJsonObject {
            put("items", buildJsonObject {
                items.forEach { m ->
                    val key = serverKey(m.key) ?: return@forEach
                    put(key, buildJsonObject {
                        put("pos", 0)
                        // Duration is sent in seconds from whole minutes, e.g. 45 min → 2700.
                        put("dur", m.runtimeMin * 60)
                        put("watched", watched)
                        put("at", now)
                        put("title", m.title)
                        put("series", m.seriesTitle)
                        put("seriesId", m.seriesId)
                    })
                }
            })
        }
        items.forEach { m ->
            local(m, 0L, 60_000L * m.runtimeMin, watched)
        }
        // The reply is ignored; the following refresh replaces the provisional entries with the
        // server's state.
        Net.post("${cfg.base}/api/progress", body.toString(), cfg.auth)
        refresh(cfg)
    }

    /** Lädt alte Fortschritte gesammelt auf den Server. Liefert true. */
    suspend fun uploadLegacy(cfg: ServerConfig, legacy: Map<String, LegacyProgress>): Boolean {
        // Nothing is posted for an empty map.
        if (legacy.isEmpty()) return true
        val body = buildJsonObject {
            put("items", buildJsonObject {
                legacy.values.forEach { p ->
                    val key = serverKey(p.key) ?: return@forEach
                    put(key, buildJsonObject {
                        put("pos", p.positionMs / 1000.0)
                        put("dur", p.durationMs / 1000.0)
                        put("watched", p.watched)
                        put("at", p.updated)
                        put("title", p.title)
                        // Series fields are sent only for a positive series id.
                        if (p.seriesId > 0) { put("series", p.seriesTitle); put("seriesId", p.seriesId) }
                    })
                }
            })
        }
        Net.post("${cfg.base}/api/progress", body.toString(), cfg.auth)
        return true
    }

    /**
     * Seconds become milliseconds by truncation, e.g. 12.3456 s → 12345 ms.
     */
    private fun ServerProgress.toProgress(key: String) = Progress(
        key = key, positionMs = (pos * 1000).toLong(),
        durationMs = (dur * 1000).toLong(), updated = at,
        watched = watched, title = title,
        seriesId = seriesId, seriesTitle = series,
    )
}
