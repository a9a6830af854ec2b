/*
 * Checks saving, switching and removing servers in the config state. It also checks that an old
 * single-server JSON under CONFIG is read as one server and kept after the next write. A fresh
 * ConfigStore reads what was actually persisted.
 */
package app.cydavia.data

import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test

/** A3, A5, A11: servers are saved, switched and removed; an old single-server config is migrated and kept. */
class ServersTest : AppTest() {
    @Test fun saveActivateRemove() = test {
        c.saveServer(ServerConfig(serverUrl = url, token = "a"))
        // With activate = false, the first saved server stays active.
        c.saveServer(cfg, activate = false)
        until { c.state.value?.servers?.size == 2 }
        val first = c.state.value!!.servers[0].id
        assertEquals(first, c.state.value!!.activeId)
        c.activate("s1")
        until { c.config.value?.id == "s1" }
        // Removing the active server makes the remaining one active again.
        c.removeServer("s1")
        until { c.state.value?.servers?.size == 1 }
        assertEquals(first, c.config.value!!.id)
        // The server was saved with only a URL and a token, and its display name comes out as the
        // host.
        assertEquals("127.0.0.1", c.config.value!!.displayName)
    }

    @Test fun legacyConfigMigrated() = test {
        // Writes the old format straight into the store, without going through c.
        app.store.edit { it[CONFIG] = """{"serverUrl":"$url","token":"old","sonarr":true}""" }
        until { c.config.value?.token == "old" }
        // Until some update runs, the migrated state exists only in what was read.
        c.setTheme("dark") // any update stores the migrated state
        val stored = ConfigStore(app).state.first()
        assertEquals(listOf("old" to true), stored.servers.map { it.token to it.sonarr })
        assertEquals(stored.activeId, ConfigStore(app).state.first().active!!.id)
        assertEquals("dark", stored.theme)
    }
}
