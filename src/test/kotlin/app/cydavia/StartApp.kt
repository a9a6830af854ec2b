/*
 * Runs the app once for manual inspection of its first screen. It starts its own server process
 * and always stops it in finally, even when waiting times out. The "paired" system property
 * decides whether an entry is seeded and with which profile and PIN. A settle loop reads all texts
 * from the unmerged semantics tree until they stop changing. Then the window is copied to a
 * bitmap, which NATIVE graphics mode lets Robolectric draw in real pixels.
 */
package app.cydavia

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app (README "Start"): MainActivity against the stand-in server, first start (settings), or with
 * -Dpaired=Anna (or Ben:1234, or "" for no profile) a paired server entry. Leaves target/start.png and
 * prints the texts on screen.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    /**
     * ActivityScenario starts the activity, so this rule only provides node lookups and waitUntil.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Collects texts depth first: a node's own Text entries, then its editable text, with blank
     * strings dropped, then each child's texts in order.
     */
    private fun texts(n: SemanticsNode): List<String> = (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()).filter { it.isNotBlank() } + n.children.flatMap { texts(it) }

    @Test fun start() {
        val stub = Stub.start()
        try {
            // "Ben:1234" gives profile Ben and PIN 1234. "Anna" has no colon, so substringAfter
            // returns "" and the PIN is null. "" gives both null, which means paired without a
            // profile. Without the property, nothing is seeded.
            System.getProperty("paired")?.let { p ->
                Stub.seed(stub.pairedConfig(p.substringBefore(':').ifBlank { null }, p.substringAfter(':', "").ifBlank { null }))
            }
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            // The screen counts as shown once its texts stay the same for 2 s.
            var last = emptyList<String>()
            var since = System.currentTimeMillis()
            // Each change resets since. The wait ends once a non-empty list has stayed equal for
            // more than 2 s, and throws after 60 s.
            compose.waitUntil(60_000) {
                val now = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
                if (now != last) { last = now; since = System.currentTimeMillis() }
                now.isNotEmpty() && System.currentTimeMillis() - since > 2_000
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap is sized to the decor view. Idling the main looper runs whatever the
                // copy posted to the handler before the PNG is written.
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(activity.window, shot, {}, Handler(Looper.getMainLooper()))
                shadowOf(Looper.getMainLooper()).idle()
                // The path is relative to the working directory, so target/ must already exist.
                File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("target/start.png; on screen:\n  " + last.joinToString("\n  "))
        } finally {
            stub.stop()
        }
    }
}
