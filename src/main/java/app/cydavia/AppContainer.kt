/*
 * Holds the app's shared state and ties the config store, the progress repository, the audiobook
 * player and the network layer to one coroutine scope on the main thread. Store updates flow into
 * `state` and `config`. When the active account changes, the init block resets session data and
 * starts connect, which loads profiles and then calls afterProfile to refresh features, upload
 * legacy progress and reload progress. needProfile asks the UI for a profile; connect or Net's
 * profile-required callback sets it, and profileChosen clears it. On TV, cast commands stream in
 * while the app is in the foreground and are passed on through castRequests.
 */
package app.cydavia

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import app.cydavia.audio.BookPlayer
import app.cydavia.data.AppState
import app.cydavia.data.CastCommand
import app.cydavia.data.ConfigStore
import app.cydavia.data.LegacyProgressStore
import app.cydavia.data.Library
import app.cydavia.data.Media
import app.cydavia.data.Net
import app.cydavia.data.ProfileInfo
import app.cydavia.data.Progress
import app.cydavia.data.ProgressRepo
import app.cydavia.data.ServerConfig
import app.cydavia.data.loadProfiles
import app.cydavia.data.serverInfo
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** App-wide state and services. */
class AppContainer(context: Context) {
    /**
     * Holds the running connect job so that an account change can cancel it before starting the
     * next one.
     */
    private var connectJob: Job? = null
    private val store = ConfigStore(context.applicationContext)
    private val legacyProgress = LegacyProgressStore(context.applicationContext)
    val progressRepo = ProgressRepo()
    /**
     * SupervisorJob keeps one failed child, such as a report or a probe, from cancelling the whole
     * scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Android TV (leanback) instead of phone/tablet. */
    val isTv =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    /**
     * Null until the store first emits; Eagerly keeps collecting with no subscribers, so
     * config.value is always current for callbacks and reports.
     */
    val state: StateFlow<AppState?> = store.state.stateIn(scope, SharingStarted.Eagerly, null)
    /** The active server; a StateFlow only publishes on change. */
    val config: StateFlow<ServerConfig?> = state.map { it?.active }
        .stateIn(scope, SharingStarted.Eagerly, null)
    val progress: StateFlow<Map<String, Progress>>
        get() = progressRepo.all
    /**
     * Raised when a profile must be picked; refreshProgress skips loading while it is true.
     */
    val needProfile = MutableStateFlow(false)
    /** Profile roster of the active server, filled by connect(). */
    val profiles = MutableStateFlow<List<ProfileInfo>>(emptyList())
    /** Remembered play choices. */
    val playChoices: MutableMap<String, PlayChoice> = mutableMapOf()
    /** True while a profile is being chosen, so a profile-required signal for
     *  the old key does not bring the picker back. */
    @Volatile private var choosing = false
    /** Audiobook player; its progress callbacks are forwarded to the server. */
    val books: BookPlayer = BookPlayer(context.applicationContext, scope) { cfg, book, d, watched ->
        scope.launch { runCatching { progressRepo.reportBook(cfg, book, d, watched) } }
    }
    val bookProgress: StateFlow<Map<String, Progress>>
        get() = progressRepo.books

    /** Device name for Cast targeting, capped at 48 characters. */
    val deviceName: String = run {
        // Drops null or blank parts and exact duplicates, so a model string equal to the
        // manufacturer string appears once.
        val model = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { !it.isNullOrBlank() }.distinct().joinToString(" ")
        // Only the first character is uppercased, as in "google Pixel 7" giving "Google Pixel 7".
        // The 48-character cap is applied before the " (TV)" suffix is added.
        val pretty = model.replaceFirstChar { it.uppercase() }.take(48)
        if (isTv) "$pretty (TV)" else pretty
    }

    /** Cast commands targeting this device. */
    val castRequests = MutableSharedFlow<CastCommand>(extraBufferCapacity = 4)
    /** Whether the app is in the foreground. */
    val foreground = MutableStateFlow(false)

    init {
        // Net passes a profile key. The picker is raised only when that key equals the active
        // server's trimmed key and no profileChosen call is running, so signals for other servers
        // or a key being replaced are ignored.
        Net.profileRequired = {
            val active = config.value
            if (active != null && it == active.profileKey.trim() && !choosing) needProfile.value = true
        }
        if (isTv) listenForCast()
        watchNetwork(context.applicationContext)
        scope.launch {
            // Gives the installation a random device id on first start. Later starts keep it,
            // because the stored id is no longer blank.
            store.update { if (it.deviceId.isBlank()) it.copy(deviceId = UUID.randomUUID().toString()) else it }
            // Only account changes (server, token, profile key, URL) reset the
            // session, not every other update of the store.
            store.state.map { it.active }
                .distinctUntilChangedBy { a -> a?.let { "${it.id}|${it.token}|${it.profileKey}|${it.serverUrl}" } }
                .collect { onActiveChanged(it) }
        }
    }

