/*
 * One history entry pairing a series id with its raw date text, both defaulted.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class SonarrHistoryRecord(
    val seriesId: Int = 0,
    val date: String = "",
)
