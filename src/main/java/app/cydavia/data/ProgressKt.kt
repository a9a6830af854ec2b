/*
 * Keeps playback progress in a local preferences store under one string entry, encoded as a map to
 * ServerProgress records. It also converts between app keys ("m123"/"e123") and server keys
 * ("movie:123"/"episode:123").
 */
@file:JvmName("ProgressKt")

package app.cydavia.data

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** Lokaler DataStore-Cache für den Wiedergabefortschritt. */
internal val Context.progressStore by preferencesDataStore(name = "progress")
internal val progressMap = MapSerializer(String.serializer(), ServerProgress.serializer())
internal val ALL = stringPreferencesKey("all")

/** App-Schlüssel ("m123"/"e123") → Server-Schlüssel ("movie:123"/"episode:123"); Serien haben keinen. */
internal fun serverKey(appKey: String): String? = when (val p = Media.parseKey(appKey)) {
    null -> null
    else -> when (p.first) {
        Kind.Movie -> "movie:${p.second}"
        Kind.Episode -> "episode:${p.second}"
        // Series get no server key, so their progress cannot be mapped to a server entry.
        Kind.Series -> null
    }
}

/** Umkehrung von serverKey. */
internal fun appKey(serverKey: String): String? {
    // For example, "episode:42" gives id 42 and then "e42". Text after the colon that is not a
    // number returns null.
    val id = serverKey.substringAfter(':').toIntOrNull() ?: return null
    return when (serverKey.substringBefore(':')) {
        "movie" -> "m$id"
        "episode" -> "e$id"
        else -> null
    }
}

/** Serializer für die ältere gespeicherte Fortschritts-Map. */
internal val legacySerializer = MapSerializer(String.serializer(), LegacyProgress.serializer())
