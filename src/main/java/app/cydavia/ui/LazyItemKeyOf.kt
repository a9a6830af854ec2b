/*
 * Turns an item-level key function into an index-level one by reading items[index] first.
 */
package app.cydavia.ui

/** Looks up the item at an index and returns its key. */
class LazyItemKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
