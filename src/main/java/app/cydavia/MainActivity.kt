/*
 * Hosts the whole app UI in one activity. On creation it sets edge-to-edge bars, requests any
 * missing runtime permissions and composes MainContent inside the theme, the shared container and
 * TV scaling. The theme comes from the container's config state and is re-read on every change,
 * which also restyles the system bars. Start and stop flip the container's foreground flag, and
 * every key event is first offered to the player's key handler.
 */
package app.cydavia

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import app.cydavia.ui.CinxNav
import app.cydavia.ui.CinxTheme
import app.cydavia.ui.PlayerKeys
import app.cydavia.ui.TvScaled

class MainActivity : ComponentActivity() {

    /** Asks for the missing runtime permissions; the answers aren't acted on. */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Start with dark bars; the composition below switches them once the
        // theme is known.
        applyBars(light = false)
        askForLocalNetwork()
        // This same container is given to the composition through LocalApp and is updated by
        // onStart and onStop.
        val app = (application as CinxApp).container

        setContent {
            // A null config gives a null theme, so the bars and colours follow the OS setting.
            val cfg by app.state.collectAsState()
            val systemDark = isSystemInDarkTheme()
            // An explicit "light" or "dark" wins; anything else follows the OS.
            val light = when (cfg?.theme) {
                "light" -> true
                "dark" -> false
                else -> !systemDark
            }

            // Keep the system bars in step with the app's theme.
            LaunchedEffect(light) {
                applyBars(light = light)
            }

            CinxTheme(light) {
                CompositionLocalProvider(LocalApp provides app) {
                    // Without a config the scale passed is 0f, while isTv comes from the container
                    // regardless.
                    TvScaled(app.isTv, cfg?.tvScale ?: 0f) {
                        MainContent()
                    }
                }
            }
        }
    }

    /**
     * foreground is true only between onStart and onStop, and onStop clears it before calling
     * super.
     */
    override fun onStart() { super.onStart(); (application as CinxApp).container.foreground.value = true }
    override fun onStop() { (application as CinxApp).container.foreground.value = false; super.onStop() }

    /** Transparent system bars with light or dark icons. */
    private fun applyBars(light: Boolean) {
        val style = if (light) {
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        } else {
            SystemBarStyle.dark(Color.TRANSPARENT)
        }
        enableEdgeToEdge(style, style)
    }

    private fun askForLocalNetwork() {
        val missing = buildList {
            // On SDK 34, for example, only POST_NOTIFICATIONS is listed, and the local network
            // permission is added from SDK 37.
            if (Build.VERSION.SDK_INT >= 37) add(LOCAL_NETWORK)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // The request is launched only for permissions not yet granted, so no dialog appears once
        // all of them are held.
        if (missing.isNotEmpty()) permissions.launch(missing.toTypedArray())
    }

    // The player's key handler, when set, gets each key first; unhandled keys
    // go the usual way.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        PlayerKeys.handler?.invoke(event) == true || super.dispatchKeyEvent(event)
}

/*
 * Declares the local network permission string that MainActivity checks and requests.
 */
const val LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK" // api 37

/*
 * Holds the main activity's composable content, which renders CinxNav.
 */
val mainActivityContent: @Composable () -> Unit = {
    CinxNav()
}

/** The activity's content: the navigation host. */
@Composable
fun MainContent() = mainActivityContent()
