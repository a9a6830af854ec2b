/*
 * Holds a serializable summary of a book series.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when keys are absent.
 */
@Serializable
data class BookSeries(
    val id: String = "",
    val name: String = "",
    val count: Int = 0,
    val covers: List<String> = emptyList(),
    val duration: Double = 0.0,
)
