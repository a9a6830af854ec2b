/*
 * Holds a media file's audio, video and subtitle details for serialization; every field has a
 * default, so decoding succeeds when keys are absent.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class ArrMediaInfo(
    val audioChannels: Double = 0.0,
    val audioCodec: String? = null,
    val audioLanguages: String? = null,
    val resolution: String? = null,
    val videoCodec: String? = null,
    val videoDynamicRangeType: String? = null,
    val subtitles: String? = null,
)
