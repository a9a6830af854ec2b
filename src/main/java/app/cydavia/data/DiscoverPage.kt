/*
 * Serializable wrapper holding a list of discover items, empty by default.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class DiscoverPage(val results: List<DiscoverItem> = emptyList())
