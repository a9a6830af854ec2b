/*
 * Keeps shared Compose slot content for the library grid as single top-level lambdas: a back
 * arrow, a loading spinner and an empty-result message.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Zurück")
}
internal val loadingIndicator: @Composable LazyGridItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = HK.accent)
    }
}
internal val emptyLibraryText: @Composable LazyGridItemScope.() -> Unit = {
    Text(
        "Nichts gefunden. Probier einen anderen Filter.",
        modifier = Modifier.padding(vertical = 24.dp),
        color = HK.muted,
    )
}
