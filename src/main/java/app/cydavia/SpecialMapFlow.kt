/*
 * Turns an AppState flow into nullable ServerConfig values; every collection runs the upstream
 * once and feeds each state through a fresh SpecialMapCollector.
 */
package app.cydavia

import app.cydavia.data.AppState
import app.cydavia.data.ServerConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpecialMapFlow(private val upstream: Flow<AppState>) : Flow<ServerConfig?> {
    override suspend fun collect(collector: FlowCollector<ServerConfig?>) {
        return upstream.collect(
            SpecialMapCollector(
                collector = collector
            )
        )
    }
}
