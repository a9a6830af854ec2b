/*
 * Serializable chapter with start, end and title, each defaulted when absent.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class BookChapter(
    val start: Double = 0.0,
    val end: Double = 0.0,
    val title: String = ""
)
