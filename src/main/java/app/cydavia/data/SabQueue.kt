/*
 * Decoded queue snapshot; every field has a default, so JSON with missing keys still decodes.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class SabQueue(
    val status: String = "",
    val paused: Boolean = false,
    val kbpersec: String = "0",
    val timeleft: String = "",
    val mb: String = "0",
    val mbleft: String = "0",
    val slots: List<SabSlot> = emptyList(),
) {
    /**
     * Unparsable kbpersec yields 0.0; "2048" gives 2.0.
     */
    val mbPerSec: Double get() = (kbpersec.toDoubleOrNull() ?: 0.0) / 1024.0
}
