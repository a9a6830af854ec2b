/*
 * Forwards a server config's id to the container's suspending removeServer call.
 */
package app.cydavia.ui

import app.cydavia.AppContainer
import app.cydavia.data.ServerConfig

private suspend fun AppContainer.deleteServer(config: ServerConfig) = removeServer(config.id)
