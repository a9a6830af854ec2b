/*
 * Preferences DataStore and keys holding serialized settings, plus a URL-to-hostname helper.
 */
package app.cydavia.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

internal val Context.store: DataStore<Preferences> by preferencesDataStore("cydavia")
val CONFIG = stringPreferencesKey("config")
val STATE = stringPreferencesKey("state")

/** Bare hostname (no scheme, path or port) of [url], or the trimmed [url] if that is blank. */
fun hostOf(url: String): String {
    val s = url.trim()
    // Without "://" the whole string is kept, and input like ":8096" leaves nothing, so ifBlank
    // falls back to the trimmed input.
    val h = s.substringAfter("://").substringBefore('/').substringBefore(':')
    return h.ifBlank { s }
}
