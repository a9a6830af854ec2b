/*
 * Like ItemKeyFunction but for content types, where the items and the results may be null.
 */
package app.cydavia.ui

internal class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
