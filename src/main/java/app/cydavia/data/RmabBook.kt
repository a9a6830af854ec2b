package app.cydavia.data

import kotlinx.serialization.Serializable

/**
 * Serializable book record; every field has a default, so each one is optional in the encoded form.
 */
@Serializable
data class RmabBook(
    val asin: String = "",
    val title: String = "",
    val subtitle: String = "",
    val author: String = "",
    val narrator: String = "",
    val description: String = "",
    val cover: String? = null,
    val coverArtUrl: String = "",
    val minutes: Int = 0,
    val released: String = "",
    val series: String = "",
    val available: Boolean = false,
    val requested: Boolean = false,
    val status: String? = null,
)
