/*
 * Key selector that returns null for every queue item.
 */
package app.cydavia.ui

private object QueueNullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
