/*
 * Keeps one shared, replaceable key handler, which is null while none is set.
 */
package app.cydavia.ui

import android.view.KeyEvent

/** Holds the current handler for key events. */
object PlayerKeys {
    var handler: ((KeyEvent) -> Boolean)? = null
}
