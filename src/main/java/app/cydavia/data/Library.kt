/*
 * Turns the media server's movie and series data into `Media` records and builds every backend URL
 * the player needs: thumbnails, covers, streams, HLS playlists, subtitles and image proxy links.
 * All requests go through `get` with the server's auth. Movie, series and episode lists pass
 * through `cached`, a shared map keyed by server, profile and list name. The single-title lookups
 * (`movie`, `seriesById`, `episode`, `byKey`) try these cached lists first and fall back to direct
 * requests.
 */
package app.cydavia.data

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Liest die Mediathek über den Backend-Layer. */
class Library(private val cfg: ServerConfig) {

    /**
     * Prefix for every request and generated URL, so all links point at the configured server.
     */
    private val baseUrl = cfg.base

    // Kurzer Listen-Cache je Server, Profil und Liste (5 Minuten).
    companion object {
        /**
         * Lives in the companion, so all `Library` instances share it; each value pairs the store
         * time in epoch milliseconds with the loaded list.
         */
        private val cache = ConcurrentHashMap<String, Pair<Long, List<Media>>>()
        private const val CACHE_TTL_MS = 5 * 60_000L
        /**
         * Clears every server's and profile's lists at once, not just the caller's.
         */
        fun invalidate() { cache.clear() }
    }

    /**
     * Builds the absolute URL, fetches the body with the server's auth, and decodes it with the
     * given serializer; malformed JSON makes the decode throw to the caller.
     */
    private suspend fun <T> get(path: String, s: KSerializer<T>): T =
        Net.json.decodeFromString(s, Net.get("$baseUrl$path", cfg.auth))

    private fun cover(service: String, id: Int, name: String) =
        "$baseUrl/$service/api/v3/mediacover/$id/$name"

    private fun hasLogo(images: List<ArrImage>) = images.any { it.coverType == "clearlogo" }

    /** Episoden-Standbild vom Backend in der Breite [width]. */
    fun episodeThumb(id: Int, width: Int = 480): String =
        "$baseUrl/thumb/episode/$id?w=$width"

    /** Film-Standbild vom Backend in der Breite [width]. */
    fun movieThumb(id: Int, width: Int = 480): String =
        "$baseUrl/thumb/movie/$id?w=$width"

    // ---- Mapping: *arr → Media ----

    private fun RadarrMovie.toMedia() = Media(
        kind = Kind.Movie, id = id, title = title, year = year, overview = overview ?: "",
        genres = genres.german(),
        rating = ratings?.best, scores = ratings?.scores() ?: emptyList(),
        tech = movieFile?.mediaInfo?.toTech(movieFile.size),
        certification = ageLabel(certification), runtimeMin = runtime,
        poster = cover("radarr", id, "poster-500.jpg"),
        backdrop = cover("radarr", id, "fanart.jpg").takeIf { images.any { img -> img.coverType == "fanart" } },
        logo = cover("radarr", id, "clearlogo.png").takeIf { hasLogo(images) },
        added = movieFile?.dateAdded ?: added ?: "", playable = hasFile,
        date = inCinemas ?: digitalRelease ?: "",
        trailer = youtubeTrailerId?.takeIf { it.isNotBlank() },
        studio = studio?.takeIf { it.isNotBlank() },
    )

    /**
     * Only seasons that have episode files are kept, and season 0 is sorted last, e.g. seasons 0,
     * 2, 1 become [1, 2, 0].
     */
    private fun SonarrSeries.toMedia() = Media(
        kind = Kind.Series, id = id, title = title, year = year, overview = overview ?: "",
        genres = genres.german(),
        rating = ratings?.best, scores = ratings?.scores() ?: emptyList(),
        certification = ageLabel(certification), runtimeMin = runtime,
        poster = cover("sonarr", id, "poster-500.jpg"),
        backdrop = cover("sonarr", id, "fanart.jpg").takeIf { images.any { it.coverType == "fanart" } },
        logo = cover("sonarr", id, "clearlogo.png").takeIf { hasLogo(images) },
        added = added ?: "", playable = (statistics?.episodeFileCount ?: 0) > 0,
        seasonNumbers = seasons
            .filter { (it.statistics?.episodeFileCount ?: 0) > 0 }
            .map { it.seasonNumber }
            .sortedBy { if (it == 0) Int.MAX_VALUE else it },
        episodeFiles = statistics?.episodeFileCount ?: 0,
        date = firstAired ?: "", status = status,
        network = network?.takeIf { it.isNotBlank() },
    )

