/*
 * Turns key events into PIN pad actions: a recognised digit goes to pinPadType with the captured
 * busy flag, scope, PIN and error state and submit callback, while Backspace or Delete goes to
 * pinPadBack. The Boolean result tells Compose whether the event was consumed, so unhandled keys
 * keep propagating.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

/**
 * Key handler for the PIN pad: on key-down, digit keys (top row or numpad)
 * type a digit and Backspace / Delete step back. Other keys are not consumed.
 */
internal class PinPadKeyListener(
    private val busy: Boolean,
    private val scope: CoroutineScope,
    private val pin: MutableState<String>,
    private val error: MutableState<String>,
    private val onSubmit: suspend (String) -> String?,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types are ignored, otherwise a single press would act twice.
        if (event.type != KeyEventType.KeyDown) return false
        val digit = when (event.key) {
            Key.Zero, Key.NumPad0 -> '0'
            Key.One, Key.NumPad1 -> '1'
            Key.Two, Key.NumPad2 -> '2'
            Key.Three, Key.NumPad3 -> '3'
            Key.Four, Key.NumPad4 -> '4'
            Key.Five, Key.NumPad5 -> '5'
            Key.Six, Key.NumPad6 -> '6'
            Key.Seven, Key.NumPad7 -> '7'
            Key.Eight, Key.NumPad8 -> '8'
            Key.Nine, Key.NumPad9 -> '9'
            else -> null
        }
        return when {
            // busy is a Boolean copied at construction, so a changed busy state is only seen by a
            // newly built listener.
            digit != null -> { pinPadType(busy, scope, pin, error, onSubmit, digit); true }
            event.key == Key.Backspace || event.key == Key.Delete -> { pinPadBack(pin); true }
            else -> false
        }
    }
}
