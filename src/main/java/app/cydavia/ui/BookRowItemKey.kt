/*
 * Turns a list index into a key by applying key to that item.
 */
package app.cydavia.ui

private class BookRowItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : Function1<Int, Any> {

    override fun invoke(index: Int): Any = key(items[index])
}
