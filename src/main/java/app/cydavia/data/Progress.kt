/*
 * Holds one title's saved playback position and derives display values from it: a fraction clamped
 * to 0..1, whether resuming is offered (not watched and past one minute), the number after the
 * one-letter prefix, and minutes left.
 */
package app.cydavia.data

/** Wiedergabe-Position eines Titels, [key] im App-Format ("e123"/"m123"). */
data class Progress(
    val key: String,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val updated: Long = 0,
    val watched: Boolean = false,
    val title: String = "",
    val seriesId: Int = 0,
    val seriesTitle: String = "",
) {
    val fraction: Float get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    val resumable: Boolean get() = !watched && positionMs > 60_000
    val isEpisode: Boolean get() = key.startsWith("e")
    /** "123" aus "e123"/"m123". */
    val id: Int get() = key.drop(1).toIntOrNull() ?: 0
    /**
     * Whole minutes are rounded down but never shown below 1 while a duration is known; for
     * example, 3,000,000 − 2,950,000 ms gives 0, which is raised to 1.
     */
    val remainingMin: Int get() = if (durationMs > 0) ((durationMs - positionMs) / 60_000).toInt().coerceAtLeast(1) else 0
}
