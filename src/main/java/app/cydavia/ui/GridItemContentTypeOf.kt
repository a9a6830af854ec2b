/*
 * Turns an item-level content-type function into an index-level one; an index outside items throws
 * from the list lookup.
 */
package app.cydavia.ui

/** Looks up the grid item at an index and returns its content type. */
class GridItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
