/*
 * Maps a list index to the key of that item.
 */
package app.cydavia.ui

internal class BooksScreenItemKey(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