    /**
     * Runs once per distinct active account, including null when no server is active.
     */
    internal fun onActiveChanged(cfg: ServerConfig?) {
        // Cancelling first stops an earlier connect from writing profiles or progress for the
        // previous account after the switch.
        connectJob?.cancel()
        books.reset()
        progressRepo.clear()
        Library.invalidate() // library belongs to the account
        needProfile.value = false // never carry a stale picker to the next account
        // Without a server nothing connects, and the session stays cleared.
        if (cfg != null && cfg.hasServer) connectJob = scope.launch { connect(cfg) }
    }

    /** Loads the server's profiles and either adopts the current profile or
     *  asks the user to pick one. */
    private suspend fun connect(cfg0: ServerConfig) {
        // If loading profiles fails, connect ends silently, leaving needProfile false and progress
        // empty.
        val info = runCatching { loadProfiles(cfg0) }.getOrNull() ?: return
        profiles.value = info.profiles
        val cur = info.current
        // A non-shared account that reports a current profile adopts it directly and clears the
        // stored key.
        if (!info.shared && cur != null) {
            updateServer(cfg0.id) {
                it.copy(shared = false, profileKey = "", profileId = cur.id,
                    profileName = cur.name, profileColor = cur.color,
                    kids = cur.kids, canRequest = cur.canRequest)
            }
        } else {
            // A shared account shows the picker when the server requires a choice or no key is
            // stored. The shared flag is written only when it differs, which saves a store update.
            if (info.required || cfg0.profileKey.isBlank()) {
                if (cfg0.shared != info.shared)
                    updateServer(cfg0.id) { it.copy(shared = info.shared) }
                needProfile.value = true
                return
            }
            // Otherwise the stored key stays and only the profile details are refreshed; nothing
            // is written when no current profile is reported.
            if (cur != null) {
                updateServer(cfg0.id) {
                    it.copy(shared = true, profileId = cur.id,
                        profileName = cur.name, profileColor = cur.color,
                        profilePin = cur.pin, kids = cur.kids,
                        canRequest = cur.canRequest)
                }
            }
        }
        // Prefers the live config, which reflects the updates above, while it still belongs to
        // this server. It falls back to cfg0 if the store has not published yet or another server
        // is now active.
        afterProfile(config.value?.takeIf { it.id == cfg0.id } ?: cfg0)
    }

