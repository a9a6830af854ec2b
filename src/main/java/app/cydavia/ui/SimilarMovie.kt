package app.cydavia.ui

import app.cydavia.data.ArrKind
import app.cydavia.data.Discover
import app.cydavia.data.DiscoverItem
import app.cydavia.data.RequestItem

/** Movies like the given movie request. */
suspend fun similarMovie(discover: Discover, lastMovie: RequestItem): List<DiscoverItem> =
    discover.similar(ArrKind.Movie, lastMovie.tmdbId)
