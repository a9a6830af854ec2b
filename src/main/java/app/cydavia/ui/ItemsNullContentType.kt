/*
 * Ignores its argument, so every value maps to null.
 */
package app.cydavia.ui

// contentType par défaut de items() : toujours null.
object ItemsNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
