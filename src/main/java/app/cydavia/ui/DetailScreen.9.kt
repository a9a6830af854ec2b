/*
 * Formats metadata for a title's detail view and picks related content from the library. Small
 * helpers turn season numbers, source status strings and ISO dates into German labels, and a
 * composable draws section headings. similarTitles ranks library titles by shared genres, and
 * nextEpisode uses stored progress to choose where to resume a series.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.cydavia.data.Kind
import app.cydavia.data.Library
import app.cydavia.data.Media
import app.cydavia.data.Progress
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.util.Locale

/**
 * Season 0 holds specials, the same convention nextEpisode relies on when it skips season 0.
 */
private fun seasonName(n: Int) = if (n == 0) "Specials" else "Staffel $n"

@Composable
private fun SectionTitle(title: String, hPad: Dp) {
    Text(
        title,
        modifier = Modifier.padding(start = hPad, top = 28.dp, bottom = 12.dp),
        style = MaterialTheme.typography.titleLarge,
    )
}

/** Übersetzt den Serienstatus der Quelle in ein deutsches Label; unbekannte Werte ergeben null. */
private fun statusLabel(status: String?): String? = when (status?.lowercase(Locale.ROOT)) {
    "continuing", "running" -> "Läuft noch"
    "ended" -> "Beendet"
    "upcoming", "in development" -> "Demnächst"
    else -> null
}

/** Jahr aus einem ISO-Datum, nur wenn die ersten vier Zeichen Ziffern sind. */
private fun yearOf(iso: String): String? {
    val year = iso.take(4)
    // For example, "1999-05-01" gives "1999", while "99" or "n.d." gives null.
    return if (year.length == 4 && year.all { it.isDigit() }) year else null
}

/** Wandelt "JJJJ-MM-TT" in "TT.MM.JJJJ" um, sonst null. */
private fun germanDate(iso: String): String? {
    // Only the first ten characters count, so a time part is dropped: "2021-03-05T20:00" becomes
    // "05.03.2021". Part lengths are not checked, so "2021-3-5" yields "5.3.2021".
    val parts = iso.take(10).split('-')
    if (parts.size != 3) return null
    if (!parts.all { part -> part.isNotEmpty() && part.all { it.isDigit() } }) return null
    return "${parts[2]}.${parts[1]}.${parts[0]}"
}

/**
 * Bis zu 15 Titel gleicher Art mit den meisten gemeinsamen Genres.
 * Bei Episoden wird die zugehörige Serie ausgeschlossen, sonst der Titel selbst.
 */
internal suspend fun similarTitles(lib: Library, item: Media): List<Media> = coroutineScope {
    // Loading the pool starts before the genre check below. Episodes and series are compared
    // against series, and only movies against movies.
    val pool = async<List<Media>>(
        block = if (item.kind == Kind.Movie) {
            { lib.movies() }
        } else {
            { lib.series() }
        }
    )
    val genres = item.genres.toSet()
    if (genres.isEmpty()) return@coroutineScope emptyList()
    // An episode must not recommend its own series, so the excluded key is built from seriesId
    // rather than the episode's own key.
    val ownKey = if (item.kind == Kind.Episode) Media.keyOf(Kind.Series, item.seriesId) else item.key
    // Ties in shared-genre count go to the higher rating. With genres {Drama, Crime}, a title
    // sharing both beats one sharing only Drama, whatever their ratings.
    pool.await()
        .filter { it.key != ownKey }
        .map { it to it.genres.count { genre -> genre in genres } }
        .filter { it.second > 0 }
        .sortedWith(
            compareByDescending<Pair<Media, Int>> { it.second }
                .thenByDescending { it.first.rating }
        )
        .take(15)
        .map { it.first }
}

/**
 * Nächste Episode zum Weiterschauen: die zuletzt angefangene, falls noch nicht gesehen,
 * sonst die erste ungesehene danach, sonst die erste ungesehene überhaupt (Specials ausgenommen).
 */
private fun nextEpisode(eps: List<Media>, progress: Map<String, Progress>): Media? {
    val playable = eps.filter { it.playable }
    // The entry with the newest progress update is taken as the episode last touched.
    val last = eps
        .mapNotNull { ep -> progress[ep.key]?.let { ep to it } }
        .maxByOrNull { it.second.updated }
    if (last != null) {
        val (ep, p) = last
        if (!p.watched && ep.playable) return ep
        // The search continues after that episode in list order, so the order of eps decides what
        // "next" means.
        eps.drop(eps.indexOf(ep) + 1)
            .firstOrNull { it.playable && it.season > 0 && progress[it.key]?.watched != true }
            ?.let { return it }
    }
    // Fallback is the first playable unwatched non-special, else any playable episode even if
    // watched or a special. The result is null when nothing is playable.
    return playable.firstOrNull { it.season > 0 && progress[it.key]?.watched != true }
        ?: playable.firstOrNull()
}
