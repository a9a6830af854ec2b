/*
 * Rebuilds the container on a device that reports the leanback feature, then checks that a cast
 * command is emitted on castRequests and adopts the sender's profile. The first /api/cast/wait
 * gets a command. Later waits get an empty object after a 1 s header delay, which keeps the
 * repeated polling slow.
 */
package app.cydavia.data

import android.content.pm.PackageManager
import app.cydavia.AppContainer
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import mockwebserver3.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** C5: on a TV in the foreground, a cast command from /api/cast/wait reaches castRequests, in the sender's profile. */
class CastTest : AppTest() {
    @Test fun castCommandReachesCastRequests() = test {
        val n = AtomicInteger()
        routes["GET /api/cast/wait"] = {
            if (n.getAndIncrement() == 0) MockResponse(body = """{"key":"m5","kind":"movie","pos":12.5,"profile":"k2","user":{"id":"p2","name":"Ben"}}""")
            else MockResponse.Builder().body("{}").headersDelay(1, TimeUnit.SECONDS).build()
        }
        // The old container stops first, and the feature is set before the new container is built
        // so that it sees a TV device.
        c.scope.cancel()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        c = AppContainer(app)
        c.saveServer(cfg.copy(profileKey = "k1"))
        until { c.config.value != null }
        // Collection starts before foreground is set, so the first command cannot be missed.
        val got = c.scope.async { c.castRequests.first() }
        c.foreground.value = true
        until { got.isCompleted }
        assertEquals("m5" to 12.5, got.await().let { it.key to it.pos })
        assertEquals("p2", c.config.value!!.profileId)
        // The wait was sent with the original key k1, but afterwards the config holds the sender's
        // key k2 and id p2.
        assertEquals("k1", seen("GET /api/cast/wait").first().headers["X-Profile"])
        assertEquals("k2", c.config.value!!.profileKey)
    }
}
