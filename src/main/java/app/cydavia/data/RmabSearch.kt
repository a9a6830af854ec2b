/*
 * Serializable page of RmabBook results; absent fields decode as an empty list with hasMore false.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class RmabSearch(val results: List<RmabBook> = emptyList(), val hasMore: Boolean = false)
