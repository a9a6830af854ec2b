/*
 * Forwards a server config's id to the container's suspending activate call.
 */
package app.cydavia.ui

import app.cydavia.AppContainer
import app.cydavia.data.ServerConfig

private suspend fun AppContainer.activateServer(config: ServerConfig) = activate(config.id)
