/*
 * Renders a history row for each list index by passing the slot at that index to HistoryRow, with
 * no callbacks or shared state involved.
 */
package app.cydavia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import app.cydavia.data.SabHistorySlot

private class HistoryItemContent(
    private val items: List<SabHistorySlot>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changed: Int) {
        HistoryRow(items[i])
    }
}
