/*
 * Supplies the detail screen's fixed slot contents as top-level lambdas that are built once: a
 * back arrow and a loading placeholder for a lazy list.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Rounded.ArrowBack,
        "Zurück",
    )

}

/**
 * The receiver type fits LazyListScope.item content. The placeholder spans the full width at a
 * fixed 120.dp height.
 */
internal val detailLoadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
    LoadingBox(
        Modifier
            .fillMaxWidth()
            .height(120.dp),
    )

}
