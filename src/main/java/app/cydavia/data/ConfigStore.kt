/*
 * Reads and writes the app state as JSON in the shared preferences store. Decoding prefers the
 * STATE entry and otherwise migrates the older CONFIG entry into a single-server state. update
 * decodes inside a DataStore edit, so any migration is saved together with the caller's change.
 */
package app.cydavia.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ConfigStore(private val context: Context) {
    val state: Flow<AppState> = context.store.data.map { decode(it) }

    internal fun decode(prefs: Preferences): AppState {
        // A parse failure yields null rather than throwing, so corrupt JSON falls through to
        // migration.
        val stored = prefs[STATE]?.let { runCatching { Net.json.decodeFromString(AppState.serializer(), it) }.getOrNull() }
        if (stored != null) return stored
        return migrate(prefs[CONFIG])
    }

    /** Lifts a stored [LegacyConfig] into an [AppState] holding one default [ServerConfig]. */
    private fun migrate(raw: String?): AppState {
        val legacy = raw?.let { runCatching { Net.json.decodeFromString(LegacyConfig.serializer(), it) }.getOrNull() }
        // Missing, unparsable or incomplete legacy data gives a default AppState.
        if (legacy == null || legacy.serverUrl.isBlank() || legacy.token.isBlank()) return AppState()
        // A fresh id is drawn on every decode, so it stays stable only once update writes STATE.
        val id = UUID.randomUUID().toString()
        return AppState(
            servers = listOf(ServerConfig(
                id = id,
                name = hostOf(legacy.serverUrl),
                serverUrl = legacy.serverUrl,
                token = legacy.token,
                radarr = legacy.radarr,
                sonarr = legacy.sonarr,
                sab = legacy.sab,
            )),
            activeId = id,
        )
    }

    suspend fun update(f: (AppState) -> AppState) {
        context.store.edit { prefs ->
            prefs[STATE] = Net.json.encodeToString(AppState.serializer(), f(decode(prefs)))
        }
    }
}
