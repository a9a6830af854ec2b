/*
 * Forwards a new playback speed to the app container, suspending until done.
 */
package app.cydavia.ui

import app.cydavia.AppContainer

internal suspend fun applyBookSpeed(app: AppContainer, newSpeed: Float) {
    app.setBookSpeed(newSpeed)
}
