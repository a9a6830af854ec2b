/*
 * Fetches items similar to tmdbId from Discover, scoped to the target's kind.
 */
package app.cydavia.ui

import app.cydavia.data.Discover
import app.cydavia.data.DiscoverItem

private suspend fun fetchSimilar(discover: Discover, target: ReqTarget, tmdbId: Int): List<DiscoverItem> =
    discover.similar(target.kind, tmdbId)
