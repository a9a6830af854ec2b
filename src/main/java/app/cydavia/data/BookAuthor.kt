/*
 * Serializable author record whose fields default to empty strings when absent.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class BookAuthor(
    val id: String = "",
    val name: String = "",
)
