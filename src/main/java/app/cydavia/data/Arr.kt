/*
 * Wraps the Sonarr and Radarr v3 APIs behind one base URL and picks series or movie paths by
 * ArrKind. Every read goes through getJson, which joins cfg.base, the app segment and the path,
 * then parses the reply with Net.json. toItem turns each raw JSON object into a RequestItem and
 * keeps the object as raw. add posts that raw object back as the body, so it needs an item that
 * came from search, a lookup or byId. The only state is cfg.
 */
package app.cydavia.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Sonarr (Serien) + Radarr (Filme): gleiche v3-API, unterschiedliche Ressource/Felder. */
class Arr(private val cfg: ServerConfig) {

    /**
     * Any kind other than Movie maps to the sonarr segment, and the same holds for name and
     * resource.
     */
    private fun app(k: ArrKind) = if (k == ArrKind.Movie) "radarr" else "sonarr"
    private fun base(k: ArrKind) = "${cfg.base}/${app(k)}/api/v3"
    /**
     * Ignores k, so both apps get the same cfg.auth headers.
     */
    private fun headers(k: ArrKind) = cfg.auth
    private fun name(k: ArrKind) = if (k == ArrKind.Movie) "Radarr" else "Sonarr"
    private fun resource(k: ArrKind) = if (k == ArrKind.Movie) "movie" else "series"

    fun isConfigured(k: ArrKind): Boolean = if (k == ArrKind.Movie) cfg.hasRadarr else cfg.hasSonarr

    private suspend fun getJson(k: ArrKind, path: String): JsonElement =
        Net.json.parseToJsonElement(Net.get("${base(k)}$path", headers(k)))

    suspend fun ping(k: ArrKind): String {
        val o = getJson(k, "/system/status").jsonObject
        // A missing version gives an empty v, and trim drops the trailing space, so the result is
        // just "Radarr" or "Sonarr".
        val v = o["version"]?.jsonPrimitive?.contentOrNull ?: ""
        return "${name(k)} $v".trim()
    }

    suspend fun search(k: ArrKind, q: String): List<RequestItem> {
        // The term is URL-encoded with enc, which lets lookupTmdb and lookupTvdb pass prefixed
        // terms such as tmdb:603. Results without an id get arrID 0 and hasArrEntry false.
        val arr = getJson(k, "/${resource(k)}/lookup?term=${enc(q)}").jsonArray
        return arr.map { toItem(k, it.jsonObject) }
    }

    suspend fun searchMovies(q: String) = search(ArrKind.Movie, q)
    suspend fun searchSeries(q: String) = search(ArrKind.Series, q)

    suspend fun library(k: ArrKind): List<RequestItem> {
        // Returns an empty list for an app that is not configured. search, byId and wanted send
        // the request anyway.
        if (!isConfigured(k)) return emptyList()
        return getJson(k, "/${resource(k)}").jsonArray.map { toItem(k, it.jsonObject) }
    }

    /** Lookup per TMDB-ID. */
    suspend fun lookupTmdb(tmdbId: Int): RequestItem? =
        search(ArrKind.Movie, "tmdb:$tmdbId").firstOrNull()
    /** Lookup per TVDB-ID. */
    suspend fun lookupTvdb(tvdbId: Int): RequestItem? =
        search(ArrKind.Series, "tvdb:$tvdbId").firstOrNull()

    /** Holt frische Daten für einen bereits hinzugefügten Eintrag. */
    suspend fun byId(k: ArrKind, id: Int): RequestItem =
        toItem(k, getJson(k, "/${resource(k)}/$id").jsonObject)

    /**
     * WANTED-Liste: Einträge, die laut Radarr/Sonarr noch nicht verfügbar sind
     * (hasFile / 100% Episoden), in umgekehrter Reihenfolge, höchstens 60.
     */
    suspend fun wanted(k: ArrKind): List<RequestItem> {
        // Loads the whole library on every call, and no paging is done.
        val all = getJson(k, "/${resource(k)}").jsonArray
            .map { toItem(k, it.jsonObject) }
        // Reversing before take keeps the last 60 in server order. With 100 unavailable entries,
        // it returns entries 100 down to 41.
        return all.filter { !it.available }.reversed().take(60)
    }

