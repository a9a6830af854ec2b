/*
 * Returns the series library from Arr as request items instead of writing to a state.
 */
package app.cydavia.ui

import app.cydavia.data.Arr
import app.cydavia.data.ArrKind
import app.cydavia.data.RequestItem

class SeriesRequestsLoader(
    private val arr: Arr,
) {
    suspend operator fun invoke(): List<RequestItem> =
        runCatching { arr.library(ArrKind.Series) }.getOrElse { emptyList() }
}
