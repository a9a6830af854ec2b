/*
 * Walks through MainActivity's movie and series library, search and movie details against a Stub
 * server shared by every test of the class. It waits on semantics matchers rather than fixed
 * delays. start() seeds a paired config, launches the activity and clicks the first node that
 * matches the entry it is given. tap() waits for a clickable match, scrolls it into view and
 * clicks it. Some tests also read the stub's request log or the app container to check what the
 * app sent or stored.
 */
package app.cydavia

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.cydavia.data.Library
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** B2–B5: library, search and title details, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class BrowseTest {
    @get:Rule val rule = createEmptyComposeRule()

    companion object {
        lateinit var stub: Stub
        @BeforeClass @JvmStatic fun up() { stub = Stub.start() }
        @AfterClass @JvmStatic fun down() = stub.stop()
    }

    /**
     * True when any node matches. Fetching nodes does not fail on zero matches, so this also
     * serves assertFalse.
     */
    private fun has(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun await(m: SemanticsMatcher) = rule.waitUntil(60_000) { has(m) }
    private fun click(text: String) = tap(hasText(text))
    /**
     * Requiring a click action skips plain text nodes with the same text. performScrollTo brings
     * the target into view before the click.
     */
    private fun tap(m: SemanticsMatcher) { await(m and hasClickAction()); rule.onAllNodes(m and hasClickAction()).onFirst().performScrollTo().performClick() }
    /**
     * Scrolls only the first scrollable node, so [m] is reached only if it lies in that list.
     */
    private fun scrollTo(m: SemanticsMatcher) = rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(m)

    /** Starts at home (profile Anna) and opens the entry [m] there. */
    private fun start(m: SemanticsMatcher) {
        Stub.seed(stub.pairedConfig())
        ActivityScenario.launch(MainActivity::class.java)
        await(m); rule.onAllNodes(m).onFirst().performClick()
    }

    /** Opens the details of [title] from the movie library. */
    private fun openMovie(title: String) { start(hasText("Filme")); tap(hasContentDescription(title)); await(hasText("Abspielen")) }

    @Test fun browseMovies() {
        start(hasText("Filme"))
        await(hasText("Sternenstaub"))
        // Switching the order from Neu hinzugefügt to A–Z must show the text K. The Angefangen
        // filter must then read 1 von 3 and keep Der Leuchtturm but not Sternenstaub.
        click("Neu hinzugefügt"); click("A–Z")
        await(hasText("K"))
        click("Angefangen")
        await(hasText("1 von 3"))
        assertFalse(has(hasText("Sternenstaub")))
        assertTrue(has(hasText("Der Leuchtturm")))
    }

    @Test fun libraryLoadRestartedByConfigChange() {
        Stub.seed(stub.pairedConfig())
        ActivityScenario.launch(MainActivity::class.java)
        await(hasText("Filme"))
        val app = ApplicationProvider.getApplicationContext<CinxApp>().container
        // Waits for the config to report radarr before dropping the Library cache, so the
        // catalogue load starts on the click that follows.
        rule.waitUntil(60_000) { app.config.value?.radarr == true }
        Library.invalidate()
        // With the stub frozen that load hangs, and seeding a copy with sonarr off changes the
        // config meanwhile. The finally block unfreezes even when a step fails.
        stub.freeze(true)
        try {
            rule.onAllNodes(hasText("Filme")).onFirst().performClick()  // the catalogue's load hangs, and a config change restarts it
            await(hasText("Alle Genres"))
            Stub.seed(app.config.value!!.copy(sonarr = false))
            rule.waitForIdle()
        } finally { stub.freeze(false) }
        // Once unfrozen, the movies must load, and no text containing composition may be on
        // screen.
        await(hasText("Sternenstaub"))
        assertFalse(has(hasText("composition", substring = true)))
    }

    @Test fun searchByTitle() {
        start(hasContentDescription("Suchen"))
        await(hasSetTextAction())
        // Each replacement swaps the whole query. The lower-case leucht must find Der Leuchtturm,
        // and zzz must show a Nichts gefunden message.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("leucht")
        await(hasText("Der Leuchtturm"))
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("zzz")
        await(hasText("Nichts gefunden", substring = true))
    }

    @Test fun seriesEpisodes() {
        start(hasText("Serien"))
        tap(hasContentDescription("Hafenkante Nord"))
        scrollTo(hasText("Staffel 1"))
        // Switching the season picker from Staffel 1 to Staffel 2 must list 1. Flut, and 2. Ebbe
        // must not be shown.
        click("Staffel 1"); click("Staffel 2")
        scrollTo(hasText("1. Flut"))
        assertFalse(has(hasText("2. Ebbe")))
    }

    @Test fun markMovieWatched() {
        openMovie("Sternenstaub")
        // Before the click, no node has the content description Gesehen. Afterwards one must, and
        // a POST whose body holds movie:2 must reach the stub.
        assertFalse(has(hasContentDescription("Gesehen")))
        click("Gesehen")
        await(hasContentDescription("Gesehen"))
        rule.waitUntil(60_000) { stub.log().any { it["method"]!!.jsonPrimitive.content == "POST" && it["body"].toString().contains("movie:2") } }
    }

    @Test fun playStoresChoice() {
        openMovie("Sternenstaub")
        click("Abspielen")
        rule.waitUntil(60_000) { stub.log().any { it["path"]!!.jsonPrimitive.content == "/stream/movie/2" } }
        val app = ApplicationProvider.getApplicationContext<CinxApp>().container
        // Playing without Von vorne must store a choice for m2 with fromStart false. assertEquals
        // with false also fails when no choice is stored, since null differs from false.
        assertEquals(false, app.playChoices["m2"]?.fromStart)
    }
}
