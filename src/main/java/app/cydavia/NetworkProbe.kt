/*
 * A suspending action, taking a scope, that runs the reachability probe once.
 */
package app.cydavia

import app.cydavia.data.Reach

import kotlinx.coroutines.CoroutineScope

class NetworkProbe(
    private val container: AppContainer
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        // Reading base registers the active server's primary and alternate URLs with Reach.
        container.config.value?.base

        // runCatching swallows any exception from the probe, so a failed check is never passed to
        // the caller.
        runCatching {
            Reach.probe()
        }
    }
}
