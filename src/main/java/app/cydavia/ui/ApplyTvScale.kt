/*
 * Passes a TV scale factor unchanged to the container's suspending setTvScale call.
 */
package app.cydavia.ui

import app.cydavia.AppContainer

private suspend fun AppContainer.applyTvScale(scale: Float) = setTvScale(scale)
