/*
 * Gives every chapter row the same null content type, whatever its index.
 */
package app.cydavia.ui

import app.cydavia.data.BookChapter

internal class NowPlayingChapterType(private val items: List<BookChapter>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
