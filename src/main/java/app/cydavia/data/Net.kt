/*
 * Sends HTTP requests through one shared OkHttp client and returns the response body as text.
 * Connection failures and non-success status codes become exceptions with readable German
 * messages. get, post and delete only choose the body and method, and all of them go through call.
 * On status 428 the profileRequired callback fires before the HttpException is thrown.
 */
package app.cydavia.data

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** HTTP-Helfer; wirft bei HTTP-Fehlern HttpException mit lesbarer Meldung. */
object Net {
    /**
     * One client serves all calls, so connections are reused, and every request passes through
     * Reach.interceptor.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(Reach.interceptor)
        .build()

    /**
     * With coerceInputValues, a null sent for a non-null field that has a default, such as
     * MetaPerson.name, decodes to that default, and unknown keys are skipped.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        // Null properties are left out when encoding, while encodeDefaults still writes non-null
        // defaults.
        explicitNulls = false
        encodeDefaults = true
    }

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Wird bei HTTP 428 mit dem gesendeten X-Profile-Header (oder "") aufgerufen,
     * damit die Profilauswahl neu angestoßen werden kann.
     */
    @Volatile
    var profileRequired: ((sent: String) -> Unit)? = null

    /**
     * Führt einen Request aus und liefert den Antwort-Body als String.
     * Fehler werden mit lesbarer Meldung geworfen.
     */
    private suspend fun call(
        url: String,
        headers: Map<String, String>,
        body: String?,
        method: String?,
    ): String {
        // The blocking execute and body read run on the IO dispatcher, so callers need not leave
        // the main thread themselves.
        return withContext(Dispatchers.IO) {
            // URL vorab prüfen, damit ein Tippfehler als IOException mit lesbarer Meldung ankommt,
            // nicht als rohe IllegalArgumentException.
            val b = try {
                Request.Builder().url(url)
            } catch (e: IllegalArgumentException) {
                throw IOException("Ungültige Adresse: $url")
            }
            val request = b.apply {
                headers.forEach { (k, v) -> header(k, v) }
                // get passes neither, so the builder's default GET remains; delete passes only the
                // method and no body.
                if (body != null) post(body.toRequestBody(jsonType))
                if (method != null) method(method, null)
            }.build()
            val response = try {
                client.newCall(request).execute()
            } catch (e: IOException) {
                throw friendlyIo(e, url)
            }
            // use closes the response on every path, including when the HttpException is thrown.
            response.use { resp ->
                // Body-Lesen kann bei abbrechender Verbindung erst hier werfen.
                val text = try {
                    resp.body.string()
                } catch (e: IOException) {
                    throw friendlyIo(e, url)
                }
                if (!resp.isSuccessful) {
                    // The callback runs on the IO thread before the throw and receives the
                    // X-Profile header that was sent, or an empty string.
                    if (resp.code == 428) {
                        profileRequired?.invoke(headers["X-Profile"].orEmpty())
                    }
                    var msg = errorText(text)
                    // For 404, 403 and 503, text from errorText wins over the fallback, while 428
                    // always gets the profile message. Example: a 500 whose errorText is null
                    // becomes "HTTP 500: " plus the first 160 body characters.
                    if (resp.code == 404) msg = msg ?: "Nicht gefunden (Adresse prüfen)"
                    else if (resp.code == 403) msg = msg ?: "Zugriff verweigert"
                    else if (resp.code == 503) msg = msg ?: "Dienst auf dem Server nicht eingerichtet"
                    else if (resp.code == 428) msg = "Bitte wähle zuerst ein Profil."
                    else if (resp.code == 401 && (msg == null || msg.contains("Token") ||
                            msg.contains("angemeldet"))) {
                        // A 401 with no text, or text mentioning Token or angemeldet, gets the
                        // pairing hint; other 401 texts are kept as they are.
                        msg = "Zugriff verweigert. Das Gerät ist nicht (mehr) gekoppelt: " +
                            "koppel es in den Einstellungen neu."
                    } else msg = msg ?: "HTTP ${resp.code}: ${text.take(160)}"
                    throw HttpException(resp.code, msg)
                }
                return@withContext text
            }
        }
    }

    suspend fun get(url: String, headers: Map<String, String> = emptyMap()): String =
        call(url, headers, null, null)

    suspend fun post(url: String, body: String, headers: Map<String, String> = emptyMap()): String =
        call(url, headers, body, null)

    suspend fun delete(url: String, headers: Map<String, String> = emptyMap()): String =
        call(url, headers, null, "DELETE")
}

/*
 * Turns network failures into user-facing German messages, and prepares server addresses and
 * strings for requests. friendlyIo walks the cause chain twice: first for a permission block, then
 * for connection-type exceptions, whose message comes from unreachableText. isUnreachable
 * recognizes that message only by its prefix, so the two must keep the same wording. base()
 * delegates to normalizeServerUrl, enc encodes query values, and headerSafe filters header values.
 */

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
