/*
 * Serializable record of one request; every field has a default, so absent JSON keys decode as
 * empty strings, zero progress or null cover.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class RmabRequest(
    val id: String = "",
    val status: String = "",
    val progress: Double = 0.0,
    val error: String = "",
    val title: String = "",
    val author: String = "",
    val cover: String? = null,
    val by: String = ""
)
