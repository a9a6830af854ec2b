/*
 * Suspending block that sends a single book report through the app's progress repository, using
 * the held server config.
 */
package app.cydavia.ui

import app.cydavia.AppContainer
import app.cydavia.data.Book
import app.cydavia.data.ServerConfig
import kotlinx.coroutines.CoroutineScope

private class BookDetailReportTask(
    private val app: AppContainer,
    private val cfg: ServerConfig,
    private val b: Book,
    private val heard: Boolean,
) : suspend CoroutineScope.() -> Unit {

    // Reports the book at position 0.0; failures are ignored.
    override suspend fun invoke(scope: CoroutineScope) {
        // The last argument is the negation of heard.
        runCatching { app.progressRepo.reportBook(cfg, b, 0.0, !heard) }
    }
}
