/*
 * Turns discover results, request items and request log entries into ReqTarget values for the
 * requests screen. Each source has its own extension function. Discover items and log entries turn
 * a missing year into 0, and log entries also turn missing ids into 0.
 */
package app.cydavia.ui

import app.cydavia.data.ArrKind
import app.cydavia.data.Discover
import app.cydavia.data.DiscoverItem
import app.cydavia.data.RequestItem
import app.cydavia.data.RequestLogEntry
import kotlinx.serialization.json.JsonPrimitive

/**
 * Passes fields by position, so their order must match ReqTarget's parameters. A missing year
 * becomes 0, and request and sub are left out.
 */
private fun DiscoverItem.toTarget() = ReqTarget(
    arrKind, title, year ?: 0, overview, poster, backdrop, rating, tmdbId, tvdbId, posterRemote,
)

/**
 * Wandelt ein Request-Element in ein Ziel um; das entfernte Poster kommt aus dem
 * Rohfeld "remotePoster", der optionale Status wird als sub mitgegeben.
 */
private fun RequestItem.toTarget(sub: String? = null) = ReqTarget(
    kind, title, year, overview, poster, backdrop, rating, tmdbId, tvdbId,
    posterRemote = (raw["remotePoster"] as? JsonPrimitive)?.content,
    request = this,
    sub = sub,
)

/** Log-Eintrag → Ziel. */
private fun RequestLogEntry.toTarget(d: Discover) = ReqTarget(
    kind = if (kind == "movie") ArrKind.Movie else ArrKind.Series,
    title = title, year = year ?: 0, poster = poster,
    tmdbId = tmdbId ?: 0, tvdbId = tvdbId ?: 0,
    sub = user?.name?.takeIf { it.isNotBlank() }?.let { "von $it" },
)
