/*
 * Serializable media probe result; every field has a default, so decoding tolerates missing keys.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class Probe(
    val duration: Double = 0.0,
    val container: String = "",
    val video: ProbeVideo? = null,
    val audio: List<ProbeAudio> = emptyList(),
    val subtitles: List<ProbeSub> = emptyList(),
    val preferredAudio: Int = 0,
)
