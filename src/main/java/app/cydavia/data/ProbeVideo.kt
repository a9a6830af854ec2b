/*
 * Describes a video codec and its dimensions; missing keys decode to an empty string or zero.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class ProbeVideo(
    val codec: String = "",
    val width: Int = 0,
    val height: Int = 0
)
