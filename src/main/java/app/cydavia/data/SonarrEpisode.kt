/*
 * Serializable episode record whose fields all have defaults, so decoding tolerates absent keys;
 * title, overview, both dates and episodeFile fall back to null.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class SonarrEpisode(
    val id: Int = 0,
    val seriesId: Int = 0,
    val seasonNumber: Int = 0,
    val episodeNumber: Int = 0,
    val title: String? = null,
    val overview: String? = null,
    val runtime: Int = 0,
    val hasFile: Boolean = false,
    val airDate: String? = null,
    val airDateUtc: String? = null,
    val episodeFile: SonarrEpisodeFile? = null,
)
