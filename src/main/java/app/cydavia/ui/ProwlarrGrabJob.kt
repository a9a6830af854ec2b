/*
 * Performs a single grab call and reports its result only through the shared badge map and error
 * state.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.cydavia.data.BooksApi
import app.cydavia.data.ProwlarrHit

/**
 * Grab one Prowlarr [hit] and mirror its outcome on the hit's [done] badge.
 * A failed grab drops the mark and surfaces in the error banner.
 */
class ProwlarrGrabJob(
    private val api: BooksApi,
    private val hit: ProwlarrHit,
    private val done: SnapshotStateMap<String, String>,
    private val errorState: MutableState<String?>,
) {
    suspend fun run() {
        val grab = runCatching { api.prowlarrGrab(hit) }
        // The badge is keyed by guid, so each hit in a result list carries its own status.
        if (grab.isSuccess) done[hit.guid] = "Wird geladen"
        grab.onFailure {
            done.remove(hit.guid)
            errorState.value = it.message
        }
    }
}
