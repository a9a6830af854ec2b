/*
 * One media request as serialized data; every field has a default, so absent keys still decode.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class RequestLogEntry(
    val kind: String = "movie",
    val title: String = "",
    val year: Int? = null,
    val tmdbId: Int? = null,
    val tvdbId: Int? = null,
    val poster: String? = null,
    val at: Long = 0,
    val user: RequestLogUser? = null,
)
