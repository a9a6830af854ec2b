/*
 * Fans out one lookup per id and gathers the results.
 */
package app.cydavia.ui

import app.cydavia.data.Book
import app.cydavia.data.BooksApi

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Fetch the library items in [missing] in parallel; failed lookups come back as null.
 */
class FetchMissingBooksJob(private val missing: List<String>, private val api: BooksApi) {
    suspend fun run(): List<Book?> = coroutineScope {
        // The results keep the order of missing, so index i belongs to id i, and coroutineScope
        // returns only once every lookup has finished.
        missing.map { id -> async { FetchBookJob(api, id).run() } }.awaitAll()
    }
}
