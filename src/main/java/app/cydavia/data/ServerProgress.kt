/*
 * Models one serializable progress record; every field has a default, so absent keys decode to
 * zero, false or empty.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ServerProgress(
    val pos: Double = 0.0,
    val dur: Double = 0.0,
    val watched: Boolean = false,
    val at: Long = 0,
    val title: String = "",
    val series: String = "",
    val seriesId: Int = 0
)
