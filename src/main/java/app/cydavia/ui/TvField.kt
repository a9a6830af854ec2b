/*
 * Keeps an editing flag that Compose observes and derives read-only status from it on every read.
 */
package app.cydavia.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Textfeld-Zustand auf TV: schreibgeschuetzt, bis es in den Bearbeitungsmodus wechselt. */
internal class TvField(val tv: Boolean) {
    var editing by mutableStateOf(false)
    /**
     * When tv is false this is always false, whatever editing holds.
     */
    val readOnly: Boolean get() = tv && !editing
}
