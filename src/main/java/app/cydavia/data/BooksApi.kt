/*
 * Wraps the server's book routes. Each query method builds a route with URL-encoded arguments,
 * fetches it through get with the configured auth, and decodes the JSON into the matching model.
 * Cover and audio URLs are only assembled here, never fetched. Requests and grabs write the chosen
 * result back as a JSON body and post it, without using the reply.
 */
package app.cydavia.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Books domain layer. Talks to Audiobookshelf over the server's `/abs` and `/rmab` routes
 * and parses the answers with kotlinx.serialization.
 */
class BooksApi(private val cfg: ServerConfig) {
    private val base = cfg.base

    /**
     * Prefixes base, so callers pass only the route; the reply text is decoded with the given
     * serializer, and nothing here catches a decoding failure.
     */
    private suspend fun <T> get(path: String, s: KSerializer<T>): T =
        Net.json.decodeFromString(s, Net.get("$base$path", cfg.auth))

    /**
     * Turns a cover path into a displayable URL. Paths under `/abs/cover/` get a `w=` parameter
     * asking for the given width.
     */
    fun cover(path: String?, width: Int = 500): String? = when {
        path == null -> null
        // Absolute URLs come back untouched, so they never get a width parameter.
        path.startsWith("http") -> path
        else -> {
            val url = "$base$path"
            // For example, "/abs/cover/7?t=1" at width 500 becomes base plus
            // "/abs/cover/7?t=1&w=500", and a path without '?' gets "?w=500"; the test runs on the
            // full url, so a '?' in base also selects '&'.
            if (path.startsWith("/abs/cover/")) "$url${if ('?' in url) "&" else "?"}w=$width" else url
        }
    }

    /** URL of one audio file of a book. */
    fun audioUrl(bookId: String, ino: String): String = "$base/abs/audio/${enc(bookId)}/${enc(ino)}"

    suspend fun items(sort: String = "added", desc: Boolean = true, limit: Int = 60, page: Int = 0, filter: String? = null): BookPage {
        var p = "/abs/items?sort=$sort&desc=${if (desc) 1 else 0}&limit=$limit&page=$page"
        // A null, empty or whitespace-only filter leaves the parameter off.
        if (!filter.isNullOrBlank()) p += "&filter=${enc(filter)}"
        return get(p, BookPage.serializer())
    }

    suspend fun item(id: String): Book = get("/abs/item/${enc(id)}", Book.serializer())
    suspend fun series(): List<BookSeries> = get("/abs/series", ListSerializer(BookSeries.serializer()))
    suspend fun authors(): List<BookAuthorEntry> = get("/abs/authors", ListSerializer(BookAuthorEntry.serializer()))
    suspend fun search(q: String): BookSearch = get("/abs/search?q=${enc(q)}", BookSearch.serializer())

    suspend fun rmabSearch(q: String): List<RmabBook> =
        get("/rmab/search?q=${enc(q)}", RmabSearch.serializer()).results

    suspend fun rmabRequests(): List<RmabRequest> = get("/rmab/requests", RmabRequests.serializer()).requests

    /** Requests a book by ASIN; blank optional fields are left out. */
    suspend fun rmabRequest(r: RmabBook) {
        val body = buildJsonObject {
            put("asin", r.asin)
            put("title", r.title)
            put("author", r.author)
            // takeIf turns a blank value into null, so blank narrator, description and cover
            // fields are omitted rather than sent as empty strings.
            r.narrator.takeIf(String::isNotBlank)?.let { put("narrator", it) }
            // Only the first 3000 characters of the description are sent.
            r.description.takeIf(String::isNotBlank)?.let { put("description", it.take(3000)) }
            r.coverArtUrl.takeIf(String::isNotBlank)?.let { put("coverArtUrl", it) }
        }
        Net.post("$base/rmab/requests", body.toString(), cfg.auth)
    }

    // ── Prowlarr ──

    /** A raw search; the hits are returned unfiltered. */
    suspend fun prowlarrSearch(q: String): List<ProwlarrHit> =
        get("/prowlarr/search?q=${enc(q)}", ListSerializer(ProwlarrHit.serializer()))

    /** Sends a hit back to the server to be grabbed. */
    suspend fun prowlarrGrab(h: ProwlarrHit) {
        val body = buildJsonObject {
            put("guid", h.guid)
            put("indexerId", h.indexerId)
            put("title", h.title)
        }
        Net.post("$base/prowlarr/grab", body.toString(), cfg.auth)
    }
}
