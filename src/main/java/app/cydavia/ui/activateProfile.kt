/*
 * Switches the app to the chosen server by passing on its id.
 */
package app.cydavia.ui

import app.cydavia.AppContainer
import app.cydavia.data.ServerConfig

/** Aktiviert den gewaehlten Server. */
private suspend fun activateProfile(app: AppContainer, server: ServerConfig) {
    app.activate(server.id)
}
