/*
 * Sets the shared done flag after the first run that sees focused become true or uses up its
 * attempts, so later calls return at once.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/*
 * TV-Start-Fokus: erst wenn das Fenster den Eingabefokus hat, wird bis zu zehnmal
 * im Abstand von 150 ms der Fokus angefordert, bis ein Element ihn hat. Danach gilt
 * der Start-Fokus als erledigt. */
internal suspend fun CoroutineScope.tvInitialFocusLoop(
    windowFocused: Boolean,
    done: MutableState<Boolean>,
    focused: MutableState<Boolean>,
    requester: FocusRequester,
) {
    if (!windowFocused) return
    if (done.value) return
    delay(150)
    repeat(10) { i ->
        if (focused.value) { done.value = true; return }
        runCatching { requester.requestFocus() }
        // The tenth request is never checked; the wait totals at most ten 150 ms delays, 1.5 s.
        if (i == 9) { done.value = true; return }
        delay(150)
    }
}
