/*
 * Checks MainActivity's video player and casting under Robolectric against a Stub server kept for
 * the whole class. mark() records the length of the stub's log before each test, so seen() looks
 * only at that test's requests. await() idles the main looper on every poll so that player events
 * and cast commands are handled. playerView() finds the PlayerView in the activity's view tree,
 * which lets tests show the controls, read the player's position or check that the player has left
 * the screen. close() closes the scenario each test opened.
 */
package app.cydavia

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** C1–C5: the video player and cast, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [PlayerTest.AnyThreadToast::class])
class PlayerTest {
    /** The compose test resumes effects on the thread that finished the request, not on main: let toasts be made there. */
    @Implements(Toast::class)
    class AnyThreadToast : ShadowToast() {
        /**
         * Returns the given looper, or the main one when it is null, so a toast made on a thread
         * without a looper still gets one.
         */
        @Implementation protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.getMainLooper()
    }

    @get:Rule val rule = createEmptyComposeRule()

    companion object {
        lateinit var stub: Stub
        @BeforeClass @JvmStatic fun up() { stub = Stub.start() }
        @AfterClass @JvmStatic fun down() = stub.stop()
    }

    /**
     * Set by the tests that launch the activity; when it stays null, close() does nothing.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    @After fun close() { scenario?.close() }

    /** Requests of this test only: the stand-in runs for the whole class. */
    private var from = 0
    @Before fun mark() { from = stub.log().size }

    /**
     * Compares the method exactly but the path only by prefix, so "/hls/" covers any HLS path. [f]
     * can add a check on the whole log entry.
     */
    private fun seen(method: String, path: String, f: (JsonObject) -> Boolean = { true }) =
        stub.log().drop(from).any { it.s("method") == method && it.s("path").startsWith(path) && f(it) }

