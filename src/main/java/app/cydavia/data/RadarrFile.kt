/*
 * Serializable file record; every field has a default, so absent JSON keys decode.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class RadarrFile(
    val dateAdded: String? = null,
    val size: Long = 0,
    val mediaInfo: ArrMediaInfo? = null,
)
