/*
 * Shared building blocks of the screens: TV focus helpers, messages, loading placeholders, poster and
 * landscape cards, buttons, small labels and the cast button.
 */
package app.cydavia.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.cydavia.LocalApp
import app.cydavia.data.Cast
import app.cydavia.data.CastTarget
import app.cydavia.data.HttpException
import app.cydavia.data.Kind
import app.cydavia.data.Media
import app.cydavia.rememberConfig
import app.cydavia.rememberProgress
import coil3.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * Keeps fixed composable slot contents as top-level lambdas that are built once and reused by
 * every caller. The RowScope receivers let them fill Row-based slots such as Button content.
 */
/**
 * A null description makes the icon decorative, so accessibility services skip it.
 */
internal val castIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Cast,
        contentDescription = null,
    )

}

/**
 * Used as the AlertDialog title slot in CastButton; unlike the two labels below, it has no
 * RowScope receiver, which matches the plain slot type of that title parameter.
 */
internal val playOnTvLabel: @Composable () -> Unit = @Composable {
    Text("Auf TV abspielen")

}

/**
 * The RowScope receiver lets this lambda go straight in as TextButton content, as CastButton does
 * for its confirm button.
 */
internal val rescanLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Neu suchen")

}

/**
 * Passed as the dismiss button's content in CastButton, whose click only sets open to false.
 */
internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Abbrechen")

}

/*
 * Sends to one cast target and writes the outcome into the caller's Compose states: success closes
 * the menu, shows a toast and reports the receiver, while failure stores a message.
 */
internal suspend fun CoroutineScope.sendToCastTarget(
    send: (suspend (CastTarget) -> String),
    target: CastTarget,
    context: Context,
    onSent: (String) -> Unit,
    openState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    // send returns the receiver's display name; any exception it throws becomes the text in
    // errorState, which CastButton shows under the target list.
    runCatching {
        send(target)
    }.onSuccess { who ->
        // Menue zu und kurze Bestaetigung.
        openState.value = false
        // A blank returned name falls back to target.name for both the toast and onSent.
        Toast.makeText(context, "Läuft jetzt auf ${who.ifBlank { target.name }}", Toast.LENGTH_SHORT).show()
        onSent(who.ifBlank { target.name })
    }.onFailure { e ->
        errorState.value = e.message ?: "Senden hat nicht geklappt"
    }
    // This runs after either outcome, so busy is cleared on failure too.
    busyState.value = false
}

