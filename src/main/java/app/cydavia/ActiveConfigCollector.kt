/*
 * Adapts a collector of optional server configs so it can receive app states.
 */
package app.cydavia

import app.cydavia.data.AppState
import app.cydavia.data.ServerConfig

import kotlinx.coroutines.flow.FlowCollector

/** Extracts and forwards the active-server config from the app state. */
  class ActiveConfigCollector(
    private val downstream: FlowCollector<ServerConfig?>,
  ) : FlowCollector<AppState> {
    /**
     * A null active value is forwarded unchanged.
     */
    override suspend fun emit(value: AppState) = downstream.emit(value.active)
  }
