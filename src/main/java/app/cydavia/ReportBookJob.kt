/*
 * Holds everything needed for one book progress report and sends it when run is called.
 */
package app.cydavia

import app.cydavia.data.Book
import app.cydavia.data.ServerConfig

/** Reports the progress of a book item, ignoring any failure. */
    internal class ReportBookJob(
      private val container: AppContainer,
      private val config: ServerConfig,
      private val book: Book,
      private val position: Double,
      private val watched: Boolean?,
    ) {
      suspend fun run() {
        // Exceptions from the repository are captured and discarded, so run returns normally.
        runCatching {
          container.progressRepo.reportBook(
            config,
            book,
            position,
            watched,
          )
        }
      }
    }
