/*
 * Turns an index into the key of its item; i must lie inside items.
 */
package app.cydavia.ui

private class PosterRowKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
