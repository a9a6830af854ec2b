/*
 * Serializable season record holding a season number and optional episode statistics; absent
 * fields decode to the defaults, zero and null.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class SonarrSeason(
    val seasonNumber: Int = 0,
    val statistics: SonarrSeasonStats? = null,
)
