/*
 * A stateless singleton key function that ignores its item and returns null.
 */
package app.cydavia.ui

/**
 * Returns null for every item of the book row.
 */
object BookRowNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
