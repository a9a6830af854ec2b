/*
 * Holds one serializable discover entry; every field has a default, so missing keys decode to a
 * movie with zero ids and null images.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

/**
 * Eintrag für die Entdecken-Seite.
 */
@Serializable
data class DiscoverItem(
    val kind: String = "movie",
    val tmdbId: Int = 0,
    val tvdbId: Int = 0,
    val title: String = "",
    val year: Int? = null,
    val date: String = "",
    val overview: String = "",
    val poster: String? = null,
    val backdrop: String? = null,
    val rating: Double = 0.0,
    val posterRemote: String? = null,
) {
    /**
     * Only the exact, case-sensitive "movie" yields Movie; every other kind maps to Series.
     */
    val arrKind get() = if (kind == "movie") ArrKind.Movie else ArrKind.Series
}
