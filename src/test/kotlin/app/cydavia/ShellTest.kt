/*
 * UI tests of first start, pairing, profile PIN entry, theme and speed settings, and managing
 * several server entries. Each test starts MainActivity itself through launch, while the empty
 * compose rule only gives access to nodes. launch first removes every stored server and resets the
 * theme, because the DataStore keeps them between tests. It then seeds an entry if one is given
 * and starts the activity. The main looper stays paused under Robolectric, so helpers that wait on
 * app state idle it on every poll before reading the container's state.
 */
package app.cydavia

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.cydavia.data.ServerConfig
import app.cydavia.ui.HK
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Start, pairing, profiles, home and settings (JOBS A1-A3, A5-A8, B1) through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellTest {
    companion object {
        lateinit var stub: Stub
        @BeforeClass @JvmStatic fun up() { stub = Stub.start() }
        @AfterClass @JvmStatic fun down() = stub.stop()
    }

    // Effects run on the main looper as in the app (the test dispatcher would resume them off the main thread).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    /**
     * This is re-read on every access, so polls always see the current container.
     */
    private val app get() = ApplicationProvider.getApplicationContext<CinxApp>().container
    /**
     * The !! throws while the app state has not loaded yet, so this is only read after launch has
     * waited for it.
     */
    private val state get() = app.state.value!!

    /** Clears what earlier tests stored (the DataStore outlives the test), seeds [cfg] and starts the app. */
    private fun launch(cfg: ServerConfig?) {
        // Waits for the first non-null state so the stored server list is known before each entry
        // is removed. Resetting the theme to "system" stops an earlier test's choice from showing
        // up here.
        val job = app.scope.launch { app.state.first { it != null }!!.servers.forEach { app.removeServer(it.id) }; app.setTheme("system") }
        // The job runs in the app's scope and only advances when the main looper is idled. This
        // loop has no time limit of its own.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // With null no entry is stored, so the app opens on the server form as on a first start.
        if (cfg != null) Stub.seed(cfg)
        ActivityScenario.launch(MainActivity::class.java)
    }
    /**
     * Uses substring matching, so for example "Adresse," finds a longer field label.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(60_000) { shows(text) }
    /**
     * Idles the main looper before each check so that state changes posted to it are applied
     * before c is read.
     */
    private fun until(c: () -> Boolean) = compose.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idle(); c() }
    /**
     * Throws unless exactly one node contains the text.
     */
    private fun click(text: String) = compose.onNodeWithText(text, substring = true).performClick()

    @Test fun firstStartPairsByCode() {
        launch(null)
        waitFor("Server verbinden")
        // On first start the server screen must offer no Zurück button.
        assertEquals(0, compose.onAllNodesWithContentDescription("Zurück").fetchSemanticsNodes().size)
        compose.onNodeWithText("Adresse,", substring = true).performTextInput(stub.url)
        // The server rejects 111 111 and accepts 482 913. The field keeps the wrong code
        // afterwards, which is why the next step finds the field by that code.
        compose.onNodeWithText("Kopplungscode oder Token").performTextInput("111 111")
        click("Koppeln")
        waitFor("Kopplungscode ungültig")
        compose.onNodeWithText("111 111").performTextReplacement("482 913")
        click("Koppeln")
        waitFor("Wer schaut?")
        // Takes the most recent /api/pair request, because the failed attempt is logged before it.
        // Its body must contain the app's device name.
        val pair = stub.log().last { it["path"]!!.jsonPrimitive.content == "/api/pair" }
        assertTrue(app.deviceName in pair["body"].toString())
        assertEquals(stub.url, state.active!!.serverUrl)
    }

    @Test fun pinProfileReachesHome() {
        // A paired entry with no profile opens the profile picker rather than home.
        launch(stub.pairedConfig(profile = null))
        waitFor("Wer schaut?")
        click("Ben")
        waitFor("PIN eingeben")
        // Entering 9999 is wrong, and the pad shows an error.
        repeat(4) { click("9") }
        waitFor("Falsche PIN")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) // the pad clears the digits 250 ms after an error
        "1234".forEach { click(it.toString()) }
        waitFor("Neu hinzugefügt")
        waitFor("Sternenstaub") // Ben's resume tile
        assertTrue(shows("Weiterschauen"))
        // After the correct PIN for Ben, the active entry holds profile id p2.
        assertEquals("p2", state.active!!.profileId)
    }

    @Test fun themeAndBookSpeed() {
        launch(null)
        // With no server stored, the app opens on settings, where the theme choices are.
        waitFor("Design")
        // With this class's screen qualifiers, the TV size option must not be shown.
        assertTrue(!shows("Grösse auf dem TV"))
        click("Dunkel")
        // Both the stored theme and HK.light must change before the next click.
        until { state.theme == "dark" && !HK.light }
        click("Hell")
        click("1,5×")
        // Three settings are checked in a single wait, because each one is stored asynchronously.
        until { state.theme == "light" && HK.light && state.bookSpeed == 1.5f }
    }

    /**
     * Goes from home to the picker to settings, adds a second entry for the same server under
     * another host name, switches back, and then removes the active entry.
     */
    @Test fun enterSwitchAndDeleteServers() {
        launch(stub.pairedConfig())
        waitFor("Weiterschauen")
        click("Profil wechseln")
        waitFor("Wer schaut?")
        click("·  wechseln") // the picker's server pill leads to settings
        waitFor("Server verbinden")
        val other = stub.url.replace("127.0.0.1", "localhost")
        compose.onNodeWithText("Adresse,", substring = true).performTextInput(other.removePrefix("http://"))
        // A token is given here instead of a pairing code, so the button is Speichern rather than
        // Koppeln.
        compose.onNodeWithText("Kopplungscode oder Token").performTextInput("tablet-token")
        click("Speichern")
        // The seeded entry has id "stub", so a different active id means the new entry was
        // selected.
        until { state.servers.size == 2 && state.activeId != "stub" }
        assertEquals(other, state.active!!.serverUrl)
        waitFor("Wer schaut?") // the new entry has no profile yet
        click("·  wechseln")
        waitFor("Server verbinden")
        // The entry list shows the seeded entry by its name "Stub", and clicking it makes it
        // active again.
        compose.onNodeWithText("Stub").performClick()
        until { state.activeId == "stub" }
        compose.onAllNodesWithContentDescription("Entfernen")[0].performClick()
        // After the first Entfernen, one entry is left and the localhost entry is active. That
        // entry has no profile, so the picker follows.
        until { state.servers.size == 1 && state.active!!.displayName == "localhost" }
        waitFor("Wer schaut?")
    }
}
