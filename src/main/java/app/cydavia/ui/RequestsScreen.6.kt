/*
 * Defines the Compose pieces for requesting audiobooks: square book tiles, a confirm dialog that
 * sends a request through BooksApi, a row showing whether the linked account is connected, and a
 * dialog for pasting back a login result. The request dialog works out its status text from a
 * caller-supplied state or the book's flags. It keeps its own progress and error text and reports
 * the outcome upward through onState. The connect row and code dialog only raise callbacks and
 * leave all account handling to the caller.
 */
package app.cydavia.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.cydavia.data.BooksApi
import app.cydavia.data.RmabBook
import app.cydavia.data.rmabStatusLabel
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Draws a fixed 132 dp tile. The headphone icon is placed first and the cover image is laid over
 * it at full size, so the icon shows while the image loads and stays as the placeholder when there
 * is no cover. With a null onClick the tile is still clickable, but a tap does nothing.
 */
@Composable
private fun BookTileSquare(cover: String?, title: String, sub: String, onClick: (() -> Unit)?) {
    Column(Modifier.width(132.dp)) {
        Box(
            Modifier.size(132.dp).focusRing().clip(RoundedCornerShape(6.dp)).background(HK.surface)
                .clickable { onClick?.invoke() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Headphones, null, tint = HK.muted)
            if (cover != null) {
                AsyncImage(
                    model = cover, contentDescription = title, contentScale = ContentScale.Crop,
                    modifier = Modifier.matchParentSize(),
                )
            }
        }
        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
        // A blank subtitle drops the second line entirely, so such tiles end up shorter than tiles
        // that have one.
        if (sub.isNotBlank()) {
            Text(sub, maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = HK.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// ---------- Buch-Anfrage ----------

@Composable
private fun BookRequestDialog(book: RmabBook, api: BooksApi, state: String?, onDismiss: () -> Unit, onState: (String) -> Unit) {
    // The scope belongs to this dialog's composition, so a request still running is cancelled when
    // the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // Keyed on book, so progress or error text from one book is cleared when the dialog is shown
    // for another.
    var requestState by remember(book) { mutableStateOf<String?>(null) }
    // Ein übergebener Zustand hat Vorrang; sonst schlägt „schon vorhanden" den RMAB-Anfragestatus.
    val statusText = state ?: when {
        book.available -> "Schon in deinen Hörbüchern"
        // If the status label is blank, it falls back to the generic "requested" wording.
        book.requested -> rmabStatusLabel(book.status).ifBlank { "Angefragt" }
        else -> null
    }
    // The confirm button is enabled only while statusText is null, meaning no caller state and a
    // book that is neither available nor requested; any status text blocks a second request.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(book.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
        },
        text = {
            Column {
                if (book.author.isNotBlank()) {
                    Text(book.author, color = HK.muted, style = MaterialTheme.typography.bodyMedium)
                }
                // With no status, the dialog asks whether to request the book.
                Text(
                    statusText ?: "Hörbuch anfragen?",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 10.dp),
                )
                // This one slot shows both the progress text and the failure message in red, and
                // it is emptied on success.
                requestState?.let {
                    Text(
                        it,
                        color = HK.red,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // Set before the call, so the progress text appears at once; a second tap
                    // while waiting would start another request.
                    requestState = "Wird angefragt …"
                    // Any exception from request lands in onFailure, which shows the exception
                    // message or a generic fallback if the message is null.
                    runCatching { api.request(book.asin, book.title, book.author) }
                        .onSuccess { msg ->
                            requestState = null
                            // The outcome is chosen by matching text in the reply. For example, a
                            // reply containing "liegt bereits vor" becomes "already available",
                            // and any other successful reply becomes the "request running, 5–15
                            // min" notice.
                            val newState = if (msg.contains("liegt bereits vor") || msg.contains("schon vorliegt")) "Schon verfügbar"
                                else "Anfrage läuft – sobald das Buch da ist (5–15 min), taucht es in deiner Bibliothek auf."
                            onState(newState)
                        }
                        .onFailure { requestState = it.message ?: "Anfrage fehlgeschlagen." }
                }
            }, enabled = statusText == null) { Text("Anfragen") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Schließen") } },
        containerColor = HK.surface2,
    )
}

/**
 * connected is tri-state: true means linked, false means not linked, and null means the status is
 * still loading.
 */
@Composable
private fun AudibleConnectRow(connected: Boolean?, onConnect: () -> Unit, onUnlink: () -> Unit) {
    Surface(shape = RoundedCornerShape(10.dp), color = HK.surface,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Audible verbinden", style = MaterialTheme.typography.titleSmall)
                Text(
                    when (connected) {
                        true -> "Verbunden"
                        false -> "Nicht verbunden – ohne Verbindung sind nur Open-Access-Bücher anfragbar."
                        null -> "Status wird geladen …"
                    },
                    color = HK.muted, style = MaterialTheme.typography.bodySmall,
                )
            }
            if (connected == true) {
                TextButton(onClick = onUnlink) { Text("🔓 Verbindung lösen") }
            } else {
                // While connected is null the connect button is shown but disabled, so nobody can
                // start a link before the status is known.
                TextButton(onClick = onConnect, enabled = connected == false) { Text("🔗 Verbinden") }
            }
        }
    }
}

/**
 * The user copies the login link, signs in in a browser, then pastes the address of the page they
 * land on; onSubmit receives that pasted text.
 */
@Composable
private fun CodeDialog(authUrl: String, onSubmit: (String) -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    var code by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Audible verbinden") },
        text = {
            Column {
                Text("Logge dich bei Amazon/Audible ein. Danach landest du auf einer leeren Seite (https://www.amazon.de/ap/maplanding?…). Öffne diesen Link im Browser, kopiere die Seite und füge sie unten ein.",
                    color = HK.muted, style = MaterialTheme.typography.bodySmall)
                // Read-only with an ignored onValueChange, so the link can be selected and viewed
                // but not edited.
                OutlinedTextField(authUrl, onValueChange = {}, readOnly = true, singleLine = true,
                    label = { Text("Login-Link") }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                OutlinedTextField(code, onValueChange = { code = it }, singleLine = true,
                    label = { Text("Link der leeren Seite") }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            }
        },
        confirmButton = {
            Row {
                // Puts the login link on the system clipboard as plain text and confirms with a
                // short toast.
                TextButton(onClick = {
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    cm.setPrimaryClip(android.content.ClipData.newPlainText("login", authUrl))
                    Toast.makeText(ctx, "Link kopiert", Toast.LENGTH_SHORT).show()
                }) { Text("📋 Login-Link") }
                // Input that is only whitespace keeps the button disabled, and what is submitted
                // has outer spaces trimmed.
                TextButton(onClick = { onSubmit(code.trim()) }, enabled = code.isNotBlank()) { Text("Abschicken") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
        containerColor = HK.surface2,
    )
}
