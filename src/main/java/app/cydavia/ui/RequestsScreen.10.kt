/*
 * Builds the rows of a lazy list for a request detail screen. The first row is a header with a
 * backdrop image, a darkening gradient, a back button, a poster and a metadata block. After it
 * come an action row, an optional overview text, a second info row and an optional row of similar
 * titles. The caller passes the LazyListScope and all screen state, and most of that state is only
 * handed on to requestDetailLambda1, 3 and 4. Rows appear in the list in the order they are added
 * here.
 */
package app.cydavia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.cydavia.AppContainer
import app.cydavia.R
import app.cydavia.data.Arr
import app.cydavia.data.ArrKind
import app.cydavia.data.Discover
import app.cydavia.data.RequestItem
import app.cydavia.data.ServerConfig
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

// --- Request-Detail ------------------------------------------------------------------

/** Items der Detail-Liste: Kopfbereich mit Hintergrundbild, Poster und Metadaten, danach die weiteren Abschnitte. */
private fun requestDetailItems(
    overview: String,
    similarCount: Int,
    posterUrl: String?,
    onBack: () -> Unit,
    target: ReqTarget,
    item: RequestItem?,
    title: String,
    canRequest: Boolean,
    statusLabel: String,
    year: Int,
    ratingScore: Double,
    onAction: (Any?) -> Unit,
    toggling: Boolean,
    generation: MutableState<Any?>,
    scope: CoroutineScope,
    arr: Arr,
    candidates: MutableState<Any?>,
    candidatesGeneration: MutableState<Any?>,
    config: ServerConfig,
    container: AppContainer,
    matchedLibrary: Discover?,
    doneNotice: MutableState<Any?>,
    unmonitorConfirm: MutableState<Any?>,
    context: Context,
    onOpenSimilar: (Discover) -> Unit,
    similarState: MutableState<Any?>,
    lazy: androidx.compose.foundation.lazy.LazyListScope,
) {
    // Header row. posterUrl feeds only the cropped backdrop, while the PosterCard below falls back
    // from target.poster to item.poster.
    lazy.item {
        val shape = RoundedCornerShape(50)
        Box(modifier = Modifier.heroSize(1.6f)) {
            if (posterUrl != null) {
                // With a null posterUrl no image is drawn, and only the gradient layer stays in
                // the box.
                AsyncImage(model = posterUrl, contentDescription = null,
                    modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            }
            // fürs Lesen abdunkeln (unten stärker).
            Box(modifier = Modifier.matchParentSize().background(
                Brush.verticalGradient(listOf(HK.bg.copy(alpha = 0.35f),
                    Color.Transparent,
                    HK.bg.copy(alpha = 0.85f), HK.bg))))
            // Declared after the gradient so it is drawn on top of it. statusBarsPadding keeps the
            // button below the status bar.
            IconButton(onClick = onBack,
                modifier = Modifier.statusBarsPadding().padding(8.dp)
                    .focusRing(shape = shape)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) }
            Row(modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.Bottom) {
                // Gets a no-op click handler, so the poster here only shows the image.
                PosterCard(target.poster ?: item?.poster, title, widthDp = 118.dp,
                    onClick = {})
                Spacer(Modifier.width(18.dp))
                // weight(1f) gives the text column the row width left after the 118 dp poster and
                // the 18 dp spacer.
                Column(modifier = Modifier.weight(1f)) {
                    // A pill-shaped status label, coloured HK.good when the title can be requested
                    // and HK.accent otherwise.
                    Text(
                        statusLabel,
                        modifier = Modifier
                            .background(HK.bg.copy(alpha = 0.7f), RoundedCornerShape(50))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = if (canRequest) HK.good else HK.accent,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(title, style = MaterialTheme.typography.headlineMedium,
                        maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
                    // listOfNotNull drops every part whose condition fails. The kind label is
                    // never null, so meta is never empty. Runtime is shown only for movies, but a
                    // season count is shown for any kind once it is above zero. A digits-only
                    // certification gets an FSK prefix. Example: year 2021, a movie, certification
                    // "12" and rating 7.46 give "2021 · Film · runtimeLabel(runtime) · FSK 12 · ★
                    // 7,5", with a decimal comma from the German locale.
                    val meta = listOfNotNull(
                        year.takeIf { it > 0 }?.toString(),
                        if (target.kind == ArrKind.Movie) "Film" else "Serie",
                        item?.runtime?.takeIf { it > 0 && target.kind == ArrKind.Movie }?.let { runtimeLabel(it) },
                        item?.seasons?.takeIf { it > 0 }?.let { if (it == 1) "1 Staffel" else "$it Staffeln" },
                        item?.certification?.takeIf { it.isNotBlank() }?.let { cert ->
                            if (cert.all { it.isDigit() }) "FSK $cert" else cert
                        },
                        ratingScore.takeIf { it > 0 }?.let { "★ ${"%.1f".format(java.util.Locale.GERMAN, it)}" },
                    ).joinToString(" · ")
                    Text(meta, style = MaterialTheme.typography.bodyMedium, color = HK.muted)
                    // Shows at most the first four genres, and nothing when the list is empty or
                    // null.
                    item?.genres?.takeIf { it.isNotEmpty() }?.let { genreNames ->
                        Text(
                            genreNames.take(4).joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall, color = HK.muted,
                        )
                    }
                }
            }
        }
    }

    // Action row, always present. The LazyItemScope is passed on as the last argument.
    lazy.item {
        requestDetailLambda1(canRequest, item, onAction, target, toggling, generation, scope, arr, candidates,
            candidatesGeneration, config, container, matchedLibrary, doneNotice, unmonitorConfirm, context, this)
    }
    // When the overview is blank, its row is left out entirely.
    if (overview.isNotBlank()) {
        lazy.item {
            // Made focusable so that focus navigation can stop on the text.
            Text(
                overview,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
                    .focusRing(RoundedCornerShape(8.dp), 1f)
                    .focusable(),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }

    // Second info row, always added, built from the same status, year and rating values as the
    // header.
    lazy.item { requestDetailLambda3(statusLabel, item, year, ratingScore, target, this) }

    if (similarCount > 0) {
        // The key contains the count, so when the number of similar titles changes, the lazy list
        // treats this as a new item and drops the state remembered for the old one.
        lazy.item(key = "similar-$similarCount") {
            requestDetailLambda4(similarCount, onOpenSimilar, matchedLibrary, target, similarState, this)
        }
    }
}
