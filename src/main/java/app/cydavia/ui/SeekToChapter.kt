/*
 * Click action that jumps playback to a chapter's start and then hides the chapter list.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState

import app.cydavia.AppContainer
import app.cydavia.data.BookChapter

internal class SeekToChapter(
    private val app: AppContainer,
    private val chapter: BookChapter,
    private val chapters: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        app.books.seekTo(chapter.start)
        // Close the chapter list after jumping
        chapters.value = false
    }
}
