/*
 * Turns an item key function into one that takes an index into items, which must be in range.
 */
package app.cydavia.ui

internal class ItemKeyFunction(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
