/*
 * Provides the downloads screen's fixed texts, dialog labels, list entries and cancel icon as
 * top-level composable lambdas, each built once and shared by all callers. Each receiver type
 * matches the slot it fills: RowScope for Row-based button content and LazyItemScope for entries
 * passed to a lazy list's item.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val cancelDownloadTitle: @Composable () -> Unit = @Composable {
    Text("Download abbrechen?")

}

internal val cancelDownloadConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
        "Abbrechen",
        color = HK.danger,
    )

}

internal val resumeDownloadLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Weiterladen")

}

/**
 * This placeholder is taller than the detail screen's at 160.dp, and it also spans the full width.
 */
internal val downloadsLoadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
    LoadingBox(
        Modifier
            .fillMaxWidth()
            .height(160.dp),
    )

}

internal val noActiveDownloadsItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
        "Gerade läuft nichts.",
        color = HK.muted,
        modifier = Modifier.padding(vertical = 20.dp),
    )

}

/**
 * The asymmetric padding, 24.dp above and 8.dp below, separates the header from the items before
 * it and keeps it close to the entries it heads.
 */
internal val recentlyFinishedHeader: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
        "Zuletzt fertig",
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 24.dp, bottom = 8.dp),
    )

}

internal val cancelDownloadIcon:
    @Composable (() -> Unit) = @Composable {
        // Unlike the cast icon, this one has a content description, so accessibility services
        // announce it.
        Icon(
            Icons.Rounded.Close,
            contentDescription = "Abbrechen",
            tint = HK.muted,
        )

    }
