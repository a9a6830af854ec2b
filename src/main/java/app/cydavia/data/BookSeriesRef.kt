package app.cydavia.data

import kotlinx.serialization.Serializable

/** Eine Serien-Zugehörigkeit eines Buchs; `sequence` wird als String geführt. */
@Serializable
data class BookSeriesRef(
    val id: String = "",
    val name: String = "",
    val sequence: String = "",
)
