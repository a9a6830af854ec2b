/*
 * Builds a key handler for a TV text field where up and down arrows move focus instead of the
 * cursor and OK starts editing. Returning true consumes the key; false lets the field handle it.
 */
package app.cydavia.ui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Fernbedienungs-Behandlung für ein Textfeld (TV-Modus):
 *
 *  - Pfeil-runter/hoch werden selbst verarbeitet und bewegen den Fokus explizit.
 *    Wird die Taste nicht verbraucht (false), bleibt das normale Tippen im Feld.
 *  - Mitte/OK öffnet das Tastenfeld (Bearbeitungsmodus).
 */
internal fun tvFieldKeyHandler(focus: FocusManager, field: TvField): (KeyEvent) -> Boolean = fun(e: KeyEvent): Boolean {
    val down = e.type == KeyEventType.KeyDown
    return when (e.key) {
        // Both KeyDown and KeyUp are consumed, but focus moves only on KeyDown, so one press moves
        // once.
        Key.DirectionDown -> { if (down) focus.moveFocus(FocusDirection.Down); true }
        Key.DirectionUp -> { if (down) focus.moveFocus(FocusDirection.Up); true }
        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> when {
            field.editing -> false
            // Editing starts on key up; the matching key down is swallowed.
            !down -> { field.editing = true; true }
            else -> true
        }
        else -> false
    }
}
