/*
 * Turns network failures into user-facing German messages, and prepares server addresses and
 * strings for requests. friendlyIo walks the cause chain twice: first for a permission block, then
 * for connection-type exceptions, whose message comes from unreachableText. isUnreachable
 * recognizes that message only by its prefix, so the two must keep the same wording. base()
 * delegates to normalizeServerUrl, enc encodes query values, and headerSafe filters header values.
 */
package app.cydavia.data

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException

/** Liest das Feld "error" aus einer JSON-Antwort; null, wenn es fehlt oder leer ist. */
fun errorText(body: String): String? =
    Regex("\"error\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }

/**
 * Wandelt Netz-Fehler in eine lesbare Meldung. Blockiert das System den
 * Zugriff ("Operation not permitted" / EPERM), wird auf die Berechtigung
 * für das lokale Netzwerk hingewiesen; Verbindungsprobleme ergeben
 * "Server nicht erreichbar …".
 */
fun friendlyIo(e: Throwable, url: String): IOException {
    // The whole chain is searched for the permission text before any connection check, so an EPERM
    // wrapped inside a ConnectException still gets the permission hint.
    var c: Throwable? = e
    while (c != null) {
        val m = c.message ?: ""
        if (m.contains("EPERM") || m.contains("Operation not permitted")) {
            return IOException(
                "Android blockiert den Zugriff aufs Heimnetz. Erlaube CINX unter " +
                    "Einstellungen → Apps → CINX → Berechtigungen → „Geräte in der Nähe / " +
                    "Lokales Netzwerk“ und versuche es erneut.", e
            )
        }
        c = c.cause
    }
    c = e
    while (c != null) {
        if (c is ConnectException || c is SocketTimeoutException ||
            c is UnknownHostException || c is NoRouteToHostException ||
            c is PortUnreachableException
        ) return IOException(unreachableText(url), e)
        c = c.cause
    }
    // An IOException with no matching cause is returned unchanged. Other throwables are wrapped,
    // and "Netzwerkfehler" is used when the message is null.
    return if (e is IOException) e else IOException(e.message ?: "Netzwerkfehler", e)
}

fun unreachableText(url: String): String {
    val scheme = url.substringBefore("://", "")
    val host = url.substringAfter("://").substringBefore('/')
    val full = if (scheme.isNotBlank()) "$scheme://$host" else host
    return "Server nicht erreichbar. Ist das Gerät im selben WLAN wie der Server, " +
        "oder Tailscale eingeschaltet? (Adresse: $full)"
}

/** Erkennt die Meldung von [friendlyIo] (für freundliche Anzeigen im UI). */
fun isUnreachable(message: String?): Boolean = message?.startsWith("Server nicht erreichbar") == true

fun base(url: String): String = normalizeServerUrl(url)

/**
 * Server-URL vereinheitlichen:
 *  - Leerzeichen und abschließende "/" entfernen
 *  - kein Schema → http://
 *  - "https://" mit Port 8787 → http://
 */
fun normalizeServerUrl(raw: String): String {
    var u = raw.trim().trimEnd('/')
    if (u.isEmpty()) return u
    if ("://" !in u) u = "http://$u"
    if (u.startsWith("https://", true) && Regex(":8787(/|$)").containsMatchIn(u)) {
        // Port 8787 mit https → auf http drehen
        u = "http://" + u.substring(8)
    }
    return u
}
fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

/**
 * HTTP-Header dürfen nur druckbares US-ASCII sein; Anführungszeichen
 * werden ebenfalls entfernt.
 */
fun headerSafe(s: String): String = s.filter { it.code in 32..126 && it != '"' }
