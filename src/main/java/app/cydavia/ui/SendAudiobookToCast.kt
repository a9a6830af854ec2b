/*
 * Sends a book to a cast target and returns the send result.
 */
package app.cydavia.ui

import app.cydavia.AppContainer
import app.cydavia.data.Book
import app.cydavia.data.Cast
import app.cydavia.data.CastTarget
import app.cydavia.data.ServerConfig

internal suspend fun sendAudiobookToCast(
    cfg: ServerConfig,
    book: Book,
    app: AppContainer,
    target: CastTarget,
): String {
    // Read from the shared player state at call time, not from the book.
    val pos = app.books.state.value.position
    return Cast(cfg).send(target.id, "audiobook", "audiobook:${book.id}", book.title, pos)
}
