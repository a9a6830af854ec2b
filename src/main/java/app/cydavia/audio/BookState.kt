package app.cydavia.audio

import app.cydavia.data.Book
import app.cydavia.data.BookChapter

/** Everything the now-playing screen shows; position is book-wide in seconds, sleepAt an epoch-ms deadline, -1 for chapter end or 0 for off. */
data class BookState(
    val book: Book? = null,
    val playing: Boolean = false,
    val buffering: Boolean = false,
    val position: Double = 0.0,
    val speed: Float = 1f,
    val error: String? = null,
    val speakerId: String? = null,
    val speakerName: String? = null,
    val volume: Int? = null,
    val sleepAt: Long = 0L,
) {
    val chapterIndex: Int get() = book?.chapters?.indexOfLast { it.start <= position }?.coerceAtLeast(0) ?: 0
    val chapter: BookChapter? get() = book?.chapters?.getOrNull(chapterIndex)
}
