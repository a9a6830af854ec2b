/*
 * Base class for container tests. Each test uses the app's AppContainer, a MockWebServer on
 * loopback, and emptied DataStores. The dispatcher records every request in seen and answers from
 * routes, with 404 for unknown routes. test runs a suspend body on the main thread while the test
 * thread steps Robolectric's paused main looper, so the container's coroutines and DataStore
 * writes make progress. until polls inside that body. @Before starts the server and clears both
 * stores, and @After cancels the container's scope and closes the server.
 */
package app.cydavia.data

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.cydavia.AppContainer
import app.cydavia.CinxApp
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's container (from CinxApp) against a scripted server on 127.0.0.1; the shared stores start empty. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: CinxApp = ApplicationProvider.getApplicationContext()
    /**
     * This is a var so a subclass can swap in a freshly built container.
     */
    var c: AppContainer = app.container
    val server = MockWebServer()
    /** "METHOD /path" → reply; anything else gets 404. */
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    /**
     * The dispatcher runs on server threads while tests read on the main thread, hence the
     * concurrent collections.
     */
    val seen = CopyOnWriteArrayList<RecordedRequest>()
    val url get() = "http://127.0.0.1:${server.port}"
    val cfg get() = ServerConfig(id = "s1", name = "S", serverUrl = url, token = "tok")

    /**
     * A later call replaces an earlier reply on the same route, and every matching request gets
     * the same response.
     */
    fun reply(route: String, body: String, code: Int = 200) { routes[route] = { MockResponse(code, body = body) } }
    /**
     * Matches on the encoded path only, so query strings are ignored.
     */
    fun seen(route: String) = seen.filter { "${it.method} ${it.url.encodedPath}" == route }
    /** The JSON body of the one request on [route]. */
    fun body(route: String) = Json.parseToJsonElement(seen(route).single().body!!.utf8()).jsonObject
    /**
     * Binds a free loopback port and closes it at once, returning a port number that nothing
     * listens on.
     */
    fun closedPort() = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    /**
     * Runs [body] on the main thread while driving the paused main looper (its clock moves 10 ms a turn): the
     * container's scope and DataStore transforms need it.
     */
    fun test(body: suspend CoroutineScope.() -> Unit) {
        // Main.immediate starts the body straight away on the main thread, up to its first
        // suspension.
        val job = CoroutineScope(Dispatchers.Main.immediate).async(block = body)
        // This gives 6000 turns of 10 ms of looper time, with at least 30 s of real sleep, before
        // giving up.
        repeat(6000) {
            // await rethrows any failure from the body, so assertion errors reach JUnit.
            if (job.isCompleted) return runBlocking { job.await() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        job.cancel()
        error("timed out")
    }

    /** Waits (inside [test]) until [cond] holds. */
    suspend fun until(cond: () -> Boolean) {
        // 3000 delays of 10 ms make 30 s of looper time, which only moves while test advances the
        // looper.
        repeat(3000) { if (cond()) return; delay(10) }
        error("condition not met")
    }

    @Before fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                seen += request
                return routes["${request.method} ${request.url.encodedPath}"]?.invoke(request) ?: MockResponse(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Empties both stores and waits until the container's state equals a fresh AppState, so
        // nothing stored earlier reaches the test.
        test {
            app.store.edit { it.clear() }
            app.progressStore.edit { it.clear() }
            until { c.state.value == AppState() }
        }
    }

    @After fun stopServer() {
        // Stops the container's coroutines before the server they talk to is closed.
        c.scope.cancel()
        server.close()
    }
}
