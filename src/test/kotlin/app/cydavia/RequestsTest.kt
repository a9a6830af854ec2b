/*
 * Compose UI tests that drive MainActivity against the Python server started by Stub, then check
 * both the screen and what that server recorded. The companion starts one server process for the
 * whole class. For each test, rule order 0 stores a paired server entry with a chosen profile, and
 * then order 1 launches the activity, so every test begins at home. The helpers poll for up to 60
 * s for nodes to appear and scroll lazy lists until a row exists. Effects are confirmed through
 * the server's request log or its Radarr and SABnzbd endpoints.
 */
package app.cydavia

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

/** Requests (E1–E4) and downloads (F1–F2), each started from home as a user would. */
@RunWith(AndroidJUnit4::class)
class RequestsTest {
    companion object {
        lateinit var stub: Stub
        @BeforeClass @JvmStatic fun up() { stub = Stub.start() }
        @AfterClass @JvmStatic fun down() = stub.stop()
    }

    /**
     * The entry must be stored before the activity is created. Order 0 makes this rule run before
     * the compose rule at order 1, which launches MainActivity. pairedConfig already picks a
     * profile on the server, so the app starts at home and not at the picker.
     */
    @get:Rule(order = 0) val seed = object : ExternalResource() { override fun before() = Stub.seed(stub.pairedConfig()) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Passes once at least one node matches and throws when 60 s pass without a match.
     */
    private fun waitFor(m: SemanticsMatcher) = compose.waitUntil(60_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Used for effects that show on the server rather than on screen, such as entries in the
     * request log.
     */
    private fun waitForServer(check: () -> Boolean) = compose.waitUntil(60_000, check)
    /** Scrolls the screen's list until [m] is shown; rows appear only once loaded, so it retries. */
    private fun scrollTo(m: SemanticsMatcher) = compose.waitUntil(60_000) {
        // Uses the first scrollable node. performScrollToNode throws while the wanted row is not
        // in the list yet, and runCatching turns that into false so waitUntil tries again.
        runCatching { compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(m) }.isSuccess
    }
    /**
     * Requiring a click action keeps the match to the tab itself. The wait covers the tab bar not
     * being composed yet.
     */
    private fun open(tab: String) { waitFor(hasText(tab) and hasClickAction()); compose.onNode(hasText(tab) and hasClickAction()).performClick() }
    /**
     * onNode needs exactly one text field on screen. An empty query only clears the field, which
     * brings back the unfiltered rows.
     */
    private fun search(q: String) = compose.onNode(hasSetTextAction()).run { performTextClearance(); if (q.isNotEmpty()) performTextInput(q) }
    /** A poster or cover tile (its image carries the title), scrolled into view. */
    private fun tile(title: String) = (hasContentDescription(title) and hasClickAction()).let { scrollTo(it); compose.onNode(it) }
    /**
     * The log keeps path and query as separate fields, so only the exact path counts, whatever
     * query was sent. The !! throw if an entry lacks either key.
     */
    private fun logged(method: String, path: String) = stub.log().any { it["method"]!!.jsonPrimitive.content == method && it["path"]!!.jsonPrimitive.content == path }

    @Test fun discoverRowsAndLog() {
        open("Anfragen")
        scrollTo(hasText("Letzte Anfragen"))
        waitFor(hasText("von Ben"))
        scrollTo(hasText("Im Trend diese Woche"))
        waitFor(hasText("Nebelwald"))
    }

    /**
     * A query with no matches first shows the empty-list text. Then a real title is opened and
     * requested.
     */
    @Test fun searchAndRequestMovie() {
        open("Anfragen")
        search("Xyzzy")
        waitFor(hasText("Kein Film gefunden."))
        search("Nebelwald")
        tile("Nebelwald").performClick()
        // The request button is only clicked once it is enabled, so the click does not land before
        // the detail screen allows a request.
        waitFor(hasText("Anfragen") and isEnabled() and hasClickAction())
        compose.onNode(hasText("Anfragen") and hasClickAction()).performClick()
        waitFor(hasText("Angefragt"))
        // The label alone does not prove the POST went out, so this waits for it in the server
        // log.
        waitForServer { logged("POST", "/api/requests") }
        // Afterwards the server's Radarr movie list must contain an entry with tmdbId 91001.
        val movies = Json.parseToJsonElement(stub.call("GET", "/radarr/api/v3/movie")).jsonArray
        assert(movies.any { it.jsonObject["tmdbId"]!!.jsonPrimitive.content == "91001" })
    }

    /**
     * The audiobook detail uses a different button label, and the request goes to /rmab/requests
     * rather than /api/requests.
     */
    @Test fun requestAudiobook() {
        open("Anfragen")
        search("Ebbe")
        tile("Ebbe").performClick()
        compose.onNode(hasText("Anfordern")).performClick()
        waitForServer { logged("POST", "/rmab/requests") }
        waitFor(hasText("Angefragt"))
        // Clearing the search brings back the default rows, where the request is listed with the
        // seeded profile's name.
        search("")
        scrollTo(hasText("Angefragt · Anna"))
    }

    @Test fun downloadsPauseAndCancel() {
        open("Downloads")
        waitFor(hasText("Hafenkante Nord S02E02 German 1080p WEB h264"))
        // Pausieren: [0] is the whole queue, [1] the first row (q1); Abbrechen [1] is the second row (q2).
        compose.onAllNodes(hasContentDescription("Pausieren"))[1].performClick()
        compose.onAllNodes(hasContentDescription("Abbrechen"))[1].performClick()
        // Cancelling asks for confirmation first, and the DELETE-like effect only happens after
        // this click.
        compose.onNode(hasText("Ja, abbrechen")).performClick()
        // Reads the SABnzbd queue from the server and maps each nzo_id to its status. The check
        // passes once q1 reports Paused and q2 is gone from the queue entirely.
        waitForServer {
            val slots = Json.parseToJsonElement(stub.call("GET", "/sab/api?mode=queue&output=json")).jsonObject["queue"]!!.jsonObject["slots"]!!.jsonArray
                .associate { it.jsonObject["nzo_id"]!!.jsonPrimitive.content to it.jsonObject["status"]!!.jsonPrimitive.content }
            slots["SABnzbd_nzo_q1"] == "Paused" && "SABnzbd_nzo_q2" !in slots
        }
        // The downloads screen must still scroll to its history section after the changes.
        scrollTo(hasText("Verlauf"))
    }
}
