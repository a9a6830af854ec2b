/*
 * Turns a list index into a key by applying f to that item.
 */
package app.cydavia.ui

import app.cydavia.data.Media

class ItemsKeyFn(
    private val f: (Media) -> String,
    private val items: List<Media>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = f(items[i])
}