    /**
     * Fills gaps from the parent series: runtime uses the episode's value if positive, else the
     * parent's, else 0. Poster, backdrop, genres and network come from the parent. A null parent
     * leaves these empty and `parentTitle` blank.
     */
    private fun SonarrEpisode.toMedia(parent: Media?) = Media(
        kind = Kind.Episode, id = id,
        title = title?.takeIf { it.isNotBlank() } ?: "Folge $episodeNumber",
        overview = overview ?: "",
        runtimeMin = runtime.takeIf { it > 0 } ?: parent?.runtimeMin ?: 0,
        poster = parent?.poster, backdrop = parent?.backdrop,
        still = if (hasFile) episodeThumb(id) else null,
        added = airDateUtc ?: "", playable = hasFile,
        date = airDate ?: airDateUtc ?: "",
        seriesId = seriesId, seriesTitle = parent?.title ?: "",
        season = seasonNumber, episode = episodeNumber,
        genres = parent?.genres ?: emptyList(),
        certification = parent?.certification,
        tech = episodeFile?.mediaInfo?.toTech(episodeFile.size),
        network = parent?.network,
    )

    // ---- Bibliothek ----

    suspend fun movies(force: Boolean = false): List<Media> = if (!cfg.hasRadarr) emptyList() else cached("movies", force) {
        get("/radarr/api/v3/movie", ListSerializer(RadarrMovie.serializer())).filter { it.hasFile }.map { it.toMedia() }
    }

    /**
     * Lists only series that have at least one episode file, and overrides `dateAdded` with the
     * newest matching history date per series when one exists.
     */
    suspend fun series(force: Boolean = false): List<Media> = if (!cfg.hasSonarr) emptyList() else cached("series", force) {
        // Reads only the first 500 history records and keeps the lexicographically greatest date
        // string per series. If this request fails, the map is empty and each series keeps its own
        // `added` value.
        val added = runCatching {
            get(
                "/sonarr/api/v3/history?page=1&pageSize=500&sortKey=date&sortDirection=descending&eventType=3",
                SonarrHistoryPage.serializer()
            ).records.filter { it.seriesId > 0 }
                .groupBy({ it.seriesId }, { it.date })
                .mapValues { (_, dates) -> dates.reduce { a, b -> if (a >= b) a else b } }
        }.getOrDefault(emptyMap())
        get("/sonarr/api/v3/series", ListSerializer(SonarrSeries.serializer()))
            .filter { (it.statistics?.episodeFileCount ?: 0) > 0 }
            .map { s -> s.toMedia().let { m -> added[s.id]?.let { m.copy(added = it) } ?: m } }
    }

    /**
     * The cached list holds only movies with files, so other IDs, or a server without Radarr, go
     * to the single-movie endpoint.
     */
    suspend fun movie(id: Int): Media =
        movies().firstOrNull { it.id == id } ?: get("/radarr/api/v3/movie/$id", RadarrMovie.serializer()).toMedia()

    /**
     * Series without episode files are missing from the cached list, so they are fetched directly.
     */
    suspend fun seriesById(id: Int): Media =
        series().firstOrNull { it.id == id } ?: get("/sonarr/api/v3/series/$id", SonarrSeries.serializer()).toMedia()

    /**
     * Cached per series ID. If the parent lookup fails, episodes are still built without the
     * inherited fields. Sorting puts season 0 last and orders by episode number, e.g. S0E1, S1E2,
     * S1E1 become S1E1, S1E2, S0E1.
     */
    suspend fun episodes(seriesId: Int, force: Boolean = false): List<Media> = cached("episodes:$seriesId", force) {
        val parent = runCatching { seriesById(seriesId) }.getOrNull()
        get("/sonarr/api/v3/episode?seriesId=$seriesId&includeEpisodeFile=true", ListSerializer(SonarrEpisode.serializer()))
            .map { it.toMedia(parent) }
            .sortedWith(compareBy({ if (it.season == 0) Int.MAX_VALUE else it.season }, { it.episode }))
    }

    suspend fun episode(id: Int): Media {
        // Always fetched fresh, without going through the cache.
        val raw = get("/sonarr/api/v3/episode/$id?includeEpisodeFile=true", SonarrEpisode.serializer())
        // Ohne mediaInfo auf die Folgenliste der Serie zurückfallen
        val parent = runCatching { seriesById(raw.seriesId) }.getOrNull()
        // With media info present, the direct response already carries the technical details.
        if (raw.episodeFile?.mediaInfo != null) return raw.toMedia(parent)
        // Any failure, or an ID missing from the cached list, ends in the raw mapping without tech
        // data.
        return runCatching { episodes(raw.seriesId).firstOrNull { it.id == id } }.getOrNull()
            ?: raw.toMedia(parent)
    }

    // ---- Metadaten vom Backend ----

