/*
 * Drives MainActivity's audiobook screens under Robolectric against a Stub server that is started
 * once for the class, checking both what the UI shows and which requests the app sent. Each test
 * seeds a paired config, launches the activity and opens the Hörbücher tab through books(), which
 * also builds a BookService and registers its binder so the player's controller can bind to it.
 * The waiting helpers idle the paused main looper in 20 ms steps while they poll, because the
 * app's coroutines resume there. sent() then searches the stub's request log for a matching call,
 * and release() destroys the service that the test built.
 */
package app.cydavia

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.cydavia.audio.BookService
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The fixed screen size decides how much of each list fits without scrolling. AnyThreadToast lets
 * toasts be created on whatever thread the compose test resumes effects on.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [PlayerTest.AnyThreadToast::class])
class BooksTest {
    /**
     * The rule launches nothing itself: each test starts MainActivity through ActivityScenario,
     * and compose finds whatever content that activity sets.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * One Stub serves every test of the class, so its request log still holds the calls of earlier
     * tests; sent() searches it from the end.
     */
    companion object {
        lateinit var stub: Stub
        @BeforeClass @JvmStatic fun up() { stub = Stub.start() }
        @AfterClass @JvmStatic fun down() = stub.stop()
    }

    /** Waits for [cond] while the main looper runs (coroutines of the app resume on it). */
    private fun until(cond: () -> Boolean) = compose.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); cond() }
    /**
     * Matches substrings, so a text counts as shown when any node's text contains it. Fetching
     * nodes does not fail on zero matches, which keeps this usable inside a poll.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** Waits for [text], scrolling the first list to it when it lies beyond the screen. */
    private fun see(text: String) = until {
        // Either the text is already on screen or scrolling the first scrollable node to it
        // succeeds. runCatching turns a failing scroll into one more round of the poll.
        shown(text) || runCatching { compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }
    /**
     * see() accepts a substring, but the click goes to the first node whose whole text equals
     * [text].
     */
    private fun tap(text: String) { see(text); compose.onAllNodesWithText(text)[0].performClick() }
    /** Clicks by content description, e.g. a cover (book, series) or an icon button. */
    private fun press(title: String) {
        until { compose.onAllNodesWithContentDescription(title).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(title)[0].performClick()
    }
    /**
     * A getter rather than a stored value, so tvCastStartsBook reads the container it swapped in.
     */
    private val app get() = ApplicationProvider.getApplicationContext<CinxApp>().container
    /**
     * Targets the single node with a set-text action. Clearing first makes each call replace the
     * query instead of appending to it.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(text) }
    /**
     * Opens the books tab, presses the cover, taps Fortsetzen and waits until the player state
     * holds that book. It returns the BookService from books() so callers can inspect its
     * sessions.
     */
    private fun play(title: String) = books().also { press(title); tap("Fortsetzen"); until { app.books.state.value.book?.title == title } }
    /**
     * Polls for the latest logged request with this method whose path contains [path] and whose
     * query plus body contain every [body] fragment; with no fragments, all() is true and method
     * and path suffice. The method is compared as JSON text with its quotes, e.g. the element GET
     * prints as "GET".
     */
    private fun sent(method: String, path: String, vararg body: String): JsonObject {
        var hit: JsonObject? = null
        until {
            hit = stub.log().lastOrNull { "${it["method"]}" == "\"$method\"" && "${it["path"]}".contains(path) && body.all { b -> "${it["query"]}${it["body"]}".contains(b) } }
            hit != null
        }
        // Non-null here: until returns only after the condition saw a hit, and waitUntil throws on
        // timeout before reaching this line.
        return hit!!
    }
    /**
     * Holds the controller built by the latest books() call so that release() can destroy it.
     */
    private var service: ServiceController<BookService>? = null
    @After fun release() { service?.destroy() }  // a session id is taken until its session is released

    /** Robolectric binds services with a null name unless told the component; BookPlayer's controller needs it. */
    private fun books(): BookService {
        val ctx = ApplicationProvider.getApplicationContext<CinxApp>()
        // create() runs the service's onCreate; the controller is kept for release().
        val svc = Robolectric.buildService(BookService::class.java).create().also { service = it }.get()
        // Registers this instance's binder for the BookService component, so a bind to that
        // component receives it.
        shadowOf(ctx).setComponentNameAndServiceForBindService(ComponentName(ctx, BookService::class.java), svc.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        // Seeds the paired config before the activity launches, so MainActivity starts with it.
        Stub.seed(stub.pairedConfig())
        ActivityScenario.launch(MainActivity::class.java)
        tap("Hörbücher")
        return svc
    }

    /**
     * All five texts must appear, each waited for in turn and scrolled to in the first list.
     */
    @Test fun booksListBooksAndSeries() {
        books()
        see("Weiterhören"); see("Sturmflut"); see("Leuchtfeuer"); see("Die Inselchroniken"); see("2 Bücher")  // the author card's count: the Weiterhören tile names the author too
    }

    @Test fun seriesListsItsBooks() {
        books(); press("Die Inselchroniken")
        // Pressing the series cover must query /abs/items with series.s1 in the query or body. The
        // list must then show Sturmflut while Leuchtfeuer, listed on the books tab, is gone.
        sent("GET", "/abs/items", "series.s1")
        until { shown("Sturmflut") && !shown("Leuchtfeuer") }
    }

    @Test fun detailMarksHeard() {
        // The Gehört action must post progress for audiobook:b2. The fragment keeps the JSON
        // quoting, so the body must hold "watched":true with no space after the colon.
        books(); press("Leuchtfeuer"); see("Teil 2"); tap("Gehört")
        sent("POST", "/api/progress", "audiobook:b2", "\"watched\":true")
    }

    @Test fun playShowsChaptersAndSkips() {
        // Kapitel is tapped twice, once to open the chapter list (checked through Kapitel 4) and
        // once to close it again.
        play("Sturmflut"); tap("Kapitel"); see("Kapitel 4"); tap("Kapitel")
        val st = app.books.state.value
        press("Nächstes Kapitel")
        // The skip must land exactly on the start of the chapter after the one read before
        // pressing, e.g. from index 0 on chapters[1].start.
        until { app.books.state.value.position == st.book!!.chapters[st.chapterIndex + 1].start }
    }

    @Test fun sessionServesThePlayer() {
        val ctx = ApplicationProvider.getApplicationContext<CinxApp>()
        // Lists the services in this package that answer MediaSessionService's interface; single()
        // throws unless there is exactly one, and that one must be BookService.
        val declared = ctx.packageManager.queryIntentServices(Intent(MediaSessionService.SERVICE_INTERFACE).setPackage(ctx.packageName), 0)
        check(declared.single().serviceInfo.name == BookService::class.java.name)
        val svc = play("Sturmflut")
        // One of the service's sessions must wrap the very player object of app.books (identity,
        // ===) and have a controller connected.
        until { svc.sessions.any { it.player === app.books.player && it.connectedControllers.isNotEmpty() } }
    }

    @Test fun pauseReportsProgress() {
        // Under Robolectric the audio sink swallows the buffer at once, so the player plays only for moments between
        // bufferings: the pause (as the button's toggle does it) is made in the first such moment.
        var paused = 0L
        app.books.player.addListener(object : Player.Listener {
            // The check on paused == 0L makes the toggle run only on the first start. The time is
            // taken before toggle(), so a report caused by the pause carries a t at or after it.
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying && paused == 0L) { paused = System.currentTimeMillis(); app.books.toggle() } }
        })
        play("Sturmflut")
        // Waits until the listener has paused and the player no longer wants to play.
        until { paused > 0 && !app.books.player.playWhenReady }
        // The reported t, read through its JSON text, must not be earlier than the pause, so a
        // report made before the pause does not count.
        check(sent("POST", "/api/progress", "audiobook:b1")["t"].toString().toLong() >= paused)
    }

    @Test fun speakerHandoffAndBack() {
        play("Sturmflut"); tap("Gerät"); tap("Neu suchen"); tap("Küche")  // see sendBookToTv
        // Picking Küche must ask the server to play b1 on the speaker cast-kueche. Choosing Dieses
        // Gerät afterwards must send that speaker a stop command.
        sent("POST", "/api/speakers/play", "cast-kueche", "b1")
        tap("Küche"); tap("Dieses Gerät")
        sent("POST", "/api/speakers/cmd", "cast-kueche", "stop")
    }

    @Test fun sendBookToTv() {
        // Playback must be wanted before casting, so the last check shows that casting paused it.
        play("Sturmflut"); until { app.books.player.playWhenReady }
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasContentDescription("Wiedergabe beenden")) and !hasContentDescription("Schliessen"))[0].performClick()  // the cast button
        tap("Neu suchen")  // under the compose test a first lookup that lands while the dialog is first composed is not drawn
        tap("Wohnzimmer (TV)")
        sent("POST", "/api/cast/send", "dev-tv")
        // Reads the command queued for the TV by polling the wait endpoint as tv-token with a
        // one-second timeout. Its kind and key must name this book.
        val cmd = Json.parseToJsonElement(stub.call("GET", "/api/cast/wait?timeout=1", asToken = "tv-token")).jsonObject
        check(cmd["kind"]!!.jsonPrimitive.content == "audiobook" && cmd["key"]!!.jsonPrimitive.content == "audiobook:b1")
        until { !app.books.player.playWhenReady }
    }

    @Test fun searchFindsBookOrNothing() {
        books(); tap("Suchen & anfragen"); type("Sturmflut")
        // Typing Sturmflut must show its cover by content description. Replacing the query with
        // Xylophon must show the empty-result text.
        until { compose.onAllNodesWithContentDescription("Sturmflut").fetchSemanticsNodes().isNotEmpty() }
        type("Xylophon"); see("Nichts gefunden in deinen Hörbüchern")
    }

    @Test fun requestPostsBook() {
        books(); tap("Suchen & anfragen"); type("Ebbe"); tap("Anfragen")
        // The request must carry B0STUB0001 in its query or body, and the button must then read
        // Angefragt.
        sent("POST", "/rmab/requests", "B0STUB0001"); see("Angefragt")
    }

    @Test fun tvCastStartsBook() {
        val ctx = ApplicationProvider.getApplicationContext<CinxApp>()
        // Makes the device report the leanback (TV) feature.
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // Replaces the app's private container with a fresh AppContainer by reflection, so the
        // container is built again after the feature is set.
        CinxApp::class.java.getDeclaredField("container").run { isAccessible = true; set(ctx, AppContainer(ctx)) }
        books()
        val cfg = app.config.value!!
        // Sends a cast of b2 (Leuchtfeuer) at position 60 to dev-test as tablet-token, using the
        // config's profile key. The app must then open that book on its own.
        stub.call("POST", "/api/cast/send", """{"target":"dev-test","kind":"audiobook","key":"audiobook:b2","title":"Leuchtfeuer","pos":60}""", cfg.profileKey, "tablet-token")
        until { shown("Teil 1") }  // no scrolling: on TV, focus scrolls the list back and the search never ends
        check(app.books.state.value.book?.id == "b2")
    }
}
