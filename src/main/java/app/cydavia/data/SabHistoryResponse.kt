/*
 * Wraps SabHistory under a history key; a missing key decodes as an empty history.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class SabHistoryResponse(val history: SabHistory = SabHistory())
