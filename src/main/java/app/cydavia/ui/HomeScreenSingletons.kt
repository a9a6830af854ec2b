/*
 * Holds fixed Compose content for the home screen as top-level lambda values, so each icon, label
 * or empty-state text is created once and every caller passes the same instance as slot content
 * instead of a fresh lambda on each recomposition.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SwitchAccount
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Search, "Suchen")
}
internal val clearFilterIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Close, "Filter entfernen")
}
/**
 * The LazyItemScope receiver means this can only be passed as an item's content inside a lazy
 * list.
 */
internal val emptyHomeText: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Noch nichts da. Sobald Radarr oder Sonarr Dateien heruntergeladen haben, erscheinen sie hier.",
        modifier = Modifier.padding(24.dp),
        color = HK.muted,
    )
}
internal val switchProfileText: @Composable () -> Unit = { Text("Profil wechseln") }
/**
 * A null content description makes accessibility services skip these icons.
 */
internal val switchAccountIcon: @Composable () -> Unit = { Icon(Icons.Rounded.SwitchAccount, null) }
internal val settingsIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Settings, null) }
