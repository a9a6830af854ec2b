/*
 * Suspending wrapper that asks the app container to refresh progress.
 */
package app.cydavia.ui

import app.cydavia.AppContainer

private suspend fun refreshAppProgress(app: AppContainer) {
  app.refreshProgress()
}
