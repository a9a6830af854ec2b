/*
 * Turns a list index into the content type given for that item.
 */
package app.cydavia.ui

private class BookRowItemContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