    /** Fügt ein Item zur Mediathek hinzu (Standard-Profil + Root-Ordner). */
    suspend fun add(item: RequestItem) {
        val k = item.kind
        val profiles = getJson(k, "/qualityprofile").jsonArray
        // Always takes the first profile. An empty list, or a first entry without an integer id,
        // makes error throw IllegalStateException.
        val profileId = profiles.firstOrNull()?.jsonObject?.get("id")?.jsonPrimitive?.intOrNull
            ?: error("${name(k)} hat kein Qualitätsprofil")

        val roots = getJson(k, "/rootfolder").jsonArray
        // Always takes the first root folder, and the same error rule applies.
        val rootPath = roots.firstOrNull()?.jsonObject?.get("path")?.jsonPrimitive?.contentOrNull
            ?: error("${name(k)} hat keinen Root-Ordner")

        val payload = buildJsonObject {
            // Basis = das vollständige Lookup-Ergebnis (raw)
            for ((key, v) in item.raw) put(key, v)
            put("qualityProfileId", profileId)
            put("rootFolderPath", rootPath)
            put("monitored", true)
            // Movies get minimumAvailability and a movie search. Series get season folders,
            // monitor all and a search for missing episodes.
            if (k == ArrKind.Movie) {
                put("minimumAvailability", "released")
                putJsonObject("addOptions") { put("searchForMovie", true) }
            } else {
                put("seasonFolder", true)
                putJsonObject("addOptions") {
                    put("monitor", "all")
                    put("searchForMissingEpisodes", true)
                }
            }
        }
        // The response body is not read, and only an exception from Net.post signals failure.
        Net.post("${base(k)}/${resource(k)}", payload.toString(), headers(k))
    }

    private fun toItem(k: ArrKind, o: JsonObject): RequestItem {
        fun str(key: String) = o[key]?.jsonPrimitive?.contentOrNull

        // An absent id gives 0, and every id-based branch below treats that as not in the library.
        val arrId = o["id"]?.jsonPrimitive?.intOrNull ?: 0
        val pct = o["statistics"]?.jsonObject?.get("percentOfEpisodes")?.jsonPrimitive?.doubleOrNull ?: 0.0
        // A movie counts as available only when hasFile is true. A series needs percentOfEpisodes
        // of at least 100, and missing statistics count as 0.
        val available = if (k == ArrKind.Movie) o["hasFile"]?.jsonPrimitive?.booleanOrNull == true
        else pct >= 100.0

        val images = o["images"]?.jsonArray?.map { it.jsonObject }
        val remotePoster = str("remotePoster")
            ?: images?.firstOrNull { it["coverType"]?.jsonPrimitive?.contentOrNull == "poster" }
                ?.get("remoteUrl")?.jsonPrimitive?.contentOrNull
        // Library entries use the app's own cover. For example, movie id 12 gives
        // base/radarr/api/v3/mediacover/12/poster-500.jpg. Other entries go through /image with
        // the encoded remote URL.
        val posterURL = when {
            arrId > 0 -> "${cfg.base}/${app(k)}/api/v3/mediacover/$arrId/poster-500.jpg"
            remotePoster != null -> "${cfg.base}/image?u=${enc(remotePoster)}"
            else -> null
        }
        val fanart = (images ?: emptyList())
            .firstOrNull { it["coverType"]?.jsonPrimitive?.contentOrNull == "fanart" }
            ?.get("remoteUrl")?.jsonPrimitive?.contentOrNull
        val backdropURL = when {
            // The local fanart path is used only when a fanart image is also listed.
            arrId > 0 && fanart != null -> "${cfg.base}/${app(k)}/api/v3/mediacover/$arrId/fanart.jpg"
            fanart != null -> "${cfg.base}/image?u=${enc(fanart)}"
            else -> null
        }

        // Rating: imdb → tmdb → flacher Wert
        val ratings = o["ratings"] as? JsonObject
        // Takes the first positive imdb or tmdb value. With imdb 0 and tmdb 7.1 this gives 7.1.
        // Otherwise it falls back to a flat ratings.value, then to 0.0.
        val rating = ratings?.let {
            listOf("imdb", "tmdb").firstNotNullOfOrNull { key ->
                (it[key] as? JsonObject)?.get("value")?.jsonPrimitive?.doubleOrNull?.takeIf { v -> v > 0 }
            } ?: it["value"]?.jsonPrimitive?.doubleOrNull
        } ?: 0.0

        // seasonCount skips season 0 and seasons with no number. airing holds only for series
        // strictly between 0 and 100 percent.
        return RequestItem(
            kind = k,
            title = str("title") ?: "?",
            year = o["year"]?.jsonPrimitive?.intOrNull ?: 0,
            overview = str("overview") ?: "",
            poster = posterURL,
            added = arrId > 0,
            available = available,
            raw = o,
            arrId = arrId,
            tmdbId = o["tmdbId"]?.jsonPrimitive?.intOrNull ?: 0,
            tvdbId = o["tvdbId"]?.jsonPrimitive?.intOrNull ?: 0,
            backdrop = backdropURL,
            rating = rating,
            genres = o["genres"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
            runtime = o["runtime"]?.jsonPrimitive?.intOrNull ?: 0,
            network = str("network") ?: str("studio") ?: "",
            certification = str("certification") ?: "",
            seasons = o["seasons"]?.jsonArray?.count {
                (it.jsonObject["seasonNumber"]?.jsonPrimitive?.intOrNull ?: 0) > 0
            } ?: 0,
            partial = k == ArrKind.Series && pct > 0 && pct < 100.0
        )
    }
}
