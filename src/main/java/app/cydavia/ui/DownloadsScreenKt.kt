/*
 * Maps download actions onto Sab: flip the whole queue by its paused flag, or delete one slot by
 * nzo_id.
 */
package app.cydavia.ui

import app.cydavia.data.Sab
import app.cydavia.data.SabQueue
import app.cydavia.data.SabSlot

private suspend fun toggleAll(queue: SabQueue, sab: Sab) { if (queue.paused) sab.resumeAll() else sab.pauseAll() }

private suspend fun deleteSlot(sab: Sab, slot: SabSlot) { sab.delete(slot.nzo_id) }
