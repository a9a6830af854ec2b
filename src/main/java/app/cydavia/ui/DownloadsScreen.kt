/*
 * Shows the download queue and recent history of a SABnzbd server and refreshes them every two
 * seconds while the screen is composed. DownloadsScreen owns all state. A polling effect writes
 * queue, history and error, and every user action goes through act, which runs the server call,
 * records any failure message and bumps poke so that polling restarts at once. SummaryCard,
 * QueueRow and HistoryRow only render what they are given, while size and statusDe turn raw server
 * strings into German display text. Without a SABnzbd setup, the screen shows only a prompt that
 * calls onSettings.
 */
package app.cydavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.cydavia.data.Sab
import app.cydavia.data.SabHistorySlot
import app.cydavia.data.SabQueue
import app.cydavia.data.SabSlot
import app.cydavia.rememberConfig
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DownloadsScreen(onSettings: () -> Unit) {
    val config = rememberConfig()
    // When hasSab is false, the early return means no Sab is built and no polling starts; only the
    // setup message is composed.
    if (!config.hasSab) {
        CenterMessage(
            title = "Downloads einrichten",
            body = "Trage Adresse und API-Key von SABnzbd ein, um den Fortschritt live zu sehen.",
            action = "Einstellungen öffnen",
            onAction = onSettings
        )
        return
    }
    // Keyed on config, so a changed configuration yields a new Sab, which in turn restarts the
    // LaunchedEffect keyed on sab.
    val sab = remember(config) { Sab(config) }
    val coroutineScope = rememberCoroutineScope()
    // Null until the first successful fetch, which is what shows the skeleton. After a failed poll
    // it keeps its last value, so stale data stays visible beside the error.
    var queue by remember { mutableStateOf<SabQueue?>(null) }
    var history by remember { mutableStateOf<List<SabHistorySlot>>(emptyList()) }
    // The state holders are kept as values too, so the row callbacks (ToggleSlotAction,
    // CancelSlotAction) can write to them.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Read only as a LaunchedEffect key. Incrementing it cancels and relaunches the polling loop,
    // so the result of an action shows up immediately instead of after up to two seconds.
    val pokeState = remember { mutableIntStateOf(0) }
    val poke by pokeState
    // While non-null, the confirmation dialog for this slot is shown.
    val slotToCancelState = remember { mutableStateOf<SabSlot?>(null) }
    var slotToCancel by slotToCancelState

    // Failures from block only set error (possibly to null if the throwable has no message) and
    // are never rethrown. poke is incremented after success and failure alike, so the screen
    // always re-polls after an action.
    fun act(block: suspend () -> Unit) {
        act(coroutineScope, errorState, pokeState, block)
    }

    // tick restarts at 0 on every relaunch, so history is fetched on the first pass and then on
    // every fifth pass. Ticks 0, 5 and 10 fetch it, roughly every ten seconds, while the queue is
    // fetched every pass.
    LaunchedEffect(sab, poke) {
        var tick = 0
        while (true) {
            try {
                // If queue() throws, history is skipped for that pass and queue keeps its previous
                // value.
                queue = sab.queue()
                if (tick % 5 == 0) history = sab.history()
                // Any successful pass clears an earlier error, including one set by act.
                error = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message
            }
            // Incremented on failures too, so the history schedule counts passes rather than
            // successes.
            tick++
            delay(2000)
        }
    }

    // Confirming removes the slot locally before the server call. After cancelSlot finishes or
    // fails, the poke-triggered poll replaces this local list with whatever the server reports.
    slotToCancel?.let { slot ->
        AlertDialog(
            onDismissRequest = { slotToCancel = null },
            confirmButton = {
                TextButton(onClick = {
                    slotToCancel = null
                    // sofort aus der Liste nehmen – optimistisch, wartet nicht auf den Server
                    queue = queue?.let { q -> q.copy(slots = q.slots.filterNot { it.nzo_id == slot.nzo_id }) }
                    act { cancelSlot(sab, slot) }
                }) { Text("Ja, abbrechen") }
            },
            dismissButton = { TextButton(onClick = { slotToCancel = null }) { Text("Behalten") } },
            title = { Text("Download abbrechen?") },
            text = { Text("„${slot.cleanName}“ wird gestoppt und was schon geladen ist, wird gelöscht.") }
        )
    }

    // Items appear in a fixed order: header, error, summary or skeleton, queue rows, then history.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        contentPadding = PaddingValues(16.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Downloads",
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.weight(1f)
                )
                // The pause button exists only once a queue has loaded. The click passes the q
                // from this composition, so it acts on the paused state currently shown.
                queue?.let { q ->
                    IconButton(onClick = { act { toggleQueuePause(q, sab) } }) {
                        Icon(
                            if (q.paused) Icons.Rounded.PlayArrow else Icons.Rounded.Pause,
                            contentDescription = if (q.paused) "Fortsetzen" else "Pausieren"
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        error?.let {
            item {
                Text(
                    it,
                    color = HK.danger,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
            }
        }

        val q = queue
        // The skeleton shows only while nothing has loaded and there is no error; if the first
        // load fails, only the error text appears.
        if (q == null) {
            if (error == null) {
                item { Skeleton(height = 160) }
            }
        } else {
            item { SummaryCard(q) }

            if (q.slots.isEmpty()) {
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 48.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("Es läuft gerade nichts", color = HK.muted)
                    }
                }
            } else {
                /*
                 * Renders one queue row per list index by passing QueueRow the slot at that index, the queue-wide
                 * paused flag and two remembered callbacks. The cancel callback writes into the shared cancelling
                 * state, and the toggle callback reaches Sab through the coroutine scope along with the error and
                 * poke states.
                 */
                // Keyed by nzo_id so rows keep their identity when slots move or are removed,
                // including the optimistic removal in the dialog.
                items(q.slots, key = { it.nzo_id }) { slot ->
                    QueueRow(
                        slot,
                        q.paused,
                        remember(slot) { CancelSlotAction(slot, slotToCancelState) },
                        remember(coroutineScope, slot, sab) {
                            ToggleSlotAction(slot, sab, coroutineScope, errorState, pokeState)
                        },
                    )
                }
            }
        }

        if (history.isNotEmpty()) {
            item {
                Spacer(Modifier.height(20.dp))
                Text("Verlauf", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
            }
            /*
             * Renders a history row for each list index by passing the slot at that index to HistoryRow, with
             * no callbacks or shared state involved.
             */
            // The "h-" prefix keeps history keys distinct from queue keys when an nzo_id is
            // present in both, since keys must be unique across the whole LazyColumn.
            items(history, key = { "h-" + it.nzo_id }) { h -> HistoryRow(h) }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SummaryCard(queue: SabQueue) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(HK.surface, RoundedCornerShape(12.dp))
            .padding(18.dp)
    ) {
        // Pause is checked first, so an empty but paused queue reads "Pausiert" rather than
        // "Leerlauf".
        val state = when {
            queue.paused -> "Pausiert"
            queue.slots.isEmpty() -> "Leerlauf"
            else -> "Lädt"
        }
        Text(
            state.uppercase(),
            color = if (queue.paused) HK.muted else HK.accent,
            style = MaterialTheme.typography.labelMedium
        )
        Spacer(Modifier.height(4.dp))
        // Locale.GERMAN gives a decimal comma, so 2.5 renders as "2,5 MB/s".
        Text(
            String.format(Locale.GERMAN, "%.1f MB/s", queue.mbPerSec),
            style = MaterialTheme.typography.headlineLarge
        )
        Spacer(Modifier.height(6.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                "${size(queue.mbleft)} übrig",
                color = HK.muted,
                style = MaterialTheme.typography.bodyMedium
            )
            // The remaining time is hidden when nothing is queued.
            if (queue.slots.isNotEmpty()) {
                Text(
                    "Restzeit ${queue.timeleft}",
                    color = HK.muted,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Text(
                "${queue.slots.size} in der Warteschlange",
                color = HK.muted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    // Sits outside the card's Column, so the gap falls below the card's background within the same
    // list item.
    Spacer(Modifier.height(16.dp))
}

@Composable
private fun QueueRow(slot: SabSlot, queuePaused: Boolean, onCancel: () -> Unit, onToggle: () -> Unit) {
    // Combines the slot's own pause with a whole-queue pause for the bar colour and time text. The
    // toggle icon below follows only slot.isPaused, because onToggle acts on this slot alone.
    val paused = slot.isPaused || queuePaused
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    slot.cleanName,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Blank categories and "*" are both left out.
                if (slot.cat.isNotBlank() && slot.cat != "*") {
                    Text(slot.cat, color = HK.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            IconButton(onClick = onToggle) {
                Icon(
                    if (slot.isPaused) Icons.Rounded.PlayArrow else Icons.Rounded.Pause,
                    contentDescription = if (slot.isPaused) "Fortsetzen" else "Pausieren"
                )
            }
            IconButton(onClick = onCancel) {
                Icon(Icons.Rounded.Close, contentDescription = "Abbrechen")
            }
        }
        Spacer(Modifier.height(6.dp))
        ThinProgress(
            slot.fraction,
            Modifier.fillMaxWidth(),
            6.dp,
            if (paused) HK.muted else HK.accent
        )
        Spacer(Modifier.height(6.dp))
        // Unparsable sizes count as 0 and the result is clamped at zero. For example, mb "700" and
        // mbleft "250" give 450.0, which size turns into "450 MB".
        val done = ((slot.mb.toDoubleOrNull() ?: 0.0) - (slot.mbleft.toDoubleOrNull() ?: 0.0)).coerceAtLeast(0.0)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("${slot.percentage} %", color = HK.text, style = MaterialTheme.typography.bodySmall)
            Text(
                "${size(done.toString())} von ${size(slot.mb)}",
                color = HK.muted,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                if (paused) "pausiert" else "noch ${slot.timeleft}",
                color = HK.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun HistoryRow(slot: SabHistorySlot) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Failed entries get a danger-tinted error icon, and all others get a check icon.
        Icon(
            if (slot.failed) Icons.Rounded.ErrorOutline else Icons.Rounded.CheckCircle,
            contentDescription = null,
            tint = if (slot.failed) HK.danger else HK.good,
            modifier = Modifier.size(22.dp)
        )
        Column(Modifier.padding(start = 12.dp).weight(1f)) {
            Text(
                slot.cleanName,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                if (slot.failed) {
                    // A blank failure message falls back to a generic "Fehlgeschlagen".
                    slot.fail_message.ifBlank { "Fehlgeschlagen" }
                } else {
                    "${slot.size} · ${statusDe(slot.status)}"
                },
                color = HK.muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Takes a megabyte count as text and switches to GB from 1024 MB on. "1536" becomes "1,5 GB",
 * "512.4" becomes "512 MB", and unparsable text becomes "0 MB".
 */
private fun size(mbText: String): String {
    val mb = mbText.toDoubleOrNull() ?: 0.0
    return if (mb >= 1024) {
        String.format(Locale.GERMAN, "%.1f GB", mb / 1024)
    } else {
        String.format(Locale.GERMAN, "%.0f MB", mb)
    }
}

/**
 * Matching is case-insensitive through a root-locale lowercase. Unknown statuses are shown as
 * received, in their original case.
 */
private fun statusDe(status: String): String = when (status.lowercase(Locale.ROOT)) {
    "completed" -> "Fertig"
    "extracting" -> "Entpacken"
    "verifying" -> "Prüfen"
    "repairing" -> "Reparieren"
    "queued" -> "Wartet"
    "moving" -> "Verschieben"
    else -> status
}

/*
 * Maps download actions onto Sab: flip the whole queue by its paused flag, or delete one slot by
 * nzo_id.
 */
private suspend fun toggleQueuePause(queue: SabQueue, sab: Sab) { if (queue.paused) sab.resumeAll() else sab.pauseAll() }

private suspend fun cancelSlot(sab: Sab, slot: SabSlot) { sab.delete(slot.nzo_id) }

/**
 * The body of the screen's act: runs block in scope, stores a failure's message in the error state
 * and bumps the poke state either way. Top-level so that ToggleSlotAction can call it too.
 */
private fun act(scope: CoroutineScope, errorState: MutableState<String?>, pokeState: MutableIntState, block: suspend () -> Unit) {
    var error by errorState
    var poke by pokeState
    scope.launch {
        runCatching { block() }.onFailure { error = it.message }
        poke++
    }
}

/*
 * Turns a row's pause toggle into a no-argument callback that passes act the coroutine scope, the
 * error and poke states, and a suspend block that flips the slot through Sab.
 */
private suspend fun toggleSlot(slot: SabSlot, sab: Sab) {
    // The slot's current isPaused flag picks the call, and both calls are keyed by nzo_id.
    if (slot.isPaused) sab.resume(slot.nzo_id) else sab.pause(slot.nzo_id)
}

internal class ToggleSlotAction(
    private val slot: SabSlot,
    private val sab: Sab,
    private val coroutineScope: CoroutineScope,
    private val errorState: MutableState<String?>,
    private val pokeState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        act(coroutineScope, errorState, pokeState) { toggleSlot(slot, sab) }
    }
}

/*
 * Provides the downloads screen's fixed texts, dialog labels, list entries and cancel icon as
 * top-level composable lambdas, each built once and shared by all callers. Each receiver type
 * matches the slot it fills: RowScope for Row-based button content and LazyItemScope for entries
 * passed to a lazy list's item.
 */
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

/*
 * Holds one slot and a shared MutableState, and each call writes that slot into the state,
 * replacing any earlier value.
 */
/**
 * Marks the slot as the one being cancelled.
 */
internal class CancelSlotAction(
    private val slot: SabSlot,
    private val slotToCancelState: MutableState<SabSlot?>,
) : () -> Unit {
    override fun invoke() {
        slotToCancelState.value = slot
    }
}

/*
 * Index-to-content-type adapter for history slots that reads items[i] and passes it to
 * contentType.
 */
private class HistoryItemContentTypeFunction(
    private val contentType: (SabHistorySlot) -> Any,
    private val items: List<SabHistorySlot>,
) : (Int) -> Any {
    override fun invoke(i: Int) = contentType(items[i])
}

/*
 * Index-to-key adapter for history slots that looks up items[i], then applies key.
 */
private class HistoryItemKeyFunction(
    private val key: (SabHistorySlot) -> Any,
    private val items: List<SabHistorySlot>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}

/*
 * Key selector that gives null for every history item.
 */
private object HistoryNullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}

/*
 * Adapts a per-slot content-type selector to an index, and an out-of-range i throws.
 */
private class QueueItemContentTypeFunction(
    private val contentType: (SabSlot) -> Any,
    private val items: List<SabSlot>,
) : (Int) -> Any {
    override fun invoke(i: Int) = contentType(items[i])
}

/*
 * Adapts a per-slot key selector to index lookups, so i must be within items.
 */
private class QueueItemKeyFunction(
    private val key: (SabSlot) -> Any,
    private val items: List<SabSlot>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}

/*
 * Key selector that returns null for every queue item.
 */
private object QueueNullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
