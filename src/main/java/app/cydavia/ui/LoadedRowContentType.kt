/*
 * Adapts a per-item content-type function to an index lookup; a null result from that function is
 * passed through as is.
 */
package app.cydavia.ui

/**
 * Maps a list index of the loaded row to the content type of the item at that index.
 */
class LoadedRowContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
