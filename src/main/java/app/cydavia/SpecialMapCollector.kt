/*
 * Forwards each app state downstream as its server config.
 */
package app.cydavia

import app.cydavia.data.AppState
import app.cydavia.data.ServerConfig

import kotlinx.coroutines.flow.FlowCollector

class SpecialMapCollector(
    private val collector: FlowCollector<ServerConfig?>
) : FlowCollector<AppState?> {

    override suspend fun emit(value: AppState?) {
        // A null state passes on as null, and a state whose active is null becomes a default
        // ServerConfig().
        collector.emit(
            value?.let { it.active ?: ServerConfig() }
        )
    }
}
