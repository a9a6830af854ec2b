/*
 * Season episode counts for files and episodes; absent fields decode as zero through the defaults.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class SonarrSeasonStats(
    val episodeFileCount: Int = 0,
    val episodeCount: Int = 0,
)
