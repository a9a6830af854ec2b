/*
 * Tests pairing, profile choice on a shared account, and the loading done once a profile is set.
 * Each test scripts replies on AppTest's server, calls the pairing function or container methods,
 * then waits with until for the container's flows. Request headers and bodies recorded by the
 * server show what was sent.
 */
package app.cydavia.data

import androidx.datastore.preferences.core.edit
import java.io.IOException
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A2, A6, A10: pairing, the profile picker and what afterProfile loads. */
class AccountTest : AppTest() {
    @Test fun pairWithCode() = test {
        reply("POST /api/pair", """{"token":"T1"}""")
        // The address has no scheme and ends in a slash, and the code "123 456" is sent as
        // "123456".
        val token = pairToken("127.0.0.1:${server.port}/", "123 456", "Pixel")
        assertEquals("123456", body("POST /api/pair")["code"]!!.jsonPrimitive.content)
        c.saveServer(ServerConfig(serverUrl = url, token = token))
        until { c.config.value?.token == "T1" }

        reply("POST /api/pair", """{"error":"Code abgelaufen"}""", 403)
        // A 403 whose JSON carries "error" surfaces as an IOException with that error text as its
        // message.
        val e = runCatching { pairToken(url, "000000", "Pixel") }.exceptionOrNull()
        assertEquals("Code abgelaufen", (e as IOException).message)
    }

    @Test fun sharedAccountPicksProfile() = test {
        val anna = """{"id":"p1","name":"Anna","canRequest":true}"""
        reply("GET /api/profiles", """{"required":true,"shared":true,"profiles":[$anna]}""")
        reply("GET /api/progress", "{}")
        c.saveServer(cfg)
        // A reply with required true and no current profile sets needProfile and fills the profile
        // list.
        until { c.needProfile.value }
        assertEquals("Anna", c.profiles.value.single().name)

        reply("GET /api/profiles", """{"required":false,"shared":true,"current":$anna,"profiles":[$anna]}""")
        c.profileChosen(cfg, "key-anna", c.profiles.value.single())
        until { seen("GET /api/progress").isNotEmpty() }
        assertFalse(c.needProfile.value)
        // Once a profile is chosen, requests carry its key in X-Profile.
        assertEquals("key-anna", seen("GET /api/progress").last().headers["X-Profile"])
        assertEquals("p1", c.config.value!!.profileId)

        // A 428 reply sets needProfile again. The check comes right after refreshProgress with no
        // wait.
        reply("GET /api/progress", "{}", 428)
        c.refreshProgress()
        assertTrue(c.needProfile.value)
    }

    @Test fun afterProfileLoadsFeaturesAndUploadsLegacyOnce() = test {
        // Stores an old local entry: key m5 at 90 000 ms, which should be uploaded as movie:5 at
        // 90 s.
        app.progressStore.edit { it[ALL] = """{"m5":{"key":"m5","positionMs":90000,"durationMs":600000,"title":"Alt"}}""" }
        reply("GET /api/info", """{"radarr":true,"sab":true,"audiobooks":true,"audiobookRequests":"rmab","user":{"kids":true,"canRequest":false}}""")
        reply("POST /api/progress", "{}")
        val p = cfg.copy(profileId = "p1")
        c.saveServer(p)
        until { c.config.value != null }
        c.afterProfile(p)
        // Calling it twice must still upload only once, because body() below requires a single
        // POST.
        c.afterProfile(p)
        until { c.config.value!!.radarr && c.state.value!!.progressUploaded.isNotEmpty() }
        val s = c.config.value!!
        // Keys missing from /api/info, such as sonarr, come out false, and kids and canRequest are
        // read from "user".
        assertEquals(listOf(true, false, true, true, "rmab", true, false), listOf(s.radarr, s.sonarr, s.sab, s.audiobooks, s.bookRequests, s.kids, s.canRequest))
        assertEquals(90.0, body("POST /api/progress")["items"]!!.jsonObject["movie:5"]!!.jsonObject["pos"]!!.jsonPrimitive.content.toDouble(), 0.0)
        // The upload is recorded as serverId|profileId, which for cfg and p1 gives "s1|p1".
        assertEquals(listOf("s1|p1"), c.state.value!!.progressUploaded)
    }
}
