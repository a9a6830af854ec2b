/*
 * Index-to-key adapter for history slots that looks up items[i], then applies key.
 */
package app.cydavia.ui

import app.cydavia.data.SabHistorySlot

private class HistoryItemKeyFunction(
    private val key: (SabHistorySlot) -> Any,
    private val items: List<SabHistorySlot>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
