/*
 * Key selector that gives null for every history item.
 */
package app.cydavia.ui

private object HistoryNullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
