/*
 * Turns a row's pause toggle into a no-argument callback that passes act the coroutine scope, the
 * error and poke states, and a suspend block that flips the slot through Sab.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.cydavia.data.Sab
import app.cydavia.data.SabSlot

import kotlinx.coroutines.CoroutineScope

private suspend fun toggleSlot(slot: SabSlot, sab: Sab) {
    // The slot's current isPaused flag picks the call, and both calls are keyed by nzo_id.
    if (slot.isPaused) sab.resume(slot.nzo_id) else sab.pause(slot.nzo_id)
}

internal class ToggleSlotAction(
    private val slot: SabSlot,
    private val sab: Sab,
    private val coroutineScope: CoroutineScope,
    private val errorDelegate: MutableState<String?>,
    private val pokeDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        act(coroutineScope, errorDelegate, pokeDelegate) { toggleSlot(slot, sab) }
    }
}
