/*
 * Checks that a primary address nobody listens on sends requests to the alternate address, and
 * that a probe returns to the primary once it answers. It also checks the readable error texts
 * that Net.get throws. The fallback test binds a second mock server to the same closed port, so
 * the primary address comes alive without changing the config.
 */
package app.cydavia.data

import java.net.InetAddress
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A9 and Net's readable errors. */
class NetTest : AppTest() {
    @Test fun unreachablePrimaryFallsBackToAlternateAndProbeMovesBack() = test {
        // The same port is bound again further down, so the primary URL built here later starts
        // answering without any change to the config.
        val port = closedPort()
        val primary = "http://127.0.0.1:$port"
        reply("GET /api/info", """{"version":"alt"}""")
        val s = cfg.copy(serverUrl = primary, altUrl = url)
        assertEquals("alt", serverInfo(s).version)
        // After the fallback, Reach records the switch for this primary, and s.base resolves to
        // the alternate URL.
        assertTrue(Reach.usingAlt(primary))
        assertEquals(url, s.base)

        MockWebServer().use { back ->
            back.dispatcher = object : mockwebserver3.Dispatcher() {
                override fun dispatch(request: mockwebserver3.RecordedRequest) = MockResponse(body = """{"version":"primary"}""")
            }
            back.start(InetAddress.getByName("127.0.0.1"), port)
            // The probe checks the primary again; after it, usingAlt is false and serverInfo
            // reaches the primary.
            Reach.probe()
            assertFalse(Reach.usingAlt(primary))
            assertEquals("primary", serverInfo(s).version)
        }
    }

    @Test fun errorTexts() = test {
        routes["GET /401"] = { MockResponse(401) }
        routes["GET /428"] = { MockResponse(428, body = """{"error":"profile"}""") }
        // Returns the message of the exception from Net.get; if the call succeeds, the !! makes
        // the test fail.
        suspend fun msg(u: String) = runCatching { Net.get(u) }.exceptionOrNull()!!.message
        assertEquals("Zugriff verweigert. Das Gerät ist nicht (mehr) gekoppelt: koppel es in den Einstellungen neu.", msg("$url/401"))
        // No route is registered for this path, and the expected text is the not-found message.
        assertEquals("Nicht gefunden (Adresse prüfen)", msg("$url/nirgends"))
        assertEquals("Bitte wähle zuerst ein Profil.", msg("$url/428"))
        val closed = "http://127.0.0.1:${closedPort()}"
        val e = msg("$closed/api/info")
        assertTrue(isUnreachable(e))
        // The unreachable message ends with the failing address in parentheses.
        assertTrue(e!!.endsWith("(Adresse: $closed)"))
    }
}
