/*
 * Shows a confirmation dialog for requesting an audiobook. It lays out the book's cover, credits,
 * length, year, series, an optional status line and a plain-text description, and runs the
 * caller's suspend onSubmit when the user confirms. A busy flag guards the request while it runs:
 * it ignores repeat taps and blocks every way of closing the dialog. When onSubmit returns
 * normally, the dialog closes through onDismiss. When it throws, the dialog stays open and shows
 * the message in danger colour.
 */
package app.cydavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.cydavia.data.BooksApi
import app.cydavia.data.RmabBook
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch

@Composable
private fun BookRequestDialog(
    book: RmabBook,
    api: BooksApi,
    statusLabel: String?,
    onSubmit: suspend () -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds the last failure message. It is cleared at the start of every new attempt, so an old
    // error never sits beside a retry in progress.
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The busy check drops repeat presses, so only one request runs at a time; busy is set before
    // the coroutine starts so a fast second tap already sees it.
    val submit: () -> Unit = {
        if (!busy) {
            busy = true
            error = null
            // The coroutine belongs to the composition's scope, so it is cancelled if the dialog
            // leaves the composition before onSubmit finishes.
            scope.launch {
                try {
                    onSubmit()
                    // This runs only after onSubmit returns without throwing; a failure skips it
                    // and the dialog stays open for a retry.
                    onDismiss()
                } catch (e: Exception) {
                    // Falls back to toString when the exception carries no message, so some text
                    // is always shown.
                    error = e.message ?: e.toString()
                } finally {
                    // Runs on both success and failure, which re-enables the buttons after an
                    // error.
                    busy = false
                }
            }
        }
    }
    // Back presses and taps outside are ignored while a request runs; the cancel button is
    // disabled for the same reason.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(book.title) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                Row(verticalAlignment = Alignment.Top) {
                    Box(
                        Modifier.size(110.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(HK.surface),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon is drawn first as a placeholder; the image is stacked above it
                        // and fills the box. If cover returns null, only the icon remains.
                        Icon(Icons.Rounded.Headphones, null, tint = HK.muted)
                        api.cover(book.cover)?.let {
                            AsyncImage(
                                model = it,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.matchParentSize(),
                            )
                        }
                    }
                    Spacer(Modifier.width(14.dp))
                    Column {
                        if (book.subtitle.isNotBlank()) {
                            Text(
                                book.subtitle,
                                style = MaterialTheme.typography.bodySmall,
                                color = HK.muted,
                            )
                        }
                        if (book.author.isNotBlank()) {
                            Text(
                                "Von ${book.author}",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        if (book.narrator.isNotBlank()) {
                            Text(
                                "Gelesen von ${book.narrator}",
                                style = MaterialTheme.typography.bodySmall,
                                color = HK.muted,
                            )
                        }
                        // Splits minutes into hours and rest, e.g. 135 gives "2 Std. 15 Min.";
                        // zero or negative yields null and is left out.
                        val length = book.minutes.takeIf { it > 0 }?.let {
                            "${it / 60} Std. ${it % 60} Min."
                        }
                        // Keeps the first four characters of released, e.g. "2021-03-05" becomes
                        // "2021". Blank parts drop out, and the line disappears when all three are
                        // missing.
                        listOfNotNull(length, book.released.take(4).ifBlank { null }, book.series.ifBlank { null })
                            .takeIf { it.isNotEmpty() }
                            ?.let {
                                Text(
                                    it.joinToString(" · "),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = HK.muted,
                                )
                            }
                        if (statusLabel != null) {
                            Text(
                                statusLabel,
                                modifier = Modifier.padding(top = 6.dp),
                                style = MaterialTheme.typography.labelLarge,
                                color = HK.accent,
                            )
                        }
                    }
                }
                // Tags become spaces rather than being removed, so "<p>Eins</p><p>Zwei</p>" reads
                // "Eins Zwei" and not "EinsZwei".
                if (book.description.isNotBlank()) {
                    Spacer(Modifier.height(12.dp))
                    // strip HTML tags and collapse whitespace
                    Text(
                        book.description.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim(),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                error?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(top = 8.dp),
                        color = HK.danger,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = submit, enabled = !busy) {
                // The label changes while the request runs, and the button stays disabled until
                // busy resets.
                Text(if (busy) "Wird angefordert …" else "Anfordern")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("Abbrechen") }
        },
    )
}
