/*
 * Adapts a per-slot key selector to index lookups, so i must be within items.
 */
package app.cydavia.ui

import app.cydavia.data.SabSlot

private class QueueItemKeyFunction(
    private val key: (SabSlot) -> Any,
    private val items: List<SabSlot>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
