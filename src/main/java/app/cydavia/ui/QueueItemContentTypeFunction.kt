/*
 * Adapts a per-slot content-type selector to an index, and an out-of-range i throws.
 */
package app.cydavia.ui

import app.cydavia.data.SabSlot

private class QueueItemContentTypeFunction(
    private val contentType: (SabSlot) -> Any,
    private val items: List<SabSlot>,
) : (Int) -> Any {
    override fun invoke(i: Int) = contentType(items[i])
}
