/*
 * Keeps fixed composable slot contents as top-level lambdas that are built once and reused by
 * every caller. The RowScope receivers let them fill Row-based slots such as Button content.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A null description makes the icon decorative, so accessibility services skip it.
 */
internal val castIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Cast,
        contentDescription = null,
    )

}

internal val playOnTvLabel: @Composable () -> Unit = @Composable {
    Text("Auf TV abspielen")

}

internal val rescanLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Neu suchen")

}

internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Abbrechen")

}
