package app.cydavia.ui

import app.cydavia.data.ArrKind
import app.cydavia.data.RequestItem

/** A title that can be requested, with its display data. The optional [item]
 *  links the target to an existing [RequestItem]. */
data class ReqTarget(
    val kind: ArrKind, val title: String,
    val year: Int = 0, val overview: String = "", val poster: String? = null,
    val backdrop: String? = null, val rating: Double = 0.0,
    val tmdbId: Int = 0, val tvdbId: Int = 0,
    val posterRemote: String? = null,
    val item: RequestItem? = null,
    /** Secondary text line. */
    val sub: String? = null,
)
