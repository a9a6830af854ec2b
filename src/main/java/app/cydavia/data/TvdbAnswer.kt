package app.cydavia.data

import kotlinx.serialization.Serializable

/** Server response; `tvdbId` is null when no TVDB id was resolved. */
@Serializable
internal data class TvdbAnswer(val tvdbId: Int? = null)
