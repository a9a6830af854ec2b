/*
 * Turns the media server's movie and series data into `Media` records and builds every backend URL
 * the player needs: thumbnails, covers, streams, HLS playlists, subtitles and image proxy links.
 * All requests go through `get` with the server's auth. Movie, series and episode lists pass
 * through `cached`, a shared map keyed by server, profile and list name. The single-title lookups
 * (`movie`, `seriesById`, `episode`, `byKey`) try these cached lists first and fall back to direct
 * requests.
 */
package app.cydavia.data

import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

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

/*
 * Turns probe and media-info records into short German display labels for audio tracks, subtitles,
 * genres, languages, age ratings and technical summaries, and wraps the server's profile, pairing
 * and info endpoints. The label helpers each build a list of non-blank parts and join them with "
 * · ", ", " or a space, so missing facts simply drop out. The network calls send JSON built with
 * buildJsonObject through Net.get or Net.post and decode the reply with Net.json; all but pairing
 * take their base URL and auth from a ServerConfig.
 */

// --- Tonspur-/Untertitel-Bezeichnungen ------------

// Beschreibung einer Tonspur.
fun ProbeAudio.label(): String {
    // Language falls back in order: languageName, then the language code uppercased unless it is
    // blank or "und", then a 1-based track number, so index 0 gives "Spur 1".
    val lang = languageName.ifBlank { language.takeUnless { it.isNullOrBlank() || it == "und" }?.uppercase() ?: "Spur ${index + 1}" }
    val layout = when (channels) {
        // A channel count of 0 yields an empty layout, which the filter in tech then drops.
        1 -> "Mono"; 2 -> "Stereo"; 6 -> "5.1"; 8 -> "7.1"; 0 -> ""
        else -> "$channels Kanäle"
    }
    // Unlisted codecs are shown uppercased as given, e.g. "pcm_s16le" becomes "PCM_S16LE".
    val codecName = when (codec.lowercase()) {
        "ac3" -> "Dolby Digital"; "eac3" -> "Dolby Digital+"; "truehd" -> "TrueHD"
        "dts" -> "DTS"; "aac" -> "AAC"; "flac" -> "FLAC"; "mp3" -> "MP3"; "opus" -> "Opus"
        else -> codec.uppercase()
    }
    val tech = listOf(codecName, layout).filter { it.isNotBlank() }.joinToString(" ")
    // The title is left out when it merely repeats the language label.
    val name = title?.takeIf { it.isNotBlank() && it != lang }
    // Example: languageName "English", codec "eac3", 6 channels, title "Kommentar" gives "English
    // · Dolby Digital+ 5.1 · Kommentar".
    return listOf(lang, tech, name).filterNotNull().filter { it.isNotBlank() }.joinToString(" · ")
}

// Beschreibung einer Untertitelspur.
fun ProbeSub.label(): String {
    // Same fallback as for audio, except an unknown language becomes "Unbekannt" instead of a
    // track number.
    val lang = languageName.ifBlank { language.takeUnless { it.isNullOrBlank() || it == "und" }?.uppercase() ?: "Unbekannt" }
    val extras = buildList {
        if (forced) add("erzwungen")
        // A title of "Datei" is skipped so it cannot appear twice alongside the external marker.
        title?.takeIf { it.isNotBlank() && it != "Datei" }?.let { add(it) }
        if (external) add("Datei")
        if (!text) add("Bild") // image-based subtitles
    }
    // Example: a forced, external text track labelled Deutsch gives "Deutsch (erzwungen, Datei)".
    return if (extras.isEmpty()) lang else "$lang (${extras.joinToString(", ")})"
}

/**
 * Keys are matched exactly and case-sensitively; genres not listed pass through unchanged.
 */
private val GENRES_DE = mapOf(
    "Adventure" to "Abenteuer", "Comedy" to "Komödie", "Crime" to "Krimi",
    "Documentary" to "Dokumentation", "Family" to "Familie", "History" to "Historie",
    "Music" to "Musik", "Romance" to "Romantik", "Science Fiction" to "Science-Fiction",
    "War" to "Krieg", "Kids" to "Kinder", "Talk" to "Talkshow",
    "Action & Adventure" to "Action & Abenteuer", "War & Politics" to "Krieg & Politik",
    "Mini-Series" to "Miniserie", "Biography" to "Biografie", "Suspense" to "Spannung",
    "Game Show" to "Spielshow", "Food" to "Kochen", "Home and Garden" to "Haus & Garten",
    "Children" to "Kinder", "Travel" to "Reisen", "Nature" to "Natur",
)

private val LANG_DE = mapOf(
    "english" to "Englisch", "eng" to "Englisch", "en" to "Englisch",
    "german" to "Deutsch", "ger" to "Deutsch", "deu" to "Deutsch", "de" to "Deutsch",
    "french" to "Französisch", "fre" to "Französisch", "fra" to "Französisch",
    "spanish" to "Spanisch", "spa" to "Spanisch", "italian" to "Italienisch", "ita" to "Italienisch",
    "japanese" to "Japanisch", "jpn" to "Japanisch", "korean" to "Koreanisch", "kor" to "Koreanisch",
    "chinese" to "Chinesisch", "chi" to "Chinesisch", "zho" to "Chinesisch", "dutch" to "Niederländisch",
    "dut" to "Niederländisch", "nld" to "Niederländisch", "russian" to "Russisch", "rus" to "Russisch",
    "portuguese" to "Portugiesisch", "por" to "Portugiesisch", "swedish" to "Schwedisch", "swe" to "Schwedisch",
    "danish" to "Dänisch", "dan" to "Dänisch", "norwegian" to "Norwegisch", "nor" to "Norwegisch",
    "finnish" to "Finnisch", "fin" to "Finnisch", "polish" to "Polnisch", "pol" to "Polnisch",
    "turkish" to "Türkisch", "tur" to "Türkisch", "hindi" to "Hindi", "hin" to "Hindi",
)

