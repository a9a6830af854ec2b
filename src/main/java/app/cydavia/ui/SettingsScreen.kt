/*
 * Settings: the saved servers (switch, edit, delete), connecting a server by pairing code or by
 * hand with address, alternate address and token, finding servers on the local network, the theme,
 * the TV scale (TV only), the default audiobook speed, and the current profile.
 */
package app.cydavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.cydavia.AppContainer
import app.cydavia.LocalApp
import app.cydavia.data.AppState
import app.cydavia.data.Discovery
import app.cydavia.data.FoundServer
import app.cydavia.data.ServerConfig
import app.cydavia.data.isPairingCode
import app.cydavia.data.normalizeServerUrl
import app.cydavia.data.pairToken
import app.cydavia.rememberConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** onBack is null when settings is the only screen (no server yet). */
@Composable
fun SettingsScreen(onBack: (() -> Unit)?, onProfiles: () -> Unit) {
    val app = LocalApp.current
    val st = app.state.collectAsState().value ?: AppState()
    val config = rememberConfig()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The form: a blank editId adds a new server, otherwise that server is edited.
    var editId by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var alt by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var found by remember { mutableStateOf<List<FoundServer>?>(null) }
    var scan by remember { mutableStateOf<Job?>(null) }

    // A pairing code is exchanged for a token first; anything else counts as the token itself.
    fun connect() = scope.launch {
        busy = true
        err = null
        try {
            val token = if (isPairingCode(code)) pairToken(url, code, app.deviceName) else code.trim()
            val old = st.servers.firstOrNull { it.id == editId } ?: ServerConfig()
            app.saveServer(old.copy(serverUrl = normalizeServerUrl(url), altUrl = normalizeServerUrl(alt), token = token))
            editId = ""; url = ""; alt = ""; code = ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            err = e.message ?: "Fehler"
        } finally {
            busy = false
        }
    }

    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) IconButton(onClick = onBack) { TopBarBackIcon() }
            Text("Einstellungen", style = MaterialTheme.typography.headlineMedium)
        }
        if (st.servers.isNotEmpty()) Heading("Server")
        st.servers.forEach { s ->
            Row(
                Modifier.fillMaxWidth().focusRing(RoundedCornerShape(12.dp)).clip(RoundedCornerShape(12.dp))
                    .background(HK.surface).clickable { scope.launch { app.activateServer(s) } }.padding(start = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(s.displayName, style = MaterialTheme.typography.titleMedium)
                    Text(
                        (if (s.id == st.active?.id) "Aktiv · " else "") + s.serverUrl,
                        color = if (s.id == st.active?.id) HK.accent else HK.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                IconButton(onClick = { editId = s.id; url = s.serverUrl; alt = s.altUrl; code = s.token }) { EditIcon() }
                IconButton(onClick = { scope.launch { app.deleteServer(s) } }) { DeleteIcon() }
            }
        }

        Heading(if (editId.isBlank()) "Server verbinden" else "Server bearbeiten")
        SettingsField(url, { url = it }, "Adresse, z. B. 192.168.1.10:8787")
        SettingsField(alt, { alt = it }, "Zweite Adresse (optional)")
        SettingsField(code, { code = it }, "Kopplungscode oder Token")
        err?.let { Text(it, color = HK.danger) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { connect() }, enabled = !busy && url.isNotBlank() && code.isNotBlank()) {
                Text(if (isPairingCode(code)) "Koppeln" else "Speichern")
            }
            if (editId.isNotBlank()) TextButton(onClick = { editId = ""; url = ""; alt = ""; code = "" }) { Text("Abbrechen") }
        }

        Heading("Im Netzwerk suchen")
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (scan != null) {
                Text("Suche läuft …", color = HK.muted)
                TextButton(onClick = { scan?.cancel(); scan = null }, content = cancelLabel)
            } else TextButton(onClick = {
                scan = scope.launch {
                    try { found = Discovery.scan(ctx) } finally { scan = null }
                }
            }) { if (found == null) Text("Server suchen") else rescanLabel() }
        }
        if (found?.isEmpty() == true) Text("Kein Server gefunden.", color = HK.muted)
        // A found server fills the address fields; the code or token still has to be entered.
        found?.forEach { f ->
            Column(
                Modifier.fillMaxWidth().focusRing(RoundedCornerShape(12.dp)).clip(RoundedCornerShape(12.dp))
                    .background(HK.surface).clickable { editId = ""; url = f.url; alt = f.tailscale.orEmpty() }.padding(14.dp),
            ) {
                Text(f.url, style = MaterialTheme.typography.titleMedium)
                Text("Version ${f.version}" + (f.tailscale?.let { " · Tailscale $it" } ?: ""), color = HK.muted, style = MaterialTheme.typography.bodySmall)
            }
        }

        Heading("Design")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ThemeMode.entries.forEach { m ->
                val key = m.name.lowercase()
                Pill(m.label, selected = st.theme == key, onClick = { scope.launch { app.applyTheme(key) } })
            }
        }
        if (app.isTv) {
            Heading("Grösse auf dem TV")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TV_SIZES.forEach { (f, label) -> Pill(label, selected = st.tvScale == f, onClick = { scope.launch { app.applyTvScale(f) } }) }
            }
        }
        Heading("Hörbuch-Tempo")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(0.8f, 1f, 1.2f, 1.5f, 2f).forEach { s ->
                Pill("$s×".replace(".0×", "×").replace('.', ','), selected = st.bookSpeed == s, onClick = { scope.launch { applyBookSpeed(app, s) } })
            }
        }
        if (config.hasServer) {
            Heading("Profil")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(config.profileName.ifBlank { "?" }, config.profileColor, 40.dp)
                Spacer(Modifier.width(12.dp))
                Text(config.profileName.ifBlank { "Kein Profil gewählt" }, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Pill("Profil wechseln", onClick = onProfiles)
            }
        }
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 12.dp))
}

