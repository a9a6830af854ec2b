/*
 * Sink that relays each emitted server config to the container's active-server handler.
 */
package app.cydavia

import app.cydavia.data.ServerConfig

import kotlinx.coroutines.flow.FlowCollector

/** Handles an active-server change by passing it to the container. */
  internal class ActiveChangeCollector(
    private val container: AppContainer,
) : FlowCollector<ServerConfig> {
    override suspend fun emit(value: ServerConfig) {
      // Emission suspends until this handler returns.
      container.onActiveChanged(value)
    }
  }
