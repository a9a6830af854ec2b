/*
 * Loads the old v1 progress document as a map keyed by tmdbId, returning an empty map when the
 * document is missing or cannot be decoded.
 */
package app.cydavia.data

import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Liest das alte v1-Fortschritts-Dokument (Einzel-`{all: …}`-JSON), nur lesend.
 */
class LegacyProgressStore(private val context: Context) {

    /**
     * Liest den alten Index → Map tmdbId → LegacyProgress. Fehlt das Dokument oder ist es nicht lesbar,
     * kommt eine leere Map zurück.
     */
    suspend fun load(): Map<String, LegacyProgress> {
        // Takes one snapshot of the store's data flow through first() and reads the raw JSON
        // stored under ALL.
        val raw: String? = context.progressStore.data.map { prefs -> prefs[ALL] }.first()
        if (raw == null) return emptyMap()
        // runCatching turns any decoding failure into null, which then becomes an empty map.
        return runCatching { Net.json.decodeFromString(legacySerializer, raw) }.getOrNull() ?: emptyMap()
    }
}
