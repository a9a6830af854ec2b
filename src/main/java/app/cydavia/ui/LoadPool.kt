/*
 * Suspends while the client fetches its movies, then returns them unchanged.
 */
package app.cydavia.ui

import app.cydavia.data.Library
import app.cydavia.data.Media

// Pool de titres similaires : les films de la bibliothèque.
private suspend fun loadPool(client: Library): List<Media> {
    return client.movies()
}