    /** Probes the connection now and whenever the default network changes. */
    private fun watchNetwork(context: Context) {
        // Each kick launches a probe on the IO dispatcher against whichever server is active at
        // that moment; with no active server it does nothing.
        val kick = { scope.launch(Dispatchers.IO, block = NetworkProbe(this)) }
        kick() // initial probe
        // Without a ConnectivityManager, only the initial probe runs.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        // If registration fails, the error is swallowed and only the initial probe runs.
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { kick() }
                override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) { kick() }
            })
        }
    }

    /** Listens for cast commands while the app is in the foreground and a
     *  server is active; restarts when the server or its token changes. */
    private fun listenForCast() {
        scope.launch {
            // Going to the background maps the value to null. collectLatest then cancels the
            // running castCommands collection and restarts it on return. The key leaves out
            // profileKey, so a profile switch made by takeCast does not restart the stream.
            combine(foreground, store.state.map { it.active }) { fg, active -> if (fg) active else null }
                .distinctUntilChangedBy { a -> a?.let { "${it.id}|${it.token}|${it.serverUrl}" } }
                .collectLatest { current ->
                    ListenCastLoop(this@AppContainer).run(current)
                }
        }
    }

    /** Switches to the sender's profile if needed, then hands the command to
     *  the UI. */
    internal suspend fun takeCast(cmd: CastCommand) {
        // Commands that arrive with no active config are dropped.
        val cfg = config.value ?: return
        val user = cmd.user
        // Switches only on shared accounts, and only when the command carries a user and names a
        // different, non-blank profile.
        if (cfg.shared && user != null && cmd.profile.isNotBlank() && cfg.profileKey != cmd.profile) {
            profileChosen(cfg, cmd.profile, user)
            // Wait until the switched profile is the live config.
            withTimeoutOrNull(5_000) { config.first { it?.profileKey == cmd.profile } }
        }
        // Clears any pending picker so the UI can act on the command.
        needProfile.value = false
        castRequests.emit(cmd)
    }

    /** Refreshes the server's features, uploads legacy progress once per
     *  profile and reloads progress. */
    suspend fun afterProfile(cfg: ServerConfig) {
        // Refreshing features is best effort. When the server info has no user, the stored kids
        // and canRequest values are kept.
        runCatching { serverInfo(cfg) }.getOrNull()?.let { info ->
            updateServer(cfg.id) { it.copy(
                kids = info.user?.kids ?: it.kids,
                canRequest = info.user?.canRequest ?: it.canRequest,
                radarr = info.radarr,
                sonarr = info.sonarr,
                sab = info.sab,
                audiobooks = info.audiobooks,
                bookRequests = info.bookRequests,
            ) }
        }
        // The marker combines server and profile, as in "srv1|p2", so legacy progress is uploaded
        // once for each profile on each server.
        val key = "${cfg.id}|${cfg.profileId}"
        if (!store.state.first().progressUploaded.contains(key) && cfg.profileId.isNotBlank()) {
            val legacy = runCatching { legacyProgress.load() }.getOrDefault(emptyMap())
            val ok = runCatching { progressRepo.uploadLegacy(cfg, legacy) }.getOrDefault(false)
            // The marker is added only when the upload returns true, so a failed upload is retried
            // on the next afterProfile. distinct stops the key from being listed twice.
            if (ok) store.update { it.copy(progressUploaded = (it.progressUploaded + key).distinct()) }
        }
        // Progress reloads whatever the upload outcome, and failures are ignored.
        runCatching { progressRepo.refresh(cfg) }
    }

    suspend fun refreshProgress() {
        val cfg = config.value ?: return
        // Skips when there is no server or a profile still has to be picked.
        if (!cfg.hasServer || needProfile.value) return
        runCatching { progressRepo.refresh(cfg) }
    }

    /** Best-effort progress reporting; failures are ignored. */
    fun report(media: Media, positionMs: Long, durationMs: Long, watched: Boolean? = null) {
        // Reads the config before launching, so the report goes to the server that was active at
        // call time.
        val cfg = config.value ?: return
        scope.launch {
            runCatching { progressRepo.report(cfg, media, positionMs, durationMs, watched) }
        }
    }

    suspend fun updateServer(id: String, f: (ServerConfig) -> ServerConfig) {
        // Applies f only to the entry with a matching id; an unknown id leaves the list unchanged.
        store.update { s -> s.copy(servers = s.servers.map { if (it.id == id) f(it) else it }) }
    }

    suspend fun saveServer(server: ServerConfig, activate: Boolean = true) {
        // A blank id gets a fresh UUID, so a new entry is appended rather than matched.
        val s = if (server.id.isBlank()) server.copy(id = UUID.randomUUID().toString()) else server
        store.update { f ->
            val servers = if (f.servers.any { it.id == s.id })
                f.servers.map { if (it.id == s.id) s else it } else f.servers + s
            // The entry becomes active when activation is requested or when no server is active
            // yet.
            val activeId = if (activate || f.activeId.isBlank()) s.id else f.activeId
            f.copy(servers = servers, activeId = activeId)
        }
    }

    suspend fun removeServer(id: String) {
        store.update { f ->
            val servers = f.servers.filterNot { it.id == id }
            // Removing the active server activates the first remaining one, or an empty id when
            // none remain.
            val activeId = if (f.activeId == id) (servers.firstOrNull()?.id ?: "") else f.activeId
            f.copy(servers = servers, activeId = activeId)
        }
    }

    suspend fun setTheme(theme: String) {
        store.update { it.copy(theme = theme) }
    }

    suspend fun setTvScale(scale: Float) {
        store.update { it.copy(tvScale = scale) }
    }

    suspend fun setBookSpeed(speed: Float) {
        store.update { it.copy(bookSpeed = speed) }
    }

    /**
     * The id is stored as given, with no check that such a server exists.
     */
    suspend fun activate(id: String) {
        store.update { it.copy(activeId = id) }
    }

    /** Stores the chosen profile on the server entry; guarded so a
     *  profile-required signal during the switch is ignored. */
    suspend fun profileChosen(cfg: ServerConfig, key: String, user: ProfileInfo) {
        // Stays set for the whole store update, so a profile-required signal raised during the
        // switch cannot reopen the picker.
        choosing = true
        try {
            needProfile.value = false
            updateServer(cfg.id) { it.copy(
                profileKey = key,
                profileId = user.id,
                profileName = user.name,
                profileColor = user.color,
                profilePin = user.pin,
                kids = user.kids,
                canRequest = user.canRequest,
                shared = true,
            ) }
        } finally {
            // Reset in finally so that a failed update does not leave later profile-required
            // signals ignored.
            choosing = false
        }
    }
}
