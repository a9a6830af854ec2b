/*
 * Runs a profile pick without a PIN as a suspend block on a coroutine scope, handing the stored
 * configuration, container, done callback and busy flag to pick.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState
import app.cydavia.AppContainer
import app.cydavia.data.ProfileInfo
import app.cydavia.data.ServerConfig
import kotlinx.coroutines.CoroutineScope

internal class ProfilePickAction(
    private val info: ProfileInfo,
    private val config: ServerConfig,
    private val container: AppContainer,
    private val onDone: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val pickError: MutableState<String?>,
) : suspend CoroutineScope.() -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val err = pick(config, container, onDone, busy, info, pin = null)
        // A null result overwrites any earlier message, clearing it.
        pickError.value = err
    }
}
