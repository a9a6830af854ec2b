/*
 * Draws the tab at an index as a SeenTab that is selected when seenState equals that item.
 * Clicking stores the item in seenState, so every tab reading that state updates its selection.
 */
package app.cydavia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Item content showing one [LibSeen] tab, selected while it is the current one. */
class LazyItemContent(
    private val items: List<LibSeen>,
    private val seenState: MutableState<LibSeen>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val seen = items[index]
        SeenTab(
            label = seen.label,
            selected = seenState.value == seen,
            onClick = remember(seenState, seen) {
                {
                    seenState.value = seen
                }
            },
        )
    }
}