    /**
     * Depth-first search: it returns the view itself if it is a PlayerView, otherwise the first
     * hit among its children in order, or null when there is none.
     */
    private fun playerView(v: View): PlayerView? =
        v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playerView(g.getChildAt(it)) } }

    /** A tap on the picture shows the controls: back, title, cast button, "Beenden"; they stay while the test uses them. */
    private fun controls() = scenario!!.onActivity { a -> playerView(a.window.decorView)!!.run { controllerShowTimeoutMs = 0; showController() } }

    /**
     * A missing key gives an empty string rather than an exception, so comparisons simply fail.
     */
    private fun JsonObject.s(k: String) = this[k]?.jsonPrimitive?.content.orEmpty()

    /** Polls with the main looper running (player events, cast commands) until [what] holds. */
    private fun await(what: () -> Boolean) = rule.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idle(); what() }

    /** Home's "Weiterschauen" tile plays "Der Leuchtturm" (m1) from its stored position. */
    private fun openPlayer() {
        Stub.seed(stub.pairedConfig())
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits for the tile's title text, then clicks the first node with that content
        // description. The player counts as open once the stream of movie 1 is requested.
        await { rule.onAllNodesWithText("Der Leuchtturm").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Der Leuchtturm")[0].performClick()
        await { seen("GET", "/stream/movie/1") }
    }

    @Test fun playAndLeave() {
        openPlayer()
        // The stream request must carry the stub's token as a Bearer authorization header.
        assertTrue(seen("GET", "/stream/movie/1") { it["headers"]!!.jsonObject.s("Authorization") == "Bearer ${stub.token}" })
        rule.onNodeWithText("Beenden").performClick()
        await {
            // Leaving must post progress for movie:1 with a position above zero.
            seen("POST", "/api/progress") {
                val b = it["body"]!!.jsonObject
                b.s("key") == "movie:1" && b.s("pos").toDouble() > 0
            }
        }
    }

    /** "Von vorne" counts for one start: afterwards home's tile resumes at the saved position. */
    @Test fun fromStartOnce() {
        val cfg = stub.pairedConfig()
        Stub.seed(cfg)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        await { rule.onAllNodesWithText("Filme").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Filme")[0].performClick()
        await { rule.onAllNodesWithContentDescription("Der Leuchtturm").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Der Leuchtturm")[0].performClick()
        await { rule.onAllNodesWithText("Von vorne").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Von vorne").performScrollTo().performClick()
        await { seen("GET", "/stream/movie/1") }
        controls()
        rule.onNodeWithText("Beenden").performClick()
        var player = true
        // Polls on the activity until its view tree no longer holds a PlayerView, that is, until
        // the player has been left.
        await { scenario!!.onActivity { a -> player = playerView(a.window.decorView) != null }; !player }
        // The player saves on every stall and on leaving: wait until its last save has reached the server.
        var saves = -1
        // Counts the progress posts and sleeps 500 ms per poll; the wait ends once two polls in a
        // row see the same count. For example, counts 2, 3, 3 end on the third poll. saves starts
        // at -1 so that the first poll never ends the wait.
        await { stub.log().count { it.s("method") == "POST" && it.s("path") == "/api/progress" }.let { n -> (n == saves).also { saves = n; Thread.sleep(500) } } }
        // Stores position 3000 of 6720 directly, so after the restart the tile must read Noch 62
        // Min. (6720 − 3000 = 3720 s = 62 minutes).
        stub.call("POST", "/api/progress", """{"key":"movie:1","pos":3000,"dur":6720,"title":"Der Leuchtturm"}""", profileKey = cfg.profileKey)
        scenario!!.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        await { rule.onAllNodesWithContentDescription("Aktualisieren").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Aktualisieren").performClick()
        await { rule.onAllNodesWithText("Noch 62 Min.").fetchSemanticsNodes().isNotEmpty() }
        // Marks again so the seen() below ignores the stream request of the first start.
        mark()
        rule.onAllNodesWithContentDescription("Der Leuchtturm")[0].performClick()
        await { seen("GET", "/stream/movie/1") }
        // currentPosition is in milliseconds: 3000 s is 3_000_000 ms, so the tile resumed at the
        // saved position rather than from the start.
        scenario!!.onActivity { a -> assertTrue(playerView(a.window.decorView)!!.player!!.currentPosition >= 3_000_000L) }
    }

    @Test fun directPlayErrorFallsBackToHls() {
        // "Das letzte Signal" (m4) has no file: its stream answers 404, a direct-play error.
        stub.call("POST", "/api/progress", """{"key":"movie:4","pos":900,"dur":7260,"title":"Das letzte Signal"}""",
            profileKey = stub.pairedConfig().profileKey)
        // The progress posted above puts movie 4 on home, which is where the test clicks it.
        Stub.seed(stub.pairedConfig())
        scenario = ActivityScenario.launch(MainActivity::class.java)
        await { rule.onAllNodesWithText("Das letzte Signal").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Das letzte Signal")[0].performClick()
        // ExoPlayer retries the failed load with delays on the paused Robolectric clock: move it on.
        await { ShadowSystemClock.advanceBy(Duration.ofMillis(200)); seen("GET", "/hls/movie/4/") }
        controls()
        rule.onNodeWithText("Beenden").performClick()
        // Ending must delete the HLS session, matched by the /hls/ prefix.
        await { seen("DELETE", "/hls/") }
    }

    @Test fun sendToTarget() {
        openPlayer()
        controls()
        // The cast button has no text: it is the clickable sibling of Beenden that is not Zurück.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("Beenden")) and !hasContentDescription("Zurück")).performClick()
        rule.onNodeWithText("Neu suchen").performClick()  // a first lookup that lands while the dialog is first composed is not drawn
        await { rule.onAllNodesWithText("Wohnzimmer (TV)").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Wohnzimmer (TV)").performClick()
        // The toast names the chosen target; AnyThreadToast allows the toast to be made off the
        // main thread.
        await { ShadowToast.getTextOfLatestToast() == "Läuft jetzt auf Wohnzimmer (TV)" }
        // Polls the TV's queue as tv-token with a one-second timeout; the queued command must name
        // movie:1.
        val cmd = Json.parseToJsonElement(stub.call("GET", "/api/cast/wait?timeout=1", asToken = "tv-token")).jsonObject
        assertEquals("movie:1", cmd.s("key"))
    }

    @Test fun tvReceivesCast() {
        val app = ApplicationProvider.getApplicationContext<CinxApp>()
        // Turns on the leanback feature, then swaps in a fresh AppContainer by reflection so the
        // container is built again with the feature set.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        CinxApp::class.java.getDeclaredField("container").apply { isAccessible = true }.set(app, AppContainer(app))
        val cfg = stub.pairedConfig()
        // The TV uses its own token, which the stream request must then carry.
        Stub.seed(cfg.copy(token = "tv-token"))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        await { rule.onAllNodesWithContentDescription("Kleine Fische").fetchSemanticsNodes().isNotEmpty() }
        // Casts movie:3 at 42.5 s to dev-tv; 42.5 s is 42_500 ms, the least position the player
        // must report.
        stub.call("POST", "/api/cast/send", """{"target":"dev-tv","kind":"movie","key":"movie:3","title":"Kleine Fische","pos":42.5}""",
            profileKey = cfg.profileKey)
        await { seen("GET", "/stream/movie/3") { it["headers"]!!.jsonObject.s("Authorization") == "Bearer tv-token" } }
        scenario!!.onActivity { a -> assertTrue(playerView(a.window.decorView)!!.player!!.currentPosition >= 42_500L) }
        assertEquals(null, app.container.playChoices["m3"]?.startMs)  // the cast's position counts for this start only
    }
}
