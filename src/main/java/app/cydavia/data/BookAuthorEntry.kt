/*
 * Serializable author entry whose defaults let decoding tolerate missing fields.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class BookAuthorEntry(
    val id: String = "",
    val name: String = "",
    val count: Int = 0,
    val image: String? = null
)
