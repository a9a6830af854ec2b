package app.cydavia.ui

import app.cydavia.data.Discover
import app.cydavia.data.DiscoverItem

/** A named discover list. */
suspend fun listByName(discover: Discover, name: String): List<DiscoverItem> =
    discover.list(name)
