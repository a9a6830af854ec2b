/*
 * Tests BookPlayer's position, chapter, sleep and speaker rules. The book has tracks starting at
 * 0, 1800 and 3000 s and chapters spanning 0–600, 600–2000 and 2000–3600 s. A book position is
 * mapped to the track with the latest start not after it, plus an offset into that track.
 * BookService is made unbindable, so only the in-process player is used. Speaker tests script
 * /api/speakers routes on AppTest's server, then check that a hand-off pauses the local player and
 * that handing back resumes it at the speaker's position.
 */
package app.cydavia.audio

import android.content.ComponentName
import app.cydavia.data.AppTest
import app.cydavia.data.Book
import app.cydavia.data.BookChapter
import app.cydavia.data.BookTrack
import app.cydavia.data.Speaker
import app.cydavia.data.Speakers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** D4, D5: BookPlayer's rules on a book of three tracks and three chapters (the audio itself never loads). */
class BookPlayerTest : AppTest() {
    private val book = Book(id = "b1", title = "Buch", duration = 3600.0,
        tracks = listOf(BookTrack("t0", 0.0), BookTrack("t1", 1800.0), BookTrack("t2", 3000.0)),
        chapters = listOf(BookChapter(0.0, 600.0), BookChapter(600.0, 2000.0), BookChapter(2000.0, 3600.0)))
    private val p get() = c.books

    /**
     * Waits until all three tracks are queued, because the assertions read the player's index and
     * position right away.
     */
    private suspend fun play(at: Double) {
        p.play(cfg, book, at, 1f)
        until { p.player.mediaItemCount == 3 }
    }

    @Before fun noSession() = shadowOf(app).declareComponentUnbindable(ComponentName(app, BookService::class.java))
    /**
     * Each test releases the player it used.
     */
    @After fun release() = p.player.release()

    @Test fun startIsClampedAndMappedOntoTrack() = test {
        // A start of 3598 s is clamped to 3595 s, which falls in track 2 (starting at 3000), 595
        // 000 ms in.
        play(3598.0)
        assertEquals(2, p.player.currentMediaItemIndex)
        assertEquals(595_000L, p.player.currentPosition)
        until { p.state.value.position == 3595.0 }
    }

    @Test fun chapterSkip() = test {
        play(610.0)
        p.chapter(-1) // 10 s into chapter 2: back to its start
        assertEquals(600.0, p.state.value.position, 0.0)
        p.chapter(-1) // at its start: to chapter 1
        assertEquals(0.0, p.state.value.position, 0.0)
        // Skipping past the last chapter lands on chapter 3's start at 2000 s. That is in t1
        // (1800–3000), so the item index is 1.
        p.chapter(5)
        assertEquals(2000.0, p.state.value.position, 0.0)
        assertEquals(1, p.player.currentMediaItemIndex)
    }

    @Test fun sleepTimerStopsAtChapterEnd() = test {
        play(599.6)
        p.sleep(-1) // fires half a second before the end of chapter 1 at 600 s
        // While armed for the chapter end, sleepAt is -1. It becomes 0 once the timer has fired
        // and playback is paused.
        assertEquals(-1L, p.state.value.sleepAt)
        until { p.state.value.sleepAt == 0L }
        assertFalse(p.player.playWhenReady)
    }

    @Test fun handOffToSpeakerAndBack() = test {
        reply("GET /api/speakers", """{"speakers":[{"id":"sp1","name":"Küche"}]}""")
        reply("POST /api/speakers/play", """{"speaker":{"id":"sp1","name":"Küche"},"bookId":"b1","pos":1234,"state":"playing","volume":20}""")
        reply("POST /api/speakers/cmd", """{"state":"stopped"}""")
        // the speaker's status: it has moved on into track 2
        reply("GET /api/speakers/status", """{"speaker":{"id":"sp1","name":"Küche"},"pos":1900,"state":"playing","volume":20}""")
        play(1234.0)
        p.toSpeaker(Speakers(cfg).list().single())
        // The volume of 20 only arrives from the play reply, so seeing it means the hand-off has
        // finished.
        until { p.state.value.volume == 20 }
        assertEquals("sp1", p.state.value.speakerId)
        assertFalse(p.player.playWhenReady)
        val sent = body("POST /api/speakers/play")
        // The speaker must be told the local position at the moment of hand-off, within 0.5 s.
        assertEquals(1234.0, sent["pos"]!!.jsonPrimitive.content.toDouble(), 0.5)

        // Status polling moves the shown position to the speaker's 1900 s.
        until { p.state.value.position >= 1900.0 }
        p.toDevice()
        until { seen("POST /api/speakers/cmd").isNotEmpty() }
        assertEquals(null, p.state.value.speakerId)
        assertEquals(true, p.player.playWhenReady)
        // 1900 s falls in t1 (1800–3000), so the local player resumes on item 1. A 5 s tolerance
        // allows for playback moving on.
        assertEquals(1, p.player.currentMediaItemIndex)
        assertEquals(1900.0, p.state.value.position, 5.0)
    }

    @Test fun stopOnSpeakerSavesSpeakerPosition() = test {
        reply("POST /api/speakers/play", """{"speaker":{"id":"sp1","name":"Küche"},"bookId":"b1","pos":1234,"state":"playing"}""")
        reply("GET /api/speakers/status", """{"speaker":{"id":"sp1","name":"Küche"},"pos":1900,"state":"paused"}""")
        reply("POST /api/progress", "{}")
        play(1234.0)
        p.toSpeaker(Speaker("sp1", "Küche"))
        until { p.state.value.position == 1900.0 }
        p.stop()
        // Two progress posts are expected. The last one must carry the speaker's 1900 s, not the
        // local 1234 s.
        until { seen("POST /api/progress").size == 2 }
        val saved = Json.parseToJsonElement(seen("POST /api/progress").last().body!!.utf8()).jsonObject
        assertEquals(1900.0, saved["pos"]!!.jsonPrimitive.content.toDouble(), 0.0)
    }
}
