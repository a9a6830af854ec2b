/*
 * Binds route and controller so callers supply only the remaining string for go.
 */
package app.cydavia.ui

import androidx.navigation.NavHostController

internal fun GoRouteFunction(
    route: String,
    nav: NavHostController,
) = { it: String -> go(route, nav, it) }
