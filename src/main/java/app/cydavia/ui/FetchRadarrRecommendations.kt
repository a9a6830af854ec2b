/*
 * Passes straight through to the discover source's Radarr recommendations.
 */
package app.cydavia.ui

import app.cydavia.data.Discover
import app.cydavia.data.DiscoverItem

suspend fun fetchRadarrRecommendations(discover: Discover): List<DiscoverItem> =
    discover.radarrRecommendations()
