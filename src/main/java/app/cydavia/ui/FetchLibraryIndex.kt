/*
 * Builds a LibraryIndex from an Arr's movie and series libraries, fetched concurrently.
 */
package app.cydavia.ui

import app.cydavia.data.Arr
import app.cydavia.data.ArrKind
import app.cydavia.data.LibraryIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

private suspend fun CoroutineScope.fetchLibraryIndex(arr: Arr): LibraryIndex {
    // Failures become empty lists, so one failing kind never cancels the other.
    val m = async { runCatching { arr.library(ArrKind.Movie) }.getOrElse { emptyList() } }
    val s = async { runCatching { arr.library(ArrKind.Series) }.getOrElse { emptyList() } }
    return LibraryIndex(m.await(), s.await())
}
