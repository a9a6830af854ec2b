/*
 * Describes one audiobook as a serializable value: its descriptive metadata, its authors and
 * series references, and its track and chapter lists, plus a derived key built from its id.
 */
package app.cydavia.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each one as optional when
 * decoding.
 */
@Serializable
data class Book(
    val id: String = "",
    val title: String = "",
    val subtitle: String = "",
    val author: String = "",
    val authors: List<BookAuthor> = emptyList(),
    val narrator: String = "",
    val series: String = "",
    val seriesList: List<BookSeriesRef> = emptyList(),
    val sequence: String = "",
    val duration: Double = 0.0,
    val genres: List<String> = emptyList(),
    val year: Int? = null,
    val publisher: String = "",
    val language: String = "",
    val description: String = "",
    val addedAt: Long = 0,
    val numChapters: Int = 0,
    val cover: String? = null,
    val tracks: List<BookTrack> = emptyList(),
    val chapters: List<BookChapter> = emptyList()
) {
    /**
     * Recomputed on each read by prefixing the id, so an id of "42" gives "audiobook:42".
     */
    val progressKey: String get() = "audiobook:$id"
}
