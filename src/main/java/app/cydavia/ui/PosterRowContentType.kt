/*
 * Turns an index into the content type of its item, which may be null.
 */
package app.cydavia.ui

private class PosterRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(i: Int) = contentType(items[i]) }
