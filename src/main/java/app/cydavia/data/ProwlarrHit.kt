package app.cydavia.data

import kotlinx.serialization.Serializable

/** One release found by the indexer search. */
@Serializable
data class ProwlarrHit(
    val guid: String = "",
    val indexerId: Int = 0,
    val title: String = "",
)