internal fun List<String>.german(): List<String> = map { GENRES_DE[it] ?: it }

/**
 * Splits on '/' or ',', looks each part up in lowercase and removes duplicates after translation,
 * so "eng/English" gives "Englisch".
 */
private fun languages(raw: String?): String =
    raw.orEmpty().split('/', ',').map { it.trim() }.filter { it.isNotEmpty() }
        .map { LANG_DE[it.lowercase()] ?: it }.distinct().joinToString(", ")

// Video codec id → readable name.
private fun videoCodec(c: String?): String = when (c?.lowercase()) {
    "hevc", "h265", "x265" -> "HEVC"
    "h264", "avc", "x264" -> "H.264"
    "av1" -> "AV1"
    "vp9" -> "VP9"
    "mpeg2", "mpeg2video" -> "MPEG-2"
    "", null -> ""
    else -> c
}

// "3840x2160" → "4K", "1920x1080" → "1080p".
private fun resolutionLabel(r: String?): String {
    // Only the width is read; without an 'x' the whole string is parsed, so "1080" counts as width
    // 1080 and gives "SD", while non-numeric input gives "".
    val width = r?.substringBefore('x')?.trim()?.toIntOrNull() ?: return ""
    return when {
        // The thresholds sit below the nominal widths so that cropped sources still match, e.g.
        // 3840x1600 gives "4K" and 1916 wide gives "1080p".
        width >= 3800 -> "4K"
        width >= 1900 -> "1080p"
        width >= 1260 -> "720p"
        width > 0 -> "SD"
        else -> ""
    }
}

// 5.1 / 7.1 / Stereo / Mono.
private fun channels(c: Double): String = when {
    c <= 0.0 -> ""
    c == 1.0 -> "Mono"
    c == 2.0 -> "Stereo"
    else -> "%.1f".format(Locale.US, c)
}

// Turn the media facts of an ArrMediaInfo into a Tech.
fun ArrMediaInfo.toTech(size: Long = 0L): Tech = Tech(
    video = listOf(resolutionLabel(resolution), videoCodec(videoCodec), videoDynamicRangeType.orEmpty())
        .filter { it.isNotBlank() }.joinToString(" · "),
    audio = listOf(
        languages(audioLanguages),
        listOf(audioCodec.orEmpty(), channels(audioChannels)).filter { it.isNotBlank() }.joinToString(" "),
    ).filter { it.isNotBlank() }.joinToString(" · "),
    subtitles = languages(subtitles).ifEmpty { "Keine" },
    sizeBytes = size,
)

// Render an age rating for display; a bare number gets a trailing "+".
fun ageLabel(cert: String?): String? {
    // "12" becomes "12+", "FSK 12" is kept as it is, and null or blank input gives null.
    val c = cert?.trim().orEmpty()
    if (c.isEmpty()) return null
    return if (c.all { it.isDigit() }) "$c+" else c
}

// GET /api/profiles.
suspend fun loadProfiles(cfg: ServerConfig): ProfilesResponse =
    Net.json.decodeFromString(Net.get(cfg.base + "/api/profiles", cfg.auth))

// POST /api/profile with the chosen profile id and an optional PIN.
suspend fun chooseProfile(cfg: ServerConfig, id: String, pin: String?): ProfileChoice {
    val body = buildJsonObject {
        put("id", JsonPrimitive(id))
        // When pin is null the key is left out of the body entirely rather than sent as null.
        if (pin != null) put("pin", JsonPrimitive(pin))
    }.toString()
    return Net.json.decodeFromString(Net.post(cfg.base + "/api/profile", body, cfg.auth))
}

// True when the input looks like a pairing code: 6 digits, optional whitespace.
fun isPairingCode(input: String): Boolean {
    // Example: "123 456" is accepted, while "12345a" and "1234567" are rejected.
    val s = input.filterNot { it.isWhitespace() }
    return s.length == 6 && s.all { it.isDigit() }
}

// POST /api/pair → exchange a pairing code for a device token.
@Throws(IOException::class)
suspend fun pairToken(url: String, code: String, deviceName: String): String {
    val body = buildJsonObject {
        // Only digits are sent, so spacing the user typed in the code is stripped.
        put("code", JsonPrimitive(code.filter { it.isDigit() }))
        put("name", JsonPrimitive(deviceName))
    }.toString()
    // Uses base(url) and no auth, because the device has no token until this call succeeds.
    val token = Net.json.decodeFromString<PairResponse>(Net.post(base(url) + "/api/pair", body)).token
    // An empty token raises IllegalStateException, not the declared IOException.
    if (token.isBlank()) throw IllegalStateException("Server hat kein Token geliefert")
    return token
}

// GET /api/info.
suspend fun serverInfo(cfg: ServerConfig): ServerInfo =
    Net.json.decodeFromString(Net.get(cfg.base + "/api/info", cfg.auth))
