/*
 * Maps any grid item, including null, to null; one shared instance serves every caller.
 */
package app.cydavia.ui

/** Grid item callback that returns null for every item. */
object GridItemNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
