/*
 * Holds one decoded history entry; defaults let absent JSON keys still decode, and two derived
 * values report failure and a readable name.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class SabHistorySlot(
    val nzo_id: String = "",
    val name: String = "",
    val status: String = "",
    val size: String = "",
    val completed: Long = 0,
    val fail_message: String = ""
) {
    val failed: Boolean get() = status.equals("Failed", ignoreCase = true)
    /**
     * Dots and underscores become spaces before trimming, so "My.Show_S01." gives "My Show S01".
     */
    val cleanName: String
        get() = name.replace('.', ' ').replace('_', ' ').trim()
}
