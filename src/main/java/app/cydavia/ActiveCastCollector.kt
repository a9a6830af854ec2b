/*
 * Adapts a collector of optional configs to accept app states, forwarding each state's active
 * config.
 */
package app.cydavia

import app.cydavia.data.AppState
import app.cydavia.data.ServerConfig

import kotlinx.coroutines.flow.FlowCollector

/** Forwards the active-server config of each app state. */
class ActiveCastCollector(private val downstream: FlowCollector<ServerConfig?>) :
        FlowCollector<AppState> {
    /**
     * Null is forwarded too.
     */
    override suspend fun emit(value: AppState) = downstream.emit(value.active)
}
