/*
 * Maps an index to a key built from both the index and its chapter.
 */
package app.cydavia.ui

import app.cydavia.data.BookChapter

internal class NowPlayingChapterKey(private val key: (Int, BookChapter) -> Any, private val items: List<BookChapter>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
