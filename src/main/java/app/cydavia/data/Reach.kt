/*
 * Routes HTTP calls for registered backends between a primary base URL and its alternate. Two
 * concurrent maps hold the shared state: the configured pairs and the base currently chosen for
 * each primary. The OkHttp interceptor rewrites each matching request onto the chosen base. On a
 * connect failure it replays the request once on the other base, records the switch through use
 * and bumps the changes flow. Pairs must be registered before traffic can be rerouted, and probe
 * later moves each primary back to whichever base answers its health check.
 */
package app.cydavia.data

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Reachability: lets a backend fall back to an alternate base URL when the
 * configured primary is unreachable.
 *
 * On a connect-level failure, the same request is re-sent once to the other
 * base of a registered (primary, alternate) pair (see [pairs]) and that base
 * is marked "active" from then on, so every subsequent call routes straight
 * there. [probe] re-checks the pairs and switches back to the primary once it
 * is reachable again.
 */
object Reach {
    /** primary base URL -> alternate base URL. */
    internal val pairs = ConcurrentHashMap<String, String>()

    /** primary -> which URL is currently in use for it. Absent means the
     * primary itself is in use. */
    private val active = ConcurrentHashMap<String, String>()

    /** Bumps whenever [active] changes for any primary (starts at 0). */
    val changes = MutableStateFlow(0)

    /** Registers (or clears) the alternate URL for `primary`. A blank `alt`,
     * or one equal to `primary`, disables failover for that primary. */
    fun register(primary: String, alt: String) {
        if (primary.isBlank() || alt.isBlank() || alt == primary) {
            pairs.remove(primary)
            active.remove(primary)?.let { if (it != primary) changes.value++ }
            return
        }
        // If the alt URL itself changed since last time, the previous
        // "active" route may no longer be the right one — forget it.
        if (pairs[primary] != alt) {
            pairs[primary] = alt
            active.remove(primary)?.let { if (it != primary) changes.value++ }
        }
    }

    /** The URL currently in use for `primary` (the primary itself unless a
     * failover has been learned). */
    fun active(primary: String): String = active[primary] ?: primary

    /** Whether `primary` is currently being routed to its alternate. */
    fun usingAlt(primary: String): Boolean = pairs.containsKey(primary) && active(primary) != primary

    /**
     * No-op when base is already in use, so changes only bumps on a real switch. Switching back
     * stores the primary itself as the value, which active() and usingAlt treat the same as an
     * absent entry.
     */
    internal fun use(primary: String, base: String) {
        if (active(primary) == base) return
        active[primary] = base
        changes.value++
    }

    private fun startsWithBase(url: String, base: String): Boolean =
        url.startsWith(base) && (url.length == base.length || url[base.length] == '/' || url[base.length] == '?')

    /**
     * Which (primary, alternate, matched prefix) triple this request's URL
     * belongs to, if any. The primary prefix is checked before the alternate.
     */
    private fun find(url: String): Triple<String, String, String>? {
        // The first pair in map iteration order whose primary or alternate prefixes the URL wins.
        for ((primary, alt) in pairs) {
            if (startsWithBase(url, primary)) return Triple(primary, alt, primary)
            if (startsWithBase(url, alt)) return Triple(primary, alt, alt)
        }
        return null
    }

    /**
     * True only for a failure that means "couldn't reach the host at all".
     * A [SocketTimeoutException] only counts when its message
     * mentions connecting; a timeout while already connected means the
     * server got the request, so it isn't rerouted and replayed.
     */
    private fun connectFailure(e: Throwable): Boolean {
        // Walks the whole cause chain, so a connect failure wrapped inside another exception still
        // counts.
        var t: Throwable? = e
        while (t != null) {
            when (t) {
                is ConnectException,
                is UnknownHostException,
                is NoRouteToHostException,
                is PortUnreachableException -> return true
                is SocketTimeoutException -> {
                    val m = t.message
                    if (m != null && m.contains("connect", ignoreCase = true)) return true
                }
            }
            t = t.cause
        }
        return false
    }

    /**
     * Rewrites requests for a registered pair to the base currently in use
     * and, on a connect failure, retries once against the other base of the
     * pair, switching to it if that succeeds.
     */
    val interceptor: Interceptor = Interceptor { chain -> intercept(chain) }

    private fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.toString()
        // Requests outside every registered pair pass through unchanged.
        val (primary, alt, prefix) = find(url) ?: return chain.proceed(request)
        val path = url.substring(prefix.length) // path + query, host-relative

        // Read once per call. A request written against either base of the pair is sent to the
        // current base, not to the base in its URL.
        val current = active(primary)
        return try {
            proceedWith(chain, request, path, current)
        } catch (e: IOException) {
            // Other IO errors and cancelled calls are rethrown without a retry, since the server
            // may already have received the request.
            if (!connectFailure(e) || chain.call().isCanceled()) throw e
            // Try the other base of the pair: the primary if the alternate is
            // in use, otherwise the alternate.
            val other = if (current != primary) primary else alt
            try {
                // Any response, including an HTTP error status, counts as reaching the other base
                // and triggers the switch.
                val response = proceedWith(chain, request, path, other)
                use(primary, other)
                response
            } catch (e2: IOException) {
                throw e // both dead (e.g. genuinely offline) — surface the original error.
            }
        }
    }

    /**
     * Only the URL is replaced; the method, headers and body carry over from the original request.
     */
    private fun proceedWith(chain: Interceptor.Chain, request: Request, path: String, base: String): Response =
        chain.proceed(request.newBuilder().url("$base$path").build())

    /** Short-timeout client used only for [probe], never for real traffic. */
    private val prober: OkHttpClient by lazy {
        // A separate client without the interceptor, so each check hits exactly the base it is
        // given rather than being rerouted.
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .build()
    }

    /** Cheap reachability check against a back-end's `/health` route. Never
     * throws — any exception (DNS failure, timeout, whatever) just means "not
     * reachable via this address right now". */
    internal fun alive(base: String): Boolean = runCatching {
        // use closes the response; only a 2xx status counts as alive.
        prober.newCall(Request.Builder().url("$base/health").build()).execute().use { it.isSuccessful }
    }.getOrDefault(false)

    /**
     * Re-checks every registered pair: switches back to the primary when it
     * is reachable, otherwise to the alternate if that is.
     */
    suspend fun probe() = withContext(Dispatchers.IO) {
        // Iterates over a snapshot, so a register call made during the probe does not alter this
        // pass.
        for ((primary, alt) in pairs.toMap()) {
            // Primary is back: stop routing through the alternate.
            if (alive(primary)) {
                // If the primary is already in use, use returns early and changes is not bumped.
                use(primary, primary)
                continue
            }
            // When neither base answers, the current route is left as it was.
            if (alive(alt)) use(primary, alt)
        }
    }
}
