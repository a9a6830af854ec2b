/*
 * One serializable page of Book results with total, page and limit counts, all defaulting to zero.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class BookPage(val total: Int = 0, val page: Int = 0, val limit: Int = 0, val results: List<Book> = emptyList())