/** A one-line text field; on TV it is read-only until OK is pressed. */
@Composable
private fun SettingsField(value: String, onChange: (String) -> Unit, label: String) {
    val f = rememberTvField()
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth().tvField(f),
        readOnly = f.readOnly, singleLine = true, label = { Text(label) },
    )
}

/*
 * Wraps Material rounded icons in parameterless composables with fixed German content
 * descriptions, which screen readers announce; only the delete icon overrides the default tint.
 */
@Composable
internal fun BackIcon() {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Zurück")
}

@Composable
internal fun EditIcon() {
    Icon(Icons.Rounded.Edit, contentDescription = "Bearbeiten")
}

@Composable
internal fun DeleteIcon() {
    // The tint comes from HK.danger rather than the surrounding content colour.
    Icon(Icons.Rounded.Delete, contentDescription = "Entfernen", tint = HK.danger)
}

@Composable
internal fun TopBarBackIcon() {
    // Draws the same auto-mirrored arrow as BackIcon, which flips in right-to-left layouts.
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Zurück")
}

/*
 * Forwards a server config's id to the container's suspending activate call.
 */
private suspend fun AppContainer.activateServer(config: ServerConfig) = activate(config.id)

/*
 * Switches the app to the chosen server by passing on its id.
 */
/** Aktiviert den gewaehlten Server. */
private suspend fun activateSavedServer(app: AppContainer, server: ServerConfig) {
    app.activate(server.id)
}

/*
 * Forwards a server config's id to the container's suspending removeServer call.
 */
private suspend fun AppContainer.deleteServer(config: ServerConfig) = removeServer(config.id)

/*
 * Passes a theme key unchanged to the container's suspending setTheme call.
 */
private suspend fun AppContainer.applyTheme(key: String) = setTheme(key)

/*
 * Lists the three theme choices, each paired with a German label.
 */
enum class ThemeMode(val label: String) { System("System"), Dark("Dunkel"), Light("Hell") }

/*
 * Passes a TV scale factor unchanged to the container's suspending setTvScale call.
 */
private suspend fun AppContainer.applyTvScale(scale: Float) = setTvScale(scale)

/*
 * Forwards a new playback speed to the app container, suspending until done.
 */
internal suspend fun applyBookSpeed(app: AppContainer, newSpeed: Float) {
    app.setBookSpeed(newSpeed)
}
