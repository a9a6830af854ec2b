/*
 * Draws one row entry per target: given an item index, it takes that ReqTarget from ts and draws
 * it with TargetTile, passing on the library index and the open callback.
 */
package app.cydavia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.cydavia.data.LibraryIndex

internal class TargetRowItem(
    private val ts: List<ReqTarget>,
    private val index: LibraryIndex,
    private val onOpen: (ReqTarget) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val it = ts[itemIndex]
        TargetTile(it, index, onOpen)
    }
}
