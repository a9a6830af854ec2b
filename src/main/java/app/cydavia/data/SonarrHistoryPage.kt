/*
 * Wraps one page of history records, which decodes as empty when the records key is absent.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class SonarrHistoryPage(
    val records: List<SonarrHistoryRecord> = emptyList(),
)
