/*
 * A stateless singleton key function that ignores its argument and yields null.
 */
package app.cydavia.ui

/**
 * Returns null for every item of the book request row.
 */
object BookRequestRowNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
