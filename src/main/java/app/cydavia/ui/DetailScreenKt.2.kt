/*
 * Loads the series media list from a Library through its series call.
 */
package app.cydavia.ui

import app.cydavia.data.Library
import app.cydavia.data.Media

private suspend fun seriesPool(lib: Library): List<Media> = lib.series()
