/*
 * Series-wide season, episode file and episode totals; any field missing from the input decodes as
 * zero.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class SonarrStats(
    val seasonCount: Int = 0,
    val episodeFileCount: Int = 0,
    val episodeCount: Int = 0,
)
