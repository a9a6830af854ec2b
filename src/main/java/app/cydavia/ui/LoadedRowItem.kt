/*
 * Renders the indexed item as a TargetTile with the shared library index and open callback; any
 * item that is not a ReqTarget makes the cast throw.
 */
package app.cydavia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.cydavia.data.LibraryIndex
import app.cydavia.data.RmabBook

/**
 * Item slot of the loaded row: one [TargetTile] per target.
 */
class LoadedRowItem(
    private val items: List<Any>,
    private val index: LibraryIndex,
    private val onOpen: (RmabBook) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        TargetTile(items[i] as ReqTarget, index, onOpen)
    }
}
