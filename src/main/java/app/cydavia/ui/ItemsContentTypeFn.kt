/*
 * Turns a list index into f's value for that item, possibly null.
 */
package app.cydavia.ui

import app.cydavia.data.Media

class ItemsContentTypeFn(
    private val f: (Media) -> Int?,
    private val items: List<Media>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = f(items[i])
}
