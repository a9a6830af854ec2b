/*
 * Maps any item, including null, to null; one shared instance serves every caller.
 */
package app.cydavia.ui

/** Item callback that returns null for every item. */
object LazyItemNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
