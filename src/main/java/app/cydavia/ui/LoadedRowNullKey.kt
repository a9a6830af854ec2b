/*
 * A stateless singleton key function that ignores its item and yields null.
 */
package app.cydavia.ui

/**
 * Returns null for every item of the loaded row.
 */
object LoadedRowNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
