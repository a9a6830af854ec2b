/*
 * Returns a coroutine block that only pauses book playback and ignores its scope.
 */
package app.cydavia.ui

import app.cydavia.AppContainer
import kotlinx.coroutines.CoroutineScope

private fun PauseBookAction(
    st: AppContainer,
): suspend CoroutineScope.() -> Unit = {
        st.books.pause()
    }
