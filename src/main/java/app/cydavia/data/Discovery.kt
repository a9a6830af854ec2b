/*
 * Finds servers on the local network by probing every host of each own /24 subnet over HTTP. scan
 * collects the device's private IPv4 addresses through ownAddresses and builds the candidate host
 * list from them. It then runs check for every host concurrently, with a semaphore bounding how
 * many run at once. Hosts that answer with a matching health document become FoundServer entries.
 */
package app.cydavia.data

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Server discovery: scans the local subnet for a CINX server's /health endpoint.
 */
object Discovery {

    private const val PORT = 8787

    /**
     * Derived from Net.client with short timeouts, so silent hosts fail fast; built once, on first
     * probe.
     */
    private val client: OkHttpClient by lazy {
        Net.client.newBuilder()
            .connectTimeout(600, TimeUnit.MILLISECONDS)
            .readTimeout(1500, TimeUnit.MILLISECONDS)
            .callTimeout(2500, TimeUnit.MILLISECONDS)
            .build()
    }

    /** Own site-local IPv4 addresses across all known networks. */
    private fun ownAddresses(ctx: Context): List<Inet4Address> {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return emptyList()
        // Active network first, then all others; distinct drops the repeat.
        val nets = buildList {
            cm.activeNetwork?.let { add(it) }
            addAll(cm.allNetworks)
        }.distinct()
        return nets.flatMap { net ->
            cm.getLinkProperties(net)?.linkAddresses.orEmpty().mapNotNull { link ->
                (link.address as? Inet4Address)?.takeIf {
                    // Keeps only private-range IPv4, excluding loopback and 169.254.x.x addresses.
                    !it.isLoopbackAddress && !it.isLinkLocalAddress && it.isSiteLocalAddress
                }
            }
        }.distinct()
    }

    /** Probe one host for a CINX /health endpoint. */
    private suspend fun check(ip: String): FoundServer? = withContext(Dispatchers.IO) {
        // Any connection, HTTP or parse failure becomes null, so a dead host simply yields
        // nothing.
        runCatching {
            val req = Request.Builder().url("http://$ip:$PORT/health").build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val health = Net.json.decodeFromString(Health.serializer(), resp.body.string())
                // Requires ok true and app equal to "cinx", ignoring case.
                if (!health.ok || !health.app.equals("cinx", ignoreCase = true)) return@withContext null
                FoundServer(
                    url = "http://$ip:$PORT",
                    ip = ip,
                    version = health.version,
                    tailscale = health.tailscale.firstOrNull()?.let { "http://$it:$PORT" },
                )
            }
        }.getOrNull()
    }

    /** Scan the whole local /24 subnet(s) in parallel, skipping our own address. */
    suspend fun scan(ctx: Context): List<FoundServer> = coroutineScope {
        val hosts = mutableSetOf<String>()
        for (own in ownAddresses(ctx)) {
            val o = own.address
            val prefix = "${o[0].toInt() and 0xff}.${o[1].toInt() and 0xff}.${o[2].toInt() and 0xff}."
            val self = o[3].toInt() and 0xff
            // The set merges hosts when two networks share a prefix.
            for (i in 1..254) if (i != self) hosts.add(prefix + i)
        }
        // At most 64 probes in flight at once
        val sem = Semaphore(64)
        // Results sort numerically by last octet, so .9 precedes .10.
        hosts.map { ip ->
            async { sem.withPermit { check(ip) } }
        }.awaitAll().filterNotNull().sortedBy { it.ip.substringAfterLast('.').toIntOrNull() ?: 0 }
    }
}
