/*
 * Holds one download entry decoded with kotlinx.serialization, plus helpers deriving display
 * values.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

@Serializable
data class SabSlot(
    val nzo_id: String = "",
    val filename: String = "",
    val status: String = "",
    val percentage: String = "0",
    val mb: String = "0",
    val mbleft: String = "0",
    val timeleft: String = "",
    val cat: String = "",
) {
    /**
     * Compares case-insensitively, so "PAUSED" also counts as paused.
     */
    val isPaused: Boolean get() = status.equals("Paused", ignoreCase = true)

    // Download progress as a fraction in 0..1
    val fraction: Float get() =
        ((percentage.toFloatOrNull() ?: 0f) / 100f).coerceIn(0f, 1f)

    /**
     * Every dot and underscore becomes a space, so "My.Movie_2020.mkv" becomes "My Movie 2020
     * mkv".
     */
    val cleanName: String get() = filename
        .replace('.', ' ')
        .replace('_', ' ')
        .trim()
}
