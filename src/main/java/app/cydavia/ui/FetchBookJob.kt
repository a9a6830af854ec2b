/*
 * Wraps one item lookup so that it can be run alongside others.
 */
package app.cydavia.ui

import app.cydavia.data.Book
import app.cydavia.data.BooksApi

/**
 * Fetch one book's metadata for the Books tab; a failed lookup yields null so a
 * single bad id never sinks the rest of the batch.
 */
class FetchBookJob(private val api: BooksApi, private val id: String) {
    /**
     * Any exception from the lookup is turned into null.
     */
    suspend fun run(): Book? = runCatching { api.item(id) }.getOrNull()
}
