/*
 * Renders one queue row per list index by passing QueueRow the slot at that index, the queue-wide
 * paused flag and two remembered callbacks. The cancel callback writes into the shared cancelling
 * state, and the toggle callback reaches Sab through the coroutine scope along with the error and
 * poke states.
 */
package app.cydavia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.cydavia.data.Sab
import app.cydavia.data.SabQueue
import app.cydavia.data.SabSlot

import kotlinx.coroutines.CoroutineScope

private class QueueItemContent(
    private val items: List<SabSlot>,
    private val queue: SabQueue,
    private val coroutineScope: CoroutineScope,
    private val sab: Sab,
    private val cancellingDelegate: MutableState<SabSlot?>,
    private val errorDelegate: MutableState<String?>,
    private val pokeDelegate: MutableIntState,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changed: Int) {
        val slot = items[i]
        QueueRow(
            slot,
            queue.paused,
            remember(slot) { CancelSlotAction(slot, cancellingDelegate) },
            remember(coroutineScope, slot, sab) {
                ToggleSlotAction(slot, sab, coroutineScope, errorDelegate, pokeDelegate)
            },
        )
    }
}
