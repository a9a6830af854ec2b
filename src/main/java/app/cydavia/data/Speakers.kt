/*
 * Wraps the server's speaker endpoints. Each call builds a URL from the base copied at
 * construction, sends it through Net with cfg.auth and decodes the reply with Net.json. list,
 * status and mine use GET, while play and cmd POST a JSON body built with buildJsonObject. No
 * state is kept between calls.
 */
package app.cydavia.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Speaker casting via the Cydavia server. */
class Speakers(private val cfg: ServerConfig) {
    private val baseUrl: String = cfg.base

    suspend fun list(refresh: Boolean = false): List<Speaker> {
        // With refresh true the URL ends in ?refresh=1; otherwise no query is added.
        val url = "$baseUrl/api/speakers" + if (refresh) "?refresh=1" else ""
        val body = Net.get(url, cfg.auth)
        // Only the speakers list inside the SpeakerList wrapper is returned.
        return Net.json.decodeFromString(SpeakerList.serializer(), body).speakers
    }

    /** Send a book to a speaker, starting at the given position in seconds. */
    suspend fun play(speaker: String, bookId: String, posSec: Double): SpeakerSession {
        val body = buildJsonObject {
            put("speaker", speaker)
            put("bookId", bookId)
            put("pos", posSec)
        }
        val resp = Net.post("$baseUrl/api/speakers/play", body.toString(), cfg.auth)
        return Net.json.decodeFromString(SpeakerSession.serializer(), resp)
    }

    /** Send a transport command; optional fields are only included when set. */
    suspend fun cmd(
        speaker: String, action: String,
        posSec: Double? = null, play: Boolean? = null, volume: Int? = null,
    ): SpeakerSession {
        val body = buildJsonObject {
            put("speaker", speaker); put("action", action)
            // Null arguments are left out, so cmd(s, "volume", volume = 30) sends only speaker,
            // action and volume.
            posSec?.let { put("pos", it) }
            play?.let { put("play", it) }
            volume?.let { put("volume", it) }
        }
        val resp = Net.post("$baseUrl/api/speakers/cmd", body.toString(), cfg.auth)
        return Net.json.decodeFromString(SpeakerSession.serializer(), resp)
    }

    suspend fun status(speaker: String): SpeakerSession {
        // The speaker name goes through enc because it sits in the query string, unlike play and
        // cmd, which send it in the body.
        val body = Net.get("$baseUrl/api/speakers/status?speaker=${enc(speaker)}", cfg.auth)
        return Net.json.decodeFromString(SpeakerSession.serializer(), body)
    }

    /** Speaker session belonging to the current user. */
    suspend fun mine(): SpeakerSession {
        val body = Net.get("$baseUrl/api/speakers/mine", cfg.auth)
        return Net.json.decodeFromString(SpeakerSession.serializer(), body)
    }
}
