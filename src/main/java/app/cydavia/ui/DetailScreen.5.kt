/*
 * Renders the header of a detail page for a movie, series or episode: title, a highlighted info
 * line, a facts line with certification, scores, action buttons, an expandable overview and a
 * detail block. Progress for the item is looked up by media.key, and meta supplies status, rating,
 * network and crew when present. The trailer starts as media.trailer and, except for episodes, is
 * replaced by a value loaded through Library(config). All user actions leave through callbacks:
 * onPlay, onWatched, onSeries, and the track choices that Selectors passes to onAudio and onSub.
 */
package app.cydavia.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CheckCircleOutline
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.cydavia.data.Kind
import app.cydavia.data.Library
import app.cydavia.data.Media
import app.cydavia.data.Meta
import app.cydavia.data.Probe
import app.cydavia.data.ProbeSub
import app.cydavia.data.Progress
import app.cydavia.data.Score
import app.cydavia.data.ScoreSource
import app.cydavia.rememberConfig
import java.util.Locale

// Kopfbereich der Detailseite: Titel, Info-Zeilen, Bewertungen, Aktionen,
// Beschreibung und Detailangaben.
@Composable private fun HeaderInfo(
    media: Media, progressByKey: Map<String, Progress>, meta: Meta?,
    probe: Probe?, audio: Int?, sub: ProbeSub?, next: Media?,
    eps: List<Media>, wide: Boolean,
    onAudio: (Int?) -> Unit, onSub: (ProbeSub?) -> Unit,
    onPlay: (Boolean) -> Unit, onWatched: (Boolean) -> Unit, onSeries: () -> Unit,
) {
    val ctx = LocalContext.current
    val progress = progressByKey[media.key]
    val config = rememberConfig()
    // Trailer aus dem Medium; außer bei Folgen aus der Bibliothek nachgeladen.
    var trailer by remember(media.key) { mutableStateOf(media.trailer) }
    // Reruns whenever the item key or the configured base changes. A failed or null load leaves
    // the current trailer untouched, so media.trailer stays in use.
    LaunchedEffect(media.key, config.base) {
        // Episodes keep only the trailer carried by the medium, and no request is made for them.
        if (media.kind == Kind.Episode) return@LaunchedEffect
        runCatching { Library(config).trailer(media.kind, media.id) }.getOrNull()?.let { trailer = it }
    }

    Column {
        // For episodes the series title is a focusable heading that calls onSeries, with the
        // episode title below it. Other kinds show a single large title.
        if (media.kind == Kind.Episode) {
            Text(media.seriesTitle,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.focusRing(RoundedCornerShape(6.dp), 1.02f).clickable(onClick = onSeries))
            Text(media.title, style = MaterialTheme.typography.titleLarge,
                color = HK.text.copy(alpha = .85f))
        } else {
            Text(media.title, style = MaterialTheme.typography.headlineLarge)
        }
        Spacer(Modifier.height(8.dp))

        // Hervorgehobene Info-Zeile: Staffel/Folge bei Episoden, Staffeln/Folgen/
        // Status bei Serien, dazu der Fortschritt.
        val highlights = buildList {
            when (media.kind) {
                Kind.Episode -> {
                    // Season 0 is labelled as a special, so season 0, episode 3 gives "Special ·
                    // Folge 3".
                    add(if (media.season == 0) "Special" else "Staffel ${media.season}")
                    add("Folge ${media.episode}")
                }
                Kind.Series -> {
                    // Only positive season numbers count, so seasons [0, 1, 2] give "2 Staffeln".
                    val seasons = media.seasonNumbers.count { it > 0 }
                    if (seasons > 0) add(if (seasons == 1) "1 Staffel" else "$seasons Staffeln")
                    if (media.episodeFiles > 0) add("${media.episodeFiles} Folgen")
                    // media.status takes precedence over meta.status. Nothing is added when
                    // statusLabel returns null.
                    statusLabel(media.status ?: meta?.status)?.let { add(it) }
                }
                Kind.Movie -> {}
            }
            // The progress parts are appended for every kind, so a resumable movie shows only the
            // remaining minutes.
            if (progress?.resumable == true) add("${progress.remainingMin} Min übrig")
            if (progress?.watched == true) add("Gesehen")
        }
        // When no part applies, the line and its spacer are both left out.
        if (highlights.isNotEmpty()) {
            Text(highlights.joinToString(" · "),
                style = MaterialTheme.typography.titleSmall, color = HK.highlight)
            Spacer(Modifier.height(6.dp))
        }
        // The year falls back through the sources shown below, and a source is skipped when it is
        // null or zero. Genres are capped at three.
        val facts = buildList {
            // Serien: das Jahr; sonst das deutsche Datum, ersatzweise das Jahr.
            val year = if (media.kind == Kind.Series)
                (media.year.takeIf { it > 0 }?.toString() ?: yearOf(media.date))
            else germanDate(media.date) ?: media.year.takeIf { it > 0 }?.toString()
            year?.let { add(it) }
            if (media.runtimeMin > 0) add(runtimeLabel(media.runtimeMin))
            if (media.genres.isNotEmpty()) add(media.genres.take(3).joinToString(", "))
        }
        // FSK gefolgt von den Fakten in EINER Zeile — kein separater Badge-Block.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The certification badge appears only when a certification is set.
            media.certification?.let { fsk ->
                Text(fsk, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(Color.Transparent)
                        .background(HK.surface2, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp))
            }
            // The facts are kept to one ellipsized line and are rendered even when the list is
            // empty.
            Text(facts.joinToString("  ·  "),
                style = MaterialTheme.typography.bodyMedium, color = HK.muted,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }

        // Bewertungen; außer bei Filmen ersetzt die Meta-Wertung (TVmaze) die Rating-Quelle.
        val scores = (if (media.kind == Kind.Episode) emptyList()
            else media.scores.filter {
                // Movies keep every score. Series drop a Rating-source score whenever meta has any
                // rating, including 0. Episodes show no scores at all.
                media.kind == Kind.Movie || it.source != ScoreSource.Rating || meta?.rating == null
            }) +
            meta?.rating?.takeIf { it > 0 && media.kind != Kind.Movie }
                ?.let { Score(ScoreSource.TvMaze, String.format(Locale.GERMAN, "%.1f", it)) }.let {
                // Turns the optional TVmaze score into a list so it can be concatenated. A meta
                // rating of 7.46 on a series becomes "7,5" through the German locale. A rating of
                // 0 or less adds nothing.
                if (it != null) listOf(it) else emptyList()
            }
        if (scores.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            ScoreRow(scores)
        }

        Spacer(Modifier.height(18.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only the first value of selectionCopy is used as a label. While resuming, a trailing
            // "fortsetzen" is stripped, so that the label can sit next to a restart button.
            val copy = selectionCopy(media, next, progress)
            val epLabel = if (progress?.resumable == true) copy?.first.orEmpty()
                .removeSuffix("fortsetzen").trim() else copy?.first.orEmpty()
            // Restart mode holds in three cases: the item is resumable, an episode's progress is
            // at least 1.0, or the last eps entry with the same id is marked watched.
            val restart = progress?.resumable == true
                || (media.kind == Kind.Episode && (progress?.progress ?: 0.0) >= 1.0)
                || (progressByKey[(eps.lastOrNull { it.id == media.id })?.key]?.watched == true)
            // A movie without any progress gets a plain play button. Otherwise buttons appear only
            // when copy is non-null, so with neither there is no play button.
            when {
                media.kind == Kind.Movie && progress == null ->
                    Button(onClick = { onPlay(false) }) {
                        Icon(Icons.Default.PlayArrow, null, Modifier.size(28.dp))
                        Text("Ansehen", modifier = Modifier.padding(start = 8.dp))
                    }
                copy != null -> {
                    // The primary button always calls onPlay(false). In restart mode it shows the
                    // refresh icon and "Erneut abspielen" instead of the label.
                    Button(onClick = { onPlay(false) }) {
                        val icon = if (restart) Icons.Default.Refresh else Icons.Default.PlayArrow
                        Icon(icon, null, Modifier.size(28.dp))
                        Text(if (restart) "Erneut abspielen" else epLabel,
                            modifier = Modifier.padding(start = 8.dp))
                    }
                    // The secondary button calls onPlay(true) and appears only in restart mode
                    // with a non-empty label. With a first value of "Folge 3 fortsetzen" on a
                    // resumable item, the two buttons read "Erneut abspielen" and "Folge 3".
                    if (restart && epLabel.isNotEmpty()) {
                        FocusButton(onClick = { onPlay(true) }) {
                            Icon(Icons.Default.PlayArrow, null, Modifier.size(28.dp))
                            Text(epLabel, modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
            }
            // Trailer: öffnet `trailer` über die App-Verlinkung.
            val trailerKey = youtubeKey(trailer)
            // The chip is shown only when youtubeKey extracts a key, but the intent is built from
            // the full trailer string.
            if (trailerKey != null) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(HK.surface2)
                        .clickable {
                            // ACTION_VIEW leaves the choice of handler to the system.
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(trailer)))
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Trailer auf YouTube", color = HK.muted,
                        style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Default.OpenInNew, null, tint = HK.muted,
                        modifier = Modifier.size(16.dp))
                }
            }
            // Sends the negation of the current watched flag, so an item without progress is
            // marked with true.
            FocusButton(onClick = { onWatched(progress?.watched != true) }) {
                Icon(if (progress?.watched == true) Icons.Default.CheckCircle
                     else Icons.Default.CheckCircleOutline, null, tint = HK.accent)
                Text(if (progress?.watched == true) "Gesehen" else "Als gesehen markieren",
                    modifier = Modifier.padding(start = 6.dp))
            }
        }

        if (!media.overview.isNullOrBlank()) {
            Spacer(Modifier.height(18.dp))
            // Both flags are keyed by media.key, so moving to another item collapses the text
            // again.
            var expanded by remember(media.key) { mutableStateOf(false) }
            var overflows by remember(media.key) { mutableStateOf(false) }
            Text(media.overview,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.widthIn(max = 900.dp),
                maxLines = if (expanded) Int.MAX_VALUE else 3, overflow = TextOverflow.Ellipsis,
                onTextLayout = { if (!expanded) overflows = it.hasVisualOverflow })
            // The toggle appears when three lines cut the text, and it stays visible while the
            // text is expanded so that it can be collapsed again.
            if (overflows || expanded)
                Text(if (expanded) "Weniger" else "Mehr",
                    color = HK.text, style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(top = 4.dp)
                        .focusRing(RoundedCornerShape(4.dp), scale = 1.04f)
                        .clip(RoundedCornerShape(4.dp))
                        .clickable { expanded = !expanded }
                        .padding(horizontal = 4.dp, vertical = 2.dp))
        }

        Spacer(Modifier.height(18.dp))
        // Detailangaben: Regie, Drehbuch, Idee, Sender und Studio als Zeilen,
        // daneben bzw. darunter die Medienangaben.
        val rows = buildList {
            meta?.let { m ->
                if (m.directors.isNotEmpty()) add("Regie" to m.directors.joinToString(", "))
                // At most four writers are listed.
                if (m.writers.isNotEmpty()) add("Drehbuch" to m.writers.take(4).joinToString(", "))
                // Idee nicht bei Filmen.
                if (m.creators.isNotEmpty() && media.kind != Kind.Movie)
                    add("Idee" to m.creators.joinToString(", "))
            }
            // Der Sender nicht bei Filmen.
            (meta?.network?.takeUnless { it.isBlank() } ?: media.network)?.let {
                // The meta network is preferred unless it is blank, with media.network as the
                // fallback. The studio row below applies to every kind.
                if (media.kind != Kind.Movie) add("Sender" to it)
            }
            media.studio?.let { add("Studio" to it) }
        }
        val tech = media.tech
        // Series hide the technical media details. The flag is passed on to Selectors along with
        // the probe and the current track choices.
        val showTech = media.kind != Kind.Series

        // Both blocks are held as lambdas so that the same content can be placed in either layout
        // below.
        val infoText: @Composable () -> Unit = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                rows.forEach { (k, v) -> InfoLine(k, v) }
            }
        }
        // Medienangaben mit Auswahl von Audio- und Untertitelspur.
        val infoMedia: @Composable () -> Unit = {
            Selectors(showTech, tech, probe, onAudio, onSub, sub, media, audio)
        }
        // Wide screens place the two blocks side by side with equal weights. Narrow screens stack
        // the detail rows above the media block.
        if (wide) {
            Row(horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) { infoText() }
                Box(Modifier.weight(1f)) { infoMedia() }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { infoText(); infoMedia() }
        }
    }
}
