/*
 * Shows a dialog with one book's details and lets the user send a single request for it through
 * BooksApi. One nullable string, requestState, drives both the status line and the confirm button:
 * null means nothing has been sent, and any text means a request is running or finished. A click
 * sets a placeholder, then a coroutine calls the API and replaces it with the returned status or
 * an error text. Closing is left to the caller through onDismiss.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.TrendingUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cydavia.data.BooksApi
import app.cydavia.data.RmabBook
import kotlinx.coroutines.launch

/** Dialog for requesting a single book. */
@Composable
private fun BookRequestDialog(
    book: RmabBook,
    api: BooksApi,
    onDismiss: () -> Unit,
) {
    // Nothing here sets requestState back to null, so each showing of the dialog allows one
    // request; a fresh composition starts again from null.
    var requestState by remember { mutableStateOf<String?>(null) }
    // The scope is tied to this dialog's composition, so leaving the composition cancels a running
    // request and its result is never shown.
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(book.title, style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Null or blank author and narrator values are skipped, so no empty text line
                // appears.
                book.author?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = DimText, style = MaterialTheme.typography.bodySmall)
                }
                book.narrator?.takeIf { it.isNotBlank() }?.let {
                    Text("Sprecher: $it", color = DimText, style = MaterialTheme.typography.bodySmall)
                }
                // Each stat is drawn only when its value exists, so a book with only seeders = 12
                // shows just one "12" entry.
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    book.sizeLabel()?.let { Stat(Icons.Rounded.Storage, it) }
                    book.durationMinutes?.let { Stat(Icons.Rounded.Schedule, formatMinutes(it)) }
                    book.seeders?.let { Stat(Icons.Rounded.TrendingUp, it.toString()) }
                }
                requestState?.let { Text(it, color = DimText, style = MaterialTheme.typography.labelMedium) }
            }
        },
        confirmButton = {
            // Once a request is in flight or done, the button shows its status and is disabled.
            PrimaryButton(
                requestState ?: "Anfragen",
                if (requestState == null) Icons.Rounded.Add else Icons.Rounded.Check,
                Modifier.tvInitialFocus(),
                enabled = requestState == null,
                onClick = {
                    requestState = "…"
                    scope.launch {
                        // runCatching routes any exception from request to onFailure. A blank
                        // status on success falls back to "Angefragt".
                        runCatching { api.request(book) }
                            .onSuccess { requestState = it.status.ifBlank { "Angefragt" } }
                            .onFailure { requestState = "Fehlgeschlagen: ${it.message}" }
                    }
                },
            )
        },
        dismissButton = {
            SecondaryButton("Schliessen", null, onClick = onDismiss)
        },
    )
}
