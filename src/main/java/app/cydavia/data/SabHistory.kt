/*
 * Serializable holder for history slots; a missing slots field decodes as an empty list.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class SabHistory(val slots: List<SabHistorySlot> = emptyList())
