/*
 * Turns probe and media-info records into short German display labels for audio tracks, subtitles,
 * genres, languages, age ratings and technical summaries, and wraps the server's profile, pairing
 * and info endpoints. The label helpers each build a list of non-blank parts and join them with "
 * · ", ", " or a space, so missing facts simply drop out. The network calls send JSON built with
 * buildJsonObject through Net.get or Net.post and decode the reply with Net.json; all but pairing
 * take their base URL and auth from a ServerConfig.
 */
package app.cydavia.data

import java.io.IOException
import java.util.Locale
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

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
