/*
 * Holds the main activity's composable content, which renders CinxNav.
 */
package app.cydavia

import androidx.compose.runtime.Composable

import app.cydavia.ui.CinxNav

val mainActivityContent: @Composable () -> Unit = {
    CinxNav()
}
