/*
 * Fetches discover lists, similar titles, TVDB ids, the request log and trailer keys from one
 * server, always authenticating with cfg.auth and decoding JSON answers. Poster and backdrop paths
 * in the answers pass through img, so callers get URLs on the server. logRequest posts the reverse
 * direction, a JSON entry for the request log.
 */
package app.cydavia.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// --- Discover (gefuehrt durch /discover/*) ---

class Discover(private val cfg: ServerConfig) {
    private val base = cfg.base

    // Bildpfade relativ zum Server; fremde http-URLs laufen ueber den /image-Proxy
    fun img(url: String?): String? = when {
        url.isNullOrBlank() -> null; url.startsWith(base) -> url; url.startsWith("http") -> "$base/image?u=${enc(url)}"; else -> "$base$url"
    }

    private suspend fun page(path: String): List<DiscoverItem> =
        Net.json.decodeFromString(DiscoverPage.serializer(), Net.get("$base$path", cfg.auth)).results
            .map { it.copy(posterRemote = it.poster, poster = img(it.poster), backdrop = img(it.backdrop)) }

    suspend fun list(name: String): List<DiscoverItem> = page("/discover/$name")

    suspend fun similar(kind: ArrKind, tmdbId: Int): List<DiscoverItem> =
        page("/discover/similar/" + (if (kind == ArrKind.Movie) "movie" else "tv") + "/$tmdbId")

    suspend fun radarrRecommendations(): List<DiscoverItem> = page("/discover/radarr-empfehlungen")

    suspend fun tvdbOf(tmdbId: Int): Int? =
        Net.json.decodeFromString(TvdbAnswer.serializer(), Net.get("$base/discover/tv/$tmdbId/tvdb", cfg.auth)).tvdbId

    suspend fun requestLog(): List<RequestLogEntry> =
        Net.json.decodeFromString(ListSerializer(RequestLogEntry.serializer()), Net.get("$base/api/requests", cfg.auth))
            .map { it.copy(poster = img(it.poster)) }

    suspend fun logRequest(r: RequestItem, poster: String?) {
        val body = buildJsonObject {
            put("kind", if (r.kind == ArrKind.Movie) "movie" else "series")
            put("title", r.title)
            // Values of zero or less count as unset and are left out of the body.
            if (r.year > 0) put("year", r.year)
            if (r.tmdbId > 0) put("tmdbId", r.tmdbId)
            if (r.tvdbId > 0) put("tvdbId", r.tvdbId)
            if (!poster.isNullOrBlank()) put("poster", poster)
        }
        Net.post("$base/api/requests", body.toString(), cfg.auth)
    }

    /**
     * key takes only the first "key" field whose value is 6 to 20 letters, digits, underscores or
     * dashes.
     */
    suspend fun trailer(kind: ArrKind, tmdbId: Int, title: String, year: Int): String? {
        // YouTube-Key aus der JSON-Antwort ziehen
        fun key(body: String) =
            Regex("\"key\"\\s*:\\s*\"([A-Za-z0-9_-]{6,20})\"").find(body)?.groupValues?.get(1)

        val typ = if (kind == ArrKind.Movie) "movie" else "tv"
        // The TMDB lookup is tried first; an error or a missing key falls through to the title
        // search.
        if (tmdbId > 0) runCatching {
            key(Net.get("$base/trailer/tmdb/$typ/$tmdbId", cfg.auth))
        }.getOrNull()?.let { return it }
        val k = if (kind == ArrKind.Movie) "movie" else "series"
        // The year parameter stays empty when year is zero or less.
        return runCatching {
            key(Net.get("$base/trailer/search?kind=$k&q=${enc(title)}&year=" +
                (if (year > 0) year.toString() else ""), cfg.auth))
        }.getOrNull()
    }
}
