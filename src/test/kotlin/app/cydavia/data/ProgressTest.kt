/*
 * Checks that progress is loaded from the server, reported while playing, and set to watched for
 * several items at once. Server keys look like "movie:5" and local keys like "m5". Server
 * positions in seconds become milliseconds. active() must run first, so a profile key is set and
 * the profile load has finished before progress is touched.
 */
package app.cydavia.data

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** C1, B5: progress is reported, loaded and set watched in bulk, for the active profile. */
class ProgressTest : AppTest() {
    /**
     * Key "m5" locally and "movie:5" on the server; a 100-minute runtime.
     */
    private val movie = Media(Kind.Movie, 5, "Film", runtimeMin = 100)
    /**
     * With a 45-minute runtime, the bulk request sends a dur of 2700 seconds.
     */
    private val episode = Media(Kind.Episode, 7, "Folge", runtimeMin = 45, seriesId = 3, seriesTitle = "Serie")

    private suspend fun active() {
        c.saveServer(cfg.copy(profileKey = "k"))
        until { c.config.value != null && seen("GET /api/profiles").isNotEmpty() } // the account change has cleared progress
    }

    @Test fun refreshLoadsMediaAndBooks() = test {
        reply("GET /api/progress", """{"movie:5":{"pos":61.5,"dur":6000},"episode:7":{"watched":true},
            "audiobook:b1":{"pos":30,"dur":3600},"series:3":{}}""")
        active()
        c.refreshProgress()
        // Only movie and episode entries land here; the audiobook goes to bookProgress, and
        // "series:3" is dropped.
        assertEquals(setOf("m5", "e7"), c.progress.value.keys)
        // The position 61.5 s becomes 61 500 ms.
        assertEquals(61_500L, c.progress.value["m5"]!!.positionMs)
        assertEquals(30_000L, c.bookProgress.value["b1"]!!.positionMs)
    }

    @Test fun reportTakesServerAnswer() = test {
        reply("GET /api/progress", "{}")
        reply("POST /api/progress", """{"pos":31,"dur":2700,"title":"Folge","series":"Serie","seriesId":3}""")
        active()
        c.refreshProgress()
        // The local position is 30 s, but the server answers 31 s, and the stored value must
        // become 31 000 ms.
        c.report(episode, 30_000, 2_700_000)
        until { c.progress.value["e7"]?.positionMs == 31_000L && seen("POST /api/progress").isNotEmpty() }
        val sent = body("POST /api/progress")
        assertEquals("episode:7", sent["key"]!!.jsonPrimitive.content)
        // The episode's seriesId 3 is sent as a field of the request.
        assertEquals("3", sent["seriesId"]!!.jsonPrimitive.content)
        // The X-Profile header carries the profile key "k" that active() saved.
        assertEquals("k", seen("POST /api/progress").single().headers["X-Profile"])
    }

    @Test fun reportOffline_marksWatchedFrom92Percent() = test {
        reply("POST /api/progress", "", 500)
        active()
        // The server fails with 500. The position 5 600 000 of 6 000 000 ms is about 93 %, above
        // the 92 % mark, so the item is stored as watched with its position reset to 0.
        c.report(movie, 5_600_000, 6_000_000)
        until { seen("POST /api/progress").isNotEmpty() }
        val p = c.progress.value["m5"]!!
        assertEquals(true to 0L, p.watched to p.positionMs)
    }

    @Test fun bulkWatchedPostsAllThenReloads() = test {
        reply("POST /api/progress", "{}")
        reply("GET /api/progress", """{"movie:5":{"watched":true},"episode:7":{"watched":true}}""")
        active()
        // Sends one POST whose items map is keyed like "movie:5", then reloads progress once.
        c.progressRepo.setWatchedBulk(cfg, listOf(movie, episode), true)
        val items = body("POST /api/progress")["items"]!!.jsonObject
        assertEquals(setOf("movie:5", "episode:7"), items.keys)
        assertEquals("2700", items["episode:7"]!!.jsonObject["dur"]!!.jsonPrimitive.content)
        assertEquals(listOf(true, true), c.progress.value.values.map { it.watched })
        // Exactly one GET shows that the reload after the bulk post ran only once.
        assertEquals(1, seen("GET /api/progress").size)
    }
}
