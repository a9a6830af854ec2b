/*
 * Adapts a per-item content-type function to an index lookup; a null result from that function is
 * returned unchanged.
 */
package app.cydavia.ui

/**
 * Maps a list index of the book request row to the content type of the item at that index.
 */
class BookRequestRowContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
