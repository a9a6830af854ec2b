/*
 * Clears the global PlayerKeys.handler on disposal, but only if it is still this exact handler
 * (identity check). A newer screen's handler is kept.
 */
package app.cydavia.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Entfernt beim Verlassen des Players den Fernbedienungs-Handler, falls er noch unserer war.
 */
internal class KeyHandlerDispose(private val handler: (android.view.KeyEvent) -> Boolean) : DisposableEffectResult {
    override fun dispose() { if (PlayerKeys.handler === handler) PlayerKeys.handler = null }
}
