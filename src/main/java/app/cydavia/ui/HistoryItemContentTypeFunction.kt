/*
 * Index-to-content-type adapter for history slots that reads items[i] and passes it to
 * contentType.
 */
package app.cydavia.ui

import app.cydavia.data.SabHistorySlot

private class HistoryItemContentTypeFunction(
    private val contentType: (SabHistorySlot) -> Any,
    private val items: List<SabHistorySlot>,
) : (Int) -> Any {
    override fun invoke(i: Int) = contentType(items[i])
}
