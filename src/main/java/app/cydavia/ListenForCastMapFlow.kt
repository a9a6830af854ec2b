/*
 * Adapts an AppState flow into a ServerConfig flow by collecting the upstream through a
 * ListenForCastMapCollector wrapped around each downstream collector.
 */
package app.cydavia

import app.cydavia.data.AppState
import app.cydavia.data.ServerConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ListenForCastMapFlow(private val upstream: Flow<AppState>) : Flow<ServerConfig> {
    override suspend fun collect(collector: FlowCollector<ServerConfig>) {
        return upstream.collect(ListenForCastMapCollector(collector))
    }
}

class ListenForCastMapCollector(private val downstream: FlowCollector<ServerConfig>) : FlowCollector<AppState> {
    /** A state without an active server emits nothing. */
    override suspend fun emit(value: AppState) { value.active?.let { downstream.emit(it) } }
}
