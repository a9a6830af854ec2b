package app.cydavia

import androidx.test.core.app.ApplicationProvider
import app.cydavia.data.ServerConfig
import java.io.File
import java.util.concurrent.TimeUnit
import android.os.Looper
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Test harness: runs stubs/server.py on a free port of 127.0.0.1 and seeds the app with a server entry. */
class Stub private constructor(private val process: Process, val url: String) {
    val token = "test-token"
    private val http = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build()

    /** Every request the stand-in has seen: {t, method, path, query, headers, body, status}. */
    fun log(): List<JsonObject> = Json.parseToJsonElement(call("GET", "/_log")).jsonArray.map { it.jsonObject }

    /** A plain request to the stand-in as this device (or as [asToken]), for checks and for setting up state. */
    fun call(method: String, path: String, body: String? = null, profileKey: String = "", asToken: String = token): String {
        val req = Request.Builder().url(url + path)
            .header("Authorization", "Bearer $asToken")
            .apply { if (profileKey.isNotBlank()) header("X-Profile", profileKey) }
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .build()
        return http.newCall(req).execute().use { it.body.string() }
    }

    /** A paired server entry; with [profile] its profile is chosen on the stand-in, so the app starts at home. */
    fun pairedConfig(profile: String? = "Anna", pin: String? = null): ServerConfig {
        val base = ServerConfig(id = "stub", name = "Stub", serverUrl = url, token = token)
        if (profile == null) return base
        val id = Json.parseToJsonElement(call("GET", "/api/profiles")).jsonObject["profiles"]!!.jsonArray
            .map { it.jsonObject }.first { it["name"]!!.jsonPrimitive.content == profile }["id"]!!.jsonPrimitive.content
        val key = Json.parseToJsonElement(call("POST", "/api/profile", """{"id":"$id","pin":"${pin.orEmpty()}"}"""))
            .jsonObject["profile"]!!.jsonPrimitive.content
        return base.copy(profileKey = key, profileId = id, profileName = profile)
    }

    /** Freezes the stand-in's process ([on]) or lets it go on, so that requests sent meanwhile stay in flight. */
    fun freeze(on: Boolean) {
        val signal = if (on) "SIGSTOP" else "SIGCONT"
        ProcessBuilder("python3", "-c", "import os, signal; os.kill(${process.pid()}, signal.$signal)").start().waitFor()
    }

    fun stop() { process.destroy(); process.waitFor(5, TimeUnit.SECONDS) }

    companion object {
        fun start(): Stub {
            val p = ProcessBuilder("python3", File("stubs/server.py").absolutePath, "--port", "0")
                .redirectError(ProcessBuilder.Redirect.appendTo(File("target/stub.log"))).start()  // not the fork's own stderr: a killed fork must not leave it open
            val line = p.inputStream.bufferedReader().readLine() ?: error("stand-in did not start")
            return Stub(p, "http://127.0.0.1:" + line.removePrefix("PORT ").trim())
        }

        /** Stores [cfg] as the active server before the activity starts (the main looper runs while it is written). */
        fun seed(cfg: ServerConfig) {
            val app = ApplicationProvider.getApplicationContext<CinxApp>().container
            val job = app.scope.launch { app.saveServer(cfg) }
            val end = System.currentTimeMillis() + 10_000
            while (!job.isCompleted && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            check(job.isCompleted) { "server entry not stored" }
        }
    }
}
