/*
 * Fetches movies and series in parallel in the caller's scope and returns both as HomeData.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableIntState
import app.cydavia.data.Library
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

private suspend fun CoroutineScope.loadHome(lib: Library, reload: MutableIntState): HomeData {
  // A reload count above zero passes true to each library call.
  val movies = async { lib.movies(reload.intValue > 0) }
  val series = async { lib.series(reload.intValue > 0) }
  return HomeData(movies.await(), series.await())
}
