package app.cydavia.ui

import app.cydavia.data.ArrKind
import app.cydavia.data.Discover
import app.cydavia.data.DiscoverItem
import app.cydavia.data.RequestItem

/** Shows like the given series request. */
suspend fun similarSeries(discover: Discover, lastSeries: RequestItem): List<DiscoverItem> =
    discover.similar(ArrKind.Series, lastSeries.tmdbId)
