package app.cydavia.data

import kotlinx.serialization.json.JsonObject

/** A request-catalog entry. */
data class RequestItem(
    val kind: ArrKind,
    val title: String,
    val year: Int,
    val overview: String,
    val poster: String?,
    val added: Boolean,
    val available: Boolean,
    val raw: JsonObject,
    val arrId: Int = 0,
    val tmdbId: Int = 0,
    val tvdbId: Int = 0,
    val backdrop: String? = null,
    val rating: Double = 0.0,
    val genres: List<String> = emptyList(),
    val runtime: Int = 0,
    val network: String = "",
    val certification: String = "",
    val seasons: Int = 0,
    val partial: Boolean = false,
)