    suspend fun meta(kind: Kind, id: Int): Meta {
        // Exhaustive `when`, so a new `Kind` value fails to compile here until a path is added.
        val path = when (kind) { Kind.Movie -> "movie"; Kind.Series -> "series"; Kind.Episode -> "episode" }
        return get("/meta/$path/$id", Meta.serializer())
    }

    /** Meta-Cast fertig für die UI: Fotos über den Backend-Proxy. */
    fun castOf(meta: Meta): List<CastMember> =
        meta.cast.map { CastMember(it.name, it.role, it.photo?.takeIf { u -> u.isNotBlank() }?.let(::proxied), it.guest) }

    /**
     * The remote address is encoded by `enc` and passed as the `u` query parameter.
     */
    fun proxied(remote: String): String = "$baseUrl/image?u=${enc(remote)}"

    /** Trailer-Key vom Backend; null heißt: keiner gefunden. */
    suspend fun trailer(kind: Kind, id: Int, season: Int = 0): String? {
        // Episodes return null without any network request.
        val path = when (kind) {
            Kind.Movie -> "movie"; Kind.Series -> "series"; Kind.Episode -> return null
        }
        // The season parameter is sent only for positive values, so 0 asks for the title as a
        // whole.
        val q = if (season > 0) "?season=$season" else ""
        val body = Net.get("$baseUrl/trailer/$path/$id$q", cfg.auth)
        // A non-object body, a missing `trailer` object or a missing `key` all yield null instead
        // of an exception.
        val root = Net.json.parseToJsonElement(body) as? JsonObject ?: return null
        val trailer = root["trailer"] as? JsonObject ?: return null
        val key = (trailer["key"] as? JsonPrimitive)?.content ?: return null
        // Nur gültige YouTube-Keys akzeptieren
        return key.takeIf { it.matches(Regex("[A-Za-z0-9_-]{6,20}")) }
    }

    // ---- Stream ----

    /** Medien-Probe vom Backend; lang = Sprache des Geräts. */
    suspend fun probe(kind: Kind, id: Int): Probe =
        get("/probe/${kindPath(kind)}/$id?lang=${Locale.getDefault().language}", Probe.serializer())

    /** Untertitel als WebVTT. */
    fun subsUrl(kind: Kind, id: Int, subId: String): String =
        "$baseUrl/subs/${kindPath(kind)}/$id/$subId.vtt"

    /**
     * An unparsable key throws `IllegalStateException` through `error`.
     */
    suspend fun byKey(key: String): Media {
        val (kind, id) = Media.parseKey(key) ?: error("Unbekannter Titel")
        return when (kind) {
            Kind.Movie -> movie(id)
            Kind.Series -> seriesById(id)
            Kind.Episode -> episode(id)
        }
    }

    // ---- Stream ----

    private fun kindPath(kind: Kind) = if (kind == Kind.Movie) "movie" else "episode"

    /**
     * `kindPath` maps only `Movie` to "movie"; every other kind uses "episode".
     */
    fun streamUrl(kind: Kind, id: Int): String = "$baseUrl/stream/${kindPath(kind)}/$id"

    /**
     * Transkodierter Playlist-Einstieg (HLS). [audio] = Quell-Audio-Streamindex
     * (null/-1 → Sprache des Geräts).
     */
    fun hlsUrl(kind: Kind, id: Int, session: String, audio: Int? = null): String {
        // E.g. audio 2 gives "audio=2". Null or -1 falls back to the device language, such as
        // "lang=de".
        val audioParam = when {
            audio != null && audio >= 0 -> "audio=$audio"
            else -> "lang=${Locale.getDefault().language}"
        }
        return "$baseUrl/hls/${kindPath(kind)}/$id/$session/main.m3u8?$audioParam"
    }

    /** Transkodier-Session am Backend beenden; Fehler werden ignoriert. */
    suspend fun stopTranscode(session: String) {
        // Every failure is swallowed, so stopping playback never throws here.
        runCatching { Net.delete("$baseUrl/hls/$session", cfg.auth) }
    }

    private suspend fun cached(name: String, force: Boolean, load: suspend () -> List<Media>): List<Media> {
        // Including base URL and profile keeps lists from different servers or profiles apart.
        val key = "$baseUrl|${cfg.profileKey}|$name"
        // A hit needs no force and an age under 300,000 ms: stored at t, it is reused at t+299,999
        // and reloaded at t+300,000.
        cache[key]?.takeIf { !force && System.currentTimeMillis() - it.first < CACHE_TTL_MS }?.let { return it.second }
        // If `load` throws, the old entry stays untouched and the error reaches the caller.
        // Concurrent callers may each load before either stores its result.
        val fresh = load()
        cache[key] = System.currentTimeMillis() to fresh
        return fresh
    }
}
