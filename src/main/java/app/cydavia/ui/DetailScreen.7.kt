/*
 * Builds the information block of the detail header. In technical mode it shows video, audio,
 * subtitle and file-size lines, and the genres otherwise. Probed stream data drives the audio and
 * subtitle choices, and the library's Tech text is used when no probe exists. Selection callbacks
 * report the chosen audio index or subtitle upward, and the caller passes the current selection
 * back in.
 */
package app.cydavia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cydavia.data.Media
import app.cydavia.data.Probe
import app.cydavia.data.ProbeSub
import app.cydavia.data.Tech
import app.cydavia.data.label
import java.util.Locale

// Content column of HeaderInfo: technical details when showTech is set, otherwise the genres.
@Composable
private fun HeaderInfoContent(
    showTech: Boolean,
    tech: Tech?,
    probe: Probe?,
    onSubtitle: (ProbeSub?) -> Unit,
    selectedSubtitle: ProbeSub?,
    media: Media,
    selectedAudio: Int?,
    onAudio: (Int) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (showTech) {
            // Prefer the library's video text, fall back to the probed stream
            val video = tech?.video?.takeIf { it.isNotBlank() }
                ?: probe?.video?.let { "${it.height}p \u00b7 ${it.codec.uppercase(Locale.ROOT)}" }
            video?.let { InfoLine("Video", it) }

            if (probe != null && probe.audio.isNotEmpty()) {
                // A null selectedAudio, or an index no probed track has, falls back to the first
                // track, so a label is always shown.
                val current = probe.audio.firstOrNull { it.index == selectedAudio } ?: probe.audio.first()
                // The last argument is true only when there are at least two audio tracks.
                ChoiceLine(
                    "Ton", label(current),
                    probe.audio.map { track -> label(track) to { onAudio(track.index) } },
                    probe.audio.size > 1,
                )
            } else {
                tech?.audio?.takeIf { it.isNotBlank() }?.let { InfoLine("Ton", it) }
            }

            if (probe != null) {
                // Only text subtitles can be chosen
                val subTracks = probe.subtitles.filter { it.text }
                // "Aus" maps to null and always comes first, so subtitles can be switched off.
                // With no text tracks it is the only option and the flag is false.
                val options = listOf("Aus" to { onSubtitle(null) }) +
                        subTracks.map { sub -> label(sub) to { onSubtitle(sub) } }
                ChoiceLine(
                    "Untertitel", selectedSubtitle?.let { label(it) } ?: "Aus",
                    options,
                    subTracks.isNotEmpty(),
                )
            } else {
                tech?.subtitles?.takeIf { it.isNotBlank() }?.let { InfoLine("Untertitel", it) }
            }

            // A null or zero size shows no line.
            tech?.sizeBytes?.takeIf { it > 0 }?.let {
                // Decimal gigabytes in the German format, so 1_500_000_000 bytes shows as "1,5
                // GB".
                InfoLine("Datei", "%.1f GB".format(Locale.GERMAN, it / 1_000_000_000.0))
            }
        } else if (media.genres.isNotEmpty()) {
            InfoLine("Genres", media.genres.joinToString(", "))
        }
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    Row {
        Text(
            label, Modifier.width(100.dp),
            color = HK.muted, style = MaterialTheme.typography.bodyMedium,
        )
        // With fill = false the value takes only the width it needs, up to the space left beside
        // the 100 dp label.
        Text(value, Modifier.weight(1f, fill = false), style = MaterialTheme.typography.bodyMedium)
    }
}
