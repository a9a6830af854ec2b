/*
 * Adapts a per-item key function to an index lookup; an out-of-range index throws from items.
 */
package app.cydavia.ui

/**
 * Maps a list index of the loaded row to the key of the item at that index.
 */
class LoadedRowKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
