/*
 * Describes one series record for kotlinx.serialization, giving every property a default so that
 * fields missing from the input decode as zero, empty or null.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

/**
 * Dates such as added and firstAired stay as raw strings, so callers must parse them themselves.
 */
@Serializable
data class SonarrSeries(
    val id: Int = 0,
    val title: String = "",
    val year: Int = 0,
    val overview: String? = null,
    val runtime: Int = 0,
    val genres: List<String> = emptyList(),
    val certification: String? = null,
    val ratings: ArrRatings? = null,
    val added: String? = null,
    val previousAiring: String? = null,
    val firstAired: String? = null,
    val network: String? = null,
    val status: String? = null,
    val images: List<ArrImage> = emptyList(),
    val seasons: List<SonarrSeason> = emptyList(),
    val statistics: SonarrStats? = null,
)
