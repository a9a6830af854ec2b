/*
 * Sends to one cast target and writes the outcome into the caller's Compose states: success closes
 * the menu, shows a toast and reports the receiver, while failure stores a message.
 */
package app.cydavia.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import app.cydavia.data.CastTarget

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.castButtonSendLambda(
    send: (suspend (CastTarget) -> String),
    target: CastTarget,
    context: Context,
    onSent: (String) -> Unit,
    openState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    runCatching {
        send(target)
    }.onSuccess { who ->
        // Menue zu und kurze Bestaetigung.
        openState.value = false
        // A blank returned name falls back to target.name for both the toast and onSent.
        Toast.makeText(context, "Läuft jetzt auf ${who.ifBlank { target.name }}", Toast.LENGTH_SHORT).show()
        onSent(who.ifBlank { target.name })
    }.onFailure { e ->
        errorState.value = e.message ?: "Senden hat nicht geklappt"
    }
    // This runs after either outcome, so busy is cleared on failure too.
    busyState.value = false
}
