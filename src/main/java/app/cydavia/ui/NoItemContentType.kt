/*
 * Acts as a reusable function object.
 */
package app.cydavia.ui

/** Default content type for lazy list items: always null. */
object NoItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
