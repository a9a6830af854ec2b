/*
 * Turns each incoming cast command into playback, and drops it while no config is loaded. Movie or
 * episode keys store the requested tracks and start position, then open the player. Audiobook keys
 * fetch the item, start the book player and open now-playing.
 */
package app.cydavia.ui

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavHostController
import app.cydavia.AppContainer
import app.cydavia.PlayChoice
import app.cydavia.data.BooksApi
import app.cydavia.data.CastCommand
import app.cydavia.data.Kind
import app.cydavia.data.Media
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Führt empfangene Cast-Befehle aus: Film/Episode im Player oder Hörbuch abspielen. */
internal fun CastCommandCollector(
    app: AppContainer,
    context: Context,
    scope: CoroutineScope,
    nav: NavHostController,
): FlowCollector<CastCommand> = FlowCollector<CastCommand> { c ->
        val cfg = app.config.value ?: return@FlowCollector
        // The suspend block lets a bad command stop early with return@cmd.
        suspend cmd@{
            if (c.from.isNotBlank()) {
                Toast.makeText(context, "Von ${c.from}: ${c.title}", Toast.LENGTH_SHORT).show()
            }
            if (c.kind != "audiobook") {
                // The key must end in ":number", e.g. "movie:42" gives 42. Any non-movie kind
                // counts as an episode.
                val id = c.key.substringAfter(':').toIntOrNull() ?: return@cmd
                val k = Media.keyOf(
                    if (c.kind == "movie") Kind.Movie
                    else Kind.Episode, id)
                // Position scales by 1000, e.g. 12.5 becomes 12500.
                app.playChoices[k] = PlayChoice(c.audio, c.audioLang, c.subId, c.subLang, startMs = (c.pos * 1000.0).toLong())
                nav.navigate("player/$k") { popUpTo(Routes.HOME) }
            } else {
                // A failed fetch or a null item drops the command.
                val book = runCatching { BooksApi(cfg).item(c.key.removePrefix("audiobook:")) }.getOrNull() ?: return@cmd
                app.books.play(cfg, book, c.pos, app.state.value?.bookSpeed ?: 1f)
                nav.navigate(Routes.NOW_PLAYING) { popUpTo(Routes.HOME); launchSingleTop = true }
            }
        }.invoke()
    }
