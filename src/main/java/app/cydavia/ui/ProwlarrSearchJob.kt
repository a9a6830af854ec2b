/*
 * Runs one indexer search per call and writes each stage into shared Compose state, so observers
 * see busy, error and hits change as the search proceeds.
 */
package app.cydavia.ui

import androidx.compose.runtime.MutableState

import app.cydavia.data.BooksApi
import app.cydavia.data.ProwlarrHit

/**
 * Run a Prowlarr query for the trimmed [query] and record the outcome in [prow],
 * marking [busy] while it runs. A failed search clears [prow] and surfaces the
 * reason in the error banner.
 */
class ProwlarrSearchJob(
    private val busy: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val api: BooksApi,
    private val query: MutableState<String>,
    private val prow: MutableState<List<ProwlarrHit>?>,
) {
    suspend fun run() {
        busy.value = true
        // The old error is cleared first, so any banner shown afterwards comes from this search.
        errorState.value = null
        val hits = runCatching { api.prowlarrSearch(query.value.trim()) }
            .onFailure { errorState.value = it.message }
            .getOrNull()
        // A failure yields null here, so earlier hits are replaced rather than kept, and an empty
        // successful result stays distinct from null.
        prow.value = hits
        busy.value = false
    }
}
