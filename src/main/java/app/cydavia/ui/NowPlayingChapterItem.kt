/*
 * Draws one chapter row, highlighting the current chapter and seeking to it on click.
 */
package app.cydavia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import app.cydavia.AppContainer
import app.cydavia.audio.BookState
import app.cydavia.data.BookChapter

internal class NowPlayingChapterItem(
    private val items: List<BookChapter>,
    private val app: AppContainer,
    private val st: State<BookState>,
    private val chapters: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i]
        ChapterRow(
            index = i,
            title = c.title,
            durationMs = c.end - c.start,
            current = i == st.value.chapterIndex,
            enabled = true,
            onClick = remember(app, c) { SeekToChapter(app, c, chapters) },
        )
    }
}
