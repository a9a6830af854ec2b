/*
 * Key function that ignores its item and always returns null.
 */
package app.cydavia.ui

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