/** Knopf mit Cast-Symbol; öffnet die Liste der Fernseher, an die [send] die Wiedergabe schickt. */
@Composable
fun CastButton(send: suspend (CastTarget) -> String, onSent: (String) -> Unit) {
    // cfg is captured by the LaunchedEffect below, which builds a new Cast from it for each scan.
    val cfg = rememberConfig()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // open, error and busy stay MutableState objects rather than delegated vars because
    // sendToCastTarget is handed the states themselves and writes them from a launched coroutine.
    val open = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Opening clears any earlier error first, so a failure from a previous attempt is not shown
    // when the dialog appears again.
    IconButton(onClick = { error.value = null; open.value = true }, Modifier.focusRing(CircleShape), content = castIcon)
    // While closed, nothing below is composed, so scan and targets leave the composition and the
    // next opening starts a fresh search with scan back at 0.
    if (!open.value) return
    // scan only serves as the LaunchedEffect key; each rescan click increments it, which cancels a
    // running search and starts a new one.
    var scan by remember { mutableIntStateOf(0) }
    var targets by remember { mutableStateOf<List<CastTarget>?>(null) }
    LaunchedEffect(scan) {
        // Resetting to null first brings back the loading box during a rescan instead of leaving
        // the previous list on screen.
        targets = null
        // Cancellation is rethrown so a superseded or closed search simply ends; any other failure
        // stores its message and yields an empty list, so the not-found text appears together with
        // that error.
        targets = runCatching { Cast(cfg).targets() }.getOrElse { if (it is CancellationException) throw it; error.value = it.message; emptyList() }
    }
    // Dismissing only sets open to false; a send already launched in scope keeps running and still
    // reports through the same states.
    AlertDialog(
        onDismissRequest = { open.value = false },
        title = playOnTvLabel,
        text = {
            Column {
                // Copying the state into a local lets the when below smart-cast it: null means a
                // scan is running, empty means none found, otherwise one button per target.
                val list = targets
                when {
                    list == null -> LoadingBox(Modifier.fillMaxWidth().height(64.dp))
                    list.isEmpty() -> Text("Kein Fernseher gefunden.", color = HK.muted)
                    else -> list.forEach { t ->
                        TextButton(
                            onClick = {
                                busy.value = true; error.value = null
                                scope.launch { sendToCastTarget(send, t, context, onSent, open, error, busy) }
                            },
                            enabled = !busy.value,
                            modifier = Modifier.fillMaxWidth().focusRing(),
                        ) { Text(t.name.ifBlank { t.id }, Modifier.weight(1f)) }
                    }
                }
                // The error line sits under whichever of the three states is shown, so a scan
                // failure appears with the not-found text and a send failure appears below the
                // list.
                error.value?.let { Text(it, color = HK.danger, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = { TextButton(onClick = { scan++ }, content = rescanLabel) },
        dismissButton = { TextButton(onClick = { open.value = false }, content = cancelLabel) },
    )
}

/**
 * There is no remember call here; isTv is read from LocalApp's current container on each
 * composition.
 */
@Composable
fun rememberIsTv(): Boolean = LocalApp.current.isTv

/** Breites Layout (Tablet, TV) ab 600 dp Bildschirmbreite. */
@Composable
fun rememberWide(): Boolean = rememberScreenDp().width >= 600.dp

/** Fokus-Rahmen für die Fernbedienung: das fokussierte Element wächst um [scale] und bekommt einen Rand. */
fun Modifier.focusRing(shape: Shape = RoundedCornerShape(8.dp), scale: Float = 1.04f): Modifier = composed {
    // composed gives every element that uses focusRing its own focused flag and its own animation.
    var focused by remember { mutableStateOf(false) }
    // Animates between 1 and scale, e.g. 1f to 1.04f by default, so a focused 100 dp card draws at
    // about 104 dp while its layout size stays unchanged.
    val s by animateFloatAsState(if (focused) scale else 1f, label = "focusRing")
    // hasFocus also counts focus held by a child, so a container grows when a descendant is
    // focused; the border comes after graphicsLayer, so it is drawn inside the scaled layer and
    // grows with it.
    Modifier.onFocusChanged { focused = it.hasFocus }
        .graphicsLayer { scaleX = s; scaleY = s }
        .then(if (focused) Modifier.border(2.dp, HK.text, shape) else Modifier)
}

/** Auf dem TV bekommt dieses Element den ersten Fokus, sobald das Fenster fokussiert ist. */
fun Modifier.tvInitialFocus(): Modifier = composed {
    // Off TV, the element gets no focus requester and no effect at all.
    if (!rememberIsTv()) return@composed Modifier
    val requester = remember { FocusRequester() }
    // done and focused are passed to tvInitialFocusLoop as MutableState objects rather than as
    // their current values.
    val done = remember { mutableStateOf(false) }
    val focused = remember { mutableStateOf(false) }
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Keyed on window focus, so the loop is cancelled and started again whenever the window gains
    // or loses focus.
    LaunchedEffect(windowFocused) { tvInitialFocusLoop(windowFocused, done, focused, requester) }
    // focusRequester ties the requester to this element, and onFocusChanged keeps the focused
    // state in step with the element's real focus.
    Modifier.focusRequester(requester).onFocusChanged { focused.value = it.hasFocus }
}

@Composable
internal fun rememberTvField(): TvField {
    val tv = rememberIsTv()
    // remember(tv) builds a new TvField only when the TV flag changes, so its editing state
    // survives recompositions.
    return remember(tv) { TvField(tv) }
}

/** Fernbedienung im Textfeld ([tvFieldKeyHandler]); verliert das Feld den Fokus, endet das Bearbeiten. */
internal fun Modifier.tvField(field: TvField): Modifier = composed {
    // Off TV, the field keeps its default key handling and editing never changes here.
    if (!field.tv) return@composed Modifier
    val focus = LocalFocusManager.current
    // Losing focus switches editing off, so the field is not left in editing mode once the remote
    // moves focus elsewhere.
    Modifier.onFocusChanged { if (!it.hasFocus) field.editing = false }
        .onPreviewKeyEvent(remember(focus, field) { tvFieldKeyHandler(focus, field) })
}

/** Meldung mitten im Bild, mit einer Aktion (z. B. "Erneut versuchen"). */
@Composable
fun CenterMessage(title: String, body: String, action: String, onAction: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(body, color = HK.muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        // The action button takes the first TV focus, so the remote can trigger it at once when
        // the window is focused.
        PrimaryButton(action, null, Modifier.tvInitialFocus(), onClick = onAction)
    }
}

@Composable
fun LoadingBox(modifier: Modifier = Modifier.fillMaxSize()) {
    // With the default modifier the spinner sits in the middle of all available space; CastButton
    // passes a 64 dp high strip instead.
    Box(modifier, contentAlignment = Alignment.Center) { CircularProgressIndicator(color = HK.accent) }
}

/** Platzhalter-Fläche, solange Daten laden. */
@Composable
fun Skeleton(height: Int, modifier: Modifier = Modifier) {
    // height is a plain Int read as dp, e.g. Skeleton(120) gives a 120 dp bar; clip comes before
    // background, so the fill itself has rounded corners.
    Box(modifier.fillMaxWidth().height(height.dp).clip(RoundedCornerShape(12.dp)).background(HK.surface))
}

@Composable
fun ThinProgress(fraction: Float, modifier: Modifier = Modifier, height: Dp = 4.dp, color: Color = HK.accent) {
    // The track in HK.line takes its width from the caller's modifier; LandscapeCard passes
    // fillMaxWidth.
    Box(modifier.height(height).background(HK.line)) {
        // fraction is clamped first, e.g. 1.3 fills the whole track, -0.2 leaves it empty and 0.25
        // fills a quarter.
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(height).background(color))
    }
}

@Composable
fun Pill(text: String, selected: Boolean = false, onClick: () -> Unit) {
    // focusRing comes before clip, so its border is drawn unclipped; clickable comes after clip,
    // so the ripple stays inside the capsule that the 50 percent corners form.
    Text(
        text,
        Modifier.focusRing(RoundedCornerShape(50)).clip(RoundedCornerShape(50))
            .background(if (selected) HK.accent else HK.chip).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) HK.onAccent else HK.text,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** Runder Profil-Kreis in der Profilfarbe ([color] als "#RRGGBB") mit dem ersten Buchstaben. */
@Composable
fun Avatar(name: String, color: String, size: Dp, modifier: Modifier = Modifier) {
    // Besides #RRGGBB, parseColor also accepts #AARRGGBB and some color names; any other text
    // throws, and the catch falls back to HK.accent.
    val bg = runCatching { Color(android.graphics.Color.parseColor(color)) }.getOrDefault(HK.accent)
    Box(modifier.size(size).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
        // The letter is 45 percent of the circle; converting through the density divides out the
        // font scale, so a 40 dp avatar shows an 18 dp letter even with large system text.
        val fs = with(LocalDensity.current) { (size * 0.45f).toSp() }
        // take(1) keeps at most one character, so a name with no characters leaves just the
        // colored circle.
        Text(name.take(1).uppercase(), color = Color.White, fontSize = fs, fontWeight = FontWeight.Bold)
    }
}

/** Schriftzug "CINX" im Marken-Verlauf. */
@Composable
fun Wordmark(modifier: Modifier = Modifier, height: Dp = 26.dp) {
    // The same conversion makes the glyph size equal height in dp regardless of font scale; letter
    // spacing adds 8 percent of it, about 2 dp at the default 26 dp.
    val fs = with(LocalDensity.current) { height.toSp() }
    Text("CINX", modifier, style = TextStyle(brush = HK.brand, fontSize = fs, fontWeight = FontWeight.Black, letterSpacing = fs * 0.08f))
}

/** Poster (2:3) mit Marken darüber; ohne Bild steht der Titel da. Breite höchstens [width], in Rastern die Zellbreite. */
@Composable
fun PosterCard(
    poster: String?,
    title: String,
    width: Dp = 112.dp,
    badge: (@Composable BoxScope.() -> Unit)? = null,
    overlay: @Composable BoxScope.() -> Unit = {},
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(6.dp)
    // widthIn before fillMaxWidth fills the cell but caps it at width, e.g. a 150 dp cell gives
    // 112 dp and a 90 dp cell gives 90 dp; aspectRatio then sets the height to 1.5 times the
    // width, 168 dp for 112.
    Box(
        Modifier.widthIn(max = width).fillMaxWidth().aspectRatio(2f / 3f).focusRing(shape)
            .clip(shape).background(HK.surface).clickable(onClick = onClick),
    ) {
        // Without a poster URL the title is shown centered in muted text; with one, the image is
        // cropped to fill the 2:3 box and the title becomes its content description.
        if (poster == null) Text(title, Modifier.align(Alignment.Center).padding(8.dp), color = HK.muted,
            style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        else AsyncImage(poster, title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Children draw in call order: image or title first, then overlay, then badge on top; both
        // share this BoxScope, so they can align to corners as KindTag and WatchedMark do.
        overlay()
        badge?.invoke(this)
    }
}

/** Poster mit Titel darunter, für das Bibliotheks-Raster. */
@Composable
fun Poster(m: Media, onClick: () -> Unit) {
    Column {
        // The width stays at the default 112 dp, and the watched check mark is passed in as the
        // overlay.
        PosterCard(m.poster, m.title, overlay = { WatchedMark(m) }, onClick = onClick)
        // The caption is cut to one line with an ellipsis, so every item's caption is one line
        // tall.
        Text(m.title, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Querformat-Karte (16:9) mit Titel, Untertitel und optionalem Fortschritt. */
@Composable
fun LandscapeCard(image: String?, title: String, subtitle: String?, progress: Float?, onClick: () -> Unit) {
    val shape = RoundedCornerShape(6.dp)
    Column(Modifier.width(220.dp)) {
        // The fixed 220 dp width and the 16:9 ratio give an image area about 124 dp high;
        // focusRing before clip keeps the ring's border unclipped.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).focusRing(shape).clip(shape).background(HK.surface).clickable(onClick = onClick)) {
            // Without an image the card shows only the HK.surface background.
            image?.let { AsyncImage(it, title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            // A null progress draws no bar; otherwise a 4 dp bar runs along the bottom edge over
            // the image.
            progress?.let { ThinProgress(it, Modifier.align(Alignment.BottomCenter).fillMaxWidth()) }
        }
        Text(title, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        subtitle?.let { Text(it, color = HK.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

/** Kleines Etikett oben links: Film, Serie oder Folge. */
@Composable
fun BoxScope.KindTag(kind: Kind) {
    // The when must cover every Kind, so adding a Kind value needs a label here; the first padding
    // is spacing from the corner, the second is inner space around the text on the 0.8 alpha
    // background.
    Text(
        when (kind) { Kind.Movie -> "Film"; Kind.Series -> "Serie"; Kind.Episode -> "Folge" },
        Modifier.align(Alignment.TopStart).padding(5.dp).clip(RoundedCornerShape(4.dp)).background(HK.bg.copy(alpha = 0.8f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = HK.text, style = MaterialTheme.typography.labelSmall,
    )
}

/** Haken oben rechts, wenn der Titel gesehen ist (eine Serie: alle Folgen mit Datei). */
@Composable
fun BoxScope.WatchedMark(m: Media) {
    val p = rememberProgress()
    // A series counts as watched once it has at least one episode file and its watched entries
    // with this seriesId reach episodeFiles, e.g. 10 files need 10 entries; 0 files never shows
    // the mark, and for other kinds a missing entry counts as unwatched.
    val watched = if (m.kind == Kind.Series) m.episodeFiles > 0 && p.values.count { it.watched && it.seriesId == m.id } >= m.episodeFiles
        else p[m.key]?.watched == true
    // Unlike the decorative icons, this mark has a content description, so it is announced; the
    // HK.bg circle behind it sets the tinted icon off from the poster.
    if (watched) Icon(
        Icons.Rounded.CheckCircle, "Gesehen",
        Modifier.align(Alignment.TopEnd).padding(5.dp).size(22.dp).background(HK.bg, CircleShape), tint = HK.good,
    )
}

/** Die Marken eines Posters in einer Reihe: auf Wunsch die Art, dazu immer die Gesehen-Markierung. */
@Composable
fun BoxScope.PosterRowContent(kindTag: Boolean, m: Media) {
    // Used as PosterCard's overlay in posterRowItems, which is why it takes the BoxScope receiver.
    if (kindTag) KindTag(m.kind)
    WatchedMark(m)
}

/** Überschrift mit einer waagrechten Reihe darunter. */
@Composable
fun Section(title: String, content: LazyListScope.() -> Unit) {
    Column {
        // The 16 dp start padding matches the row's 16 dp content padding, so the title lines up
        // with the first card.
        Text(title, Modifier.padding(start = 16.dp, top = 18.dp, bottom = 8.dp), style = MaterialTheme.typography.titleMedium)
        HkLazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

@Composable
fun PrimaryButton(label: String, icon: ImageVector?, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // The positional arguments are onClick, modifier and enabled; focusRing is appended after the
    // caller's modifier, so a caller's tvInitialFocus comes first in the chain.
    Button(onClick, modifier.focusRing(RoundedCornerShape(50)), enabled,
        colors = ButtonDefaults.buttonColors(containerColor = HK.accent, contentColor = HK.onAccent)) { ButtonLabel(label, icon) }
}

@Composable
fun SecondaryButton(label: String, icon: ImageVector?, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // Same shape and layout as PrimaryButton; only the colors differ, with HK.chip as container
    // and HK.text as content.
    Button(onClick, modifier.focusRing(RoundedCornerShape(50)), enabled,
        colors = ButtonDefaults.buttonColors(containerColor = HK.chip, contentColor = HK.text)) { ButtonLabel(label, icon) }
}

@Composable
private fun RowScope.ButtonLabel(label: String, icon: ImageVector?) {
    // With an icon, an 8 dp gap separates it from the label; its null description leaves the label
    // as the only spoken text.
    icon?.let { Icon(it, null, Modifier.size(20.dp)); Spacer(Modifier.width(8.dp)) }
    Text(label)
}

/** Umrandeter Knopf mit eigenem Inhalt und Fokus-Rahmen. */
@Composable
fun FocusButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // The caller supplies the content; this adds only the capsule-shaped focus ring.
    OutlinedButton(onClick, modifier.focusRing(RoundedCornerShape(50)), content = content)
}

/** Gedämpfte Textfarbe für Nebenangaben. */
val DimText: Color get() = HK.muted

/** Kleine Angabe mit Symbol, z. B. Größe oder Dauer. */
@Composable
fun Stat(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Icon and text share the DimText tint; the 16 dp icon is followed by a 4 dp gap.
        Icon(icon, null, Modifier.size(16.dp), tint = DimText)
        Spacer(Modifier.width(4.dp))
        Text(text, color = DimText, style = MaterialTheme.typography.labelMedium)
    }
}

/** Laufzeit in Minuten als "1 Std. 52 Min." bzw. "45 Min.". */
fun runtimeLabel(minutes: Int): String =
    if (minutes >= 60) "${minutes / 60} Std." + (if (minutes % 60 > 0) " ${minutes % 60} Min." else "") else "$minutes Min."

/** Lesbare Fehlermeldung; bei Fehlern des Servers (5xx) folgt [serverHint]. */
fun friendlyError(e: Throwable, serverHint: String): String {
    // A null message becomes a generic text; the hint is added only for an HttpException with code
    // 500 or above, e.g. 503 gives two lines and 404 gives just the message.
    val msg = e.message ?: "Unbekannter Fehler"
    return if (e is HttpException && e.code >= 500) "$msg\n$serverHint" else msg
}
