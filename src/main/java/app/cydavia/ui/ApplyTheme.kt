/*
 * Passes a theme key unchanged to the container's suspending setTheme call.
 */
package app.cydavia.ui

import app.cydavia.AppContainer

private suspend fun AppContainer.applyTheme(key: String) = setTheme(key)
