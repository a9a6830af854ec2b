/*
 * For each series' finished episode, fetches that series' episode list concurrently and picks the
 * next open episode. Results keep input order, and a series whose fetch fails is dropped.
 */
package app.cydavia.ui

import app.cydavia.data.Library
import app.cydavia.data.Media
import app.cydavia.data.Progress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Fuer jede fertig gesehene Episode die naechste Folge, die noch offen ist. Eine kaputte Serie darf
 * die Reihe nicht leer machen, darum faellt nur diese eine aus. */
private suspend fun CoroutineScope.nextUnwatchedEpisodes(
    finishedPerSeries: List<Progress>,
    lib: Library,
    progressByKey: Map<String, Progress>,
): List<Media> = finishedPerSeries.map { prog ->
    async {
        runCatching {
            val eps = lib.episodes(prog.seriesId)
            // If the finished episode is missing, idx is -1, so drop(0) searches the whole list
            // from the start.
            val idx = eps.indexOfFirst { it.id == prog.id }
            // Staffel 0 zaehlt nicht; nur spielbare Folgen, die noch nicht gesehen sind.
            eps.drop(idx + 1).firstOrNull {
                it.playable && it.season > 0 && progressByKey[it.key]?.watched != true
            }
        }.getOrNull()
    }
}.awaitAll().filterNotNull()
