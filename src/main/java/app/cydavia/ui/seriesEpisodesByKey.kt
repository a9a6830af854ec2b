package app.cydavia.ui

import app.cydavia.data.Library
import app.cydavia.data.Media
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Folgen zu allen Serien, die gerade laufen, nach Schluessel. Eine Serie, deren Abruf fehlschlaegt,
 * liefert keine Folgen. */
private suspend fun CoroutineScope.seriesEpisodesByKey(
    resumingSeries: List<Int>,
    lib: Library,
): Map<String, Media> = resumingSeries.map { id ->
    async { runCatching { lib.episodes(id) }.getOrDefault(emptyList()) }
}.awaitAll().flatten().associateBy { it.key }
