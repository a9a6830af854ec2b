/*
 * Holds one movie record for kotlinx.serialization to decode; release and added dates stay as raw
 * strings and are never parsed here.
 */
package app.cydavia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to zero, empty or null instead of
 * failing.
 */
@Serializable
data class RadarrMovie(
    val id: Int = 0,
    val title: String = "",
    val year: Int = 0,
    val overview: String? = null,
    val runtime: Int = 0,
    val genres: List<String> = emptyList(),
    val certification: String? = null,
    val ratings: ArrRatings? = null,
    val hasFile: Boolean = false,
    val added: String? = null,
    val images: List<ArrImage> = emptyList(),
    val movieFile: RadarrFile? = null,
    @SerialName("youTubeTrailerId") val youtubeTrailerId: String? = null,
    val studio: String? = null,
    val inCinemas: String? = null,
    val digitalRelease: String? = null,
)
