/*
 * Wraps an app-state flow so its collectors receive each state's active server config instead.
 */
package app.cydavia

import app.cydavia.data.AppState
import app.cydavia.data.ServerConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each app state to its active-server config. */
  class ActiveConfigFlow(
    private val source: Flow<AppState>,
  ) : Flow<ServerConfig?> {
    override suspend fun collect(collector: FlowCollector<ServerConfig?>) {
      // Every collect call subscribes to the source afresh.
      source.collect(ActiveConfigCollector(collector))
    }
  }
