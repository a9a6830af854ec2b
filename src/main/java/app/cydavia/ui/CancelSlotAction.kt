/*
 * Holds one slot and a shared MutableState, and each call writes that slot into the state,
 * replacing any earlier value.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState

import app.cydavia.data.SabSlot

/**
 * Marks the slot as the one being cancelled.
 */
internal class CancelSlotAction(
    private val slot: SabSlot,
    private val cancellingDelegate: MutableState<SabSlot?>,
) : () -> Unit {
    override fun invoke() {
        cancellingDelegate.value = slot
    }
}
