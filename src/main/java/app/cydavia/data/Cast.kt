/*
 * Wraps the server's cast endpoints: it lists targets, sends a playback request carrying the
 * current position and optional audio and subtitle choices, and fetches the next command. Every
 * request is built from the same base URL and auth of the given config.
 */
package app.cydavia.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Cast-Steuerung über den Server: lädt Ziele, schickt die Wiedergabe mit der aktuellen Position
 * und wartet auf Befehle.
 */
class Cast(private val cfg: ServerConfig) {

    /**
     * Read once when the object is built, so later changes to cfg.base are not seen.
     */
    private val base = cfg.base

    suspend fun targets(): List<CastTarget> =
        Net.json.decodeFromString(ListSerializer(CastTarget.serializer()), Net.get("$base/api/cast/targets", cfg.auth))

    /** Schickt die Wiedergabe an ein Ziel; liefert das vom Server gemeldete Ziel oder "". */
    suspend fun send(target: String, kind: String, key: String, title: String,
                     posSec: Double, audio: Int? = null, audioLang: String = "",
                     subId: String? = null, subLang: String = "") : String {
        val o = buildJsonObject {
            put("target", target); put("kind", kind); put("key", key); put("title", title)
            // audio is left out when null, but audioLang is always sent, as "" by default.
            put("pos", posSec); if (audio != null) put("audio", audio); put("audioLang", audioLang)
            // subId is handled the same way: omitted when null, while subLang is always sent.
            if (subId != null) put("subId", subId); put("subLang", subLang)
        }
        val body = Net.post("$base/api/cast/send", o.toString(), cfg.auth)
        // The reply is not decoded; the regex takes the first "target" string value, so
        // {"target":"tv"} gives "tv", and a reply without it gives "".
        return Regex("\"target\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1).orEmpty()
    }

    /** Wartet auf den nächsten Befehl; null, wenn dessen Schlüssel leer ist. */
    suspend fun waitForCommand(): CastCommand? {
        val body = Net.get("$base/api/cast/wait", cfg.auth)
        // A key of only whitespace also counts as blank and yields null.
        return Net.json.decodeFromString(CastCommand.serializer(), body).takeIf { it.key.isNotBlank() }
    }
}
