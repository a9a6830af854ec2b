/*
 * Turns each incoming cast command into playback, and drops it while no config is loaded. Movie or
 * episode keys store the requested tracks and start position, then open the player. Audiobook keys
 * fetch the item, start the book player and open now-playing.
 */
package app.cydavia.ui

import androidx.navigation.NavHostController
import app.cydavia.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Führt empfangene Cast-Befehle aus: Film/Episode im Player oder Hörbuch abspielen. */
internal fun CastCommandCollector(
    st: AppContainer,
    context: android.content.Context,
    scope: CoroutineScope,
    nav: NavHostController,
): FlowCollector<app.cydavia.data.CastCommand> = FlowCollector<app.cydavia.data.CastCommand> { c ->
        val cfg = st.config.value ?: return@FlowCollector
        // The suspend block lets a bad command stop early with return@cmd.
        suspend cmd@{
            if (c.from.isNotBlank()) {
                android.widget.Toast.makeText(context, "Von ${c.from}: ${c.title}", android.widget.Toast.LENGTH_SHORT).show()
            }
            if (c.kind != "audiobook") {
                // The key must end in ":number", e.g. "movie:42" gives 42. Any non-movie kind
                // counts as an episode.
                val id = c.key.substringAfter(':').toIntOrNull() ?: return@cmd
                val k = app.cydavia.data.Media.keyOf(
                    if (c.kind == "movie") app.cydavia.data.Kind.Movie
                    else app.cydavia.data.Kind.Episode, id)
                // Position scales by 1000, e.g. 12.5 becomes 12500.
                st.playChoices[k] = app.cydavia.PlayChoice(c.audio, c.audioLang, c.subId, c.subLang, startMs = (c.pos * 1000.0).toLong())
                nav.navigate("player/$k") { popUpTo("home") }
            } else {
                // A failed fetch or a null item drops the command.
                val it = runCatching { app.cydavia.data.BooksApi(cfg).item(c.key.removePrefix("audiobook:")) }.getOrNull() ?: return@cmd
                st.books.play(cfg, it, c.pos, st.state.value?.bookSpeed ?: 1f)
                nav.navigate("nowplaying") { popUpTo("home"); launchSingleTop = true }
            }
        }.invoke()
    }
