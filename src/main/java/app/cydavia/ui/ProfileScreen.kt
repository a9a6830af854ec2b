package app.cydavia.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cydavia.AppContainer
import app.cydavia.LocalApp
import app.cydavia.rememberConfig
import app.cydavia.data.ProfileInfo
import app.cydavia.data.ProfilesResponse
import app.cydavia.data.ServerConfig
import app.cydavia.data.chooseProfile
import app.cydavia.data.isUnreachable
import app.cydavia.data.loadProfiles
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileScreen(onDone: () -> Unit, onSettings: () -> Unit) {
    val app = LocalApp.current
    val config = rememberConfig()
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val isTv = rememberIsTv()
    val needProfile by app.needProfile.collectAsState()
    var data by remember(config.id) { mutableStateOf<ProfilesResponse?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    var pinFor by remember { mutableStateOf<ProfileInfo?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState

    // Back to the app when a profile is set or the device is not shared;
    // otherwise the activity is closed.
    fun leave() {
        // Finishes the activity when a profile is still required, or when no profile key is stored
        // on a shared device. For example, shared=true with a blank key closes the activity, while
        // shared=false with the same blank key returns through onDone.
        if (needProfile || (!config.profileKey.isNotBlank() && config.shared)) (ctx as? Activity)?.finish()
        else onDone()
    }

    // Runs again when the config id, the token or the retry counter changes, and Compose cancels
    // the previous run when a key changes.
    LaunchedEffect(config.id, config.token, retry) {
        // Nothing is loaded without a server, because the when below then shows the settings
        // prompt.
        if (!config.hasServer) return@LaunchedEffect
        // err is cleared first so a retry shows LoadingBox instead of the old message while data
        // is still null.
        err = null
        try {
            // If loading fails, data keeps its earlier value. Because the when checks data == null
            // before showing an error, a failure after a successful load leaves the list on
            // screen.
            data = loadProfiles(config)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            err = e.message ?: "Fehler"
        }
    }

    // Back: closes the PIN pad first, otherwise leaves the picker.
    BackHandler {
        when {
            pinFor != null -> pinFor = null
            else -> leave()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(HK.glow, HK.bg),
                    radius = 1400f,
                ),
            )
            .systemBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Placed before the when so the wordmark sits top-left in every state, and the later
        // children of the Box are drawn over it.
        Wordmark(Modifier.padding(24.dp), 26.dp)

        // Order matters: the server check comes first, then the load error, then loading, then the
        // PIN pad, and only then the list.
        when {
            !config.hasServer -> CenterMessage(
                "Kein Server",
                "Richte zuerst einen CINX-Server ein.",
                "Einstellungen",
                onSettings,
            )
            // err!! holds here because the condition has just checked that err is not null.
            data == null && err != null -> CenterMessage(
                if (isUnreachable(err)) "Keine Verbindung" else "Konnte nicht laden",
                err!!,
                "Erneut versuchen",
            ) { retry++ }
            data == null -> LoadingBox()
            // The PIN pad replaces the whole list. onSubmit returns pick's error string, which
            // PinPad shows before it clears the digits, and success leaves through onDone inside
            // pick.
            pinFor != null -> {
                val target = pinFor!!
                PinPad(target, busy, onCancel = { pinFor = null }) { pin -> pick(config, app, onDone, busyState, pinFor!!, pin) }
            }
            else -> {
                val resp = data!!
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(top = 72.dp, bottom = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "Wer schaut?",
                        style = MaterialTheme.typography.headlineLarge,
                        fontSize = if (isTv) 40.sp else 32.sp,
                    )
                    Spacer(Modifier.height(36.dp))
                    // pickErr is remembered inside this branch, so it lives only while the list is
                    // shown. Each non-PIN pick overwrites it with its result, which is null on
                    // success.
                    val pickErrState = remember { mutableStateOf<String?>(null) }
                    val pickErr by pickErrState
                    // Tiles are 132 dp on TV and 96 dp otherwise, and the gaps between them scale
                    // the same way.
                    val size = if (isTv) 132.dp else 96.dp
                    FlowRow(
                        Modifier.padding(horizontal = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(if (isTv) 36.dp else 20.dp, Alignment.CenterHorizontally),
                        verticalArrangement = Arrangement.spacedBy(24.dp),
                    ) {
                        // Only the first tile gets tvInitialFocus, so a remote has one starting
                        // point in the grid.
                        resp.profiles.forEachIndexed { idx, p ->
                            val active = p.id == config.profileId && config.profileKey.isNotBlank()
                            ProfileTile(
                                info = p,
                                size = size,
                                current = active,
                                modifier = (if (idx == 0) Modifier.tvInitialFocus() else Modifier),
                            ) {
                                // Taps are dropped while a pick is in flight, which keeps two
                                // chooseProfile calls from overlapping.
                                if (busy) return@ProfileTile
                                // When the response says the device is not shared, tapping any
                                // tile just returns through onDone and chooseProfile is never
                                // called.
                                if (!resp.shared) {
                                    onDone()
                                } else if (p.pin) {
                                    pinFor = p
                                } else {
                                    // pick is a suspend function, so it is launched in the
                                    // screen's scope, and its result is written into pickErr.
                                    scope.launch(block = ProfilePickAction(p, config, app, onDone, busyState, pickErrState))
                                }
                            }
                        }
                    }
                    pickErr?.let {
                        Text(
                            it,
                            color = HK.danger,
                            modifier = Modifier.padding(top = 16.dp),
                        )
                    }
                    if (!resp.shared) {
                        Text(
                            "Dieses Gerät gehört fest zu diesem Profil.",
                            color = HK.muted,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(top = 20.dp),
                        )
                    }
                    Spacer(Modifier.height(40.dp))
                    // Opens settings, which is where the server can be changed.
                    Pill("Server: ${config.displayName}  ·  wechseln", onClick = onSettings)
                }
            }
        }
    }
}

// Chooses the profile; returns an error message, or null on success.
private suspend fun pick(
    config: ServerConfig,
    container: AppContainer,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    info: ProfileInfo,
    pin: String?,
): String? {
    // busy is set before the network call and reset in finally, so it drops back to false
    // after success, failure and cancellation alike.
    busy.value = true
    return try {
        // chooseProfile gets the profile id and the PIN, which is "" for profiles without one.
        // The returned user falls back to the tapped info when it is null.
        val c = chooseProfile(config, info.id, pin ?: "")
        container.profileChosen(config, c.profile, c.user ?: info)
        onDone()
        null
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine actually stops when its scope ends,
        // instead of the cancellation being shown as an error message.
        throw e
    } catch (e: Exception) {
        // Any other failure becomes a message for the caller to show, and "Fehler" is used
        // when the exception carries none.
        e.message ?: "Fehler"
    } finally {
        busy.value = false
    }
}

/*
 * Runs a profile pick without a PIN as a suspend block on a coroutine scope, handing the stored
 * configuration, container, done callback and busy flag to pick.
 */
internal class ProfilePickAction(
    private val info: ProfileInfo,
    private val config: ServerConfig,
    private val container: AppContainer,
    private val onDone: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val pickError: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // A null result overwrites any earlier message, clearing it.
        pickError.value = pick(config, container, onDone, busy, info, pin = null)
    }
}

@Composable
/**
 * One selectable profile: avatar, name and, for kids profiles, an age badge.
 */
private fun ProfileTile(
    info: ProfileInfo,
    size: Dp,
    current: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The column is 28 dp wider than the avatar, leaving 14 dp on each side around it inside the
    // focus ring.
    Column(
        modifier
            .width(size + 28.dp)
            .focusRing(RoundedCornerShape(18.dp), 1.08f)
            .clip(RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            Avatar(
                name = info.name,
                color = info.color,
                size = size,
                modifier = if (current) Modifier.border(3.dp, HK.text, CircleShape) else Modifier,
            )
            // The chip is 30% of the avatar and its icon 16%. For a 132 dp TV tile that gives
            // about 39.6 dp and 21.1 dp.
            if (info.pin) {
                // Kleines Sperr-Chip unten rechts: PIN-Profil erkennbar ohne
                // es zu öffnen.
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .size(size * 0.30f)
                        .clip(CircleShape)
                        .background(HK.surface2)
                        .border(2.dp, HK.bg, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.Lock,
                        contentDescription = "PIN",
                        tint = HK.text,
                        modifier = Modifier.size(size * 0.16f),
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            info.name,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (info.kids) {
            Spacer(Modifier.height(4.dp))
            // For example, maxAge 12 shows "Kinder · ab 12", and a maxAge of 0 or less shows only
            // "Kinder".
            Text(
                if (info.maxAge > 0) "Kinder · ab ${info.maxAge}" else "Kinder",
                color = HK.onAccent,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .background(HK.Bernstein, RoundedCornerShape(50))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
    }
}

/**
 * PIN entry for a protected profile. Four digits are submitted on their own;
 * if onSubmit returns an error, it is shown and the entry is cleared.
 */
@Composable
private fun PinPad(
    p: ProfileInfo,
    busy: Boolean,
    onCancel: () -> Unit,
    onSubmit: suspend (String) -> String?,
) {
    // Keyed on p.id, so opening the pad for another profile starts with no digits and no error.
    val pinState = remember(p.id) { mutableStateOf("") }
    val pin by pinState
    // An empty error means none.
    val errorState = remember(p.id) { mutableStateOf("") }
    val error by errorState
    val scope = rememberCoroutineScope()
    // This requester is attached only to the "1" key below.
    val first = remember { FocusRequester() }

    // Focus the first key once the pad is shown.
    LaunchedEffect(p.id) {
        // The short delay gives the keys time to be composed, and runCatching keeps a failed focus
        // request from throwing.
        delay(100)
        runCatching { first.requestFocus() }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            // Returning true consumes the event, and anything else passes on to focus
            // navigation.
            .onPreviewKeyEvent(PinPadKeyListener(busy, scope, pinState, errorState, onSubmit))
            .padding(top = 56.dp, bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Avatar(name = p.name, color = p.color, size = 72.dp)
        Spacer(Modifier.height(10.dp))
        Text(p.name, style = MaterialTheme.typography.titleLarge)
        Text(
            "PIN eingeben",
            color = HK.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            for (i in 0 until 4) {
                // Dot i is filled when the PIN has more than i digits, so two typed digits fill
                // the first two dots.
                val filled = i < pin.length
                Box(
                    Modifier
                        .size(16.dp)
                        .clip(CircleShape)
                        .background(
                            if (filled) {
                                if (error.isNotEmpty()) HK.danger else HK.accent
                            } else {
                                Color.Transparent
                            },
                        )
                        .border(2.dp, if (error.isNotEmpty()) HK.danger else HK.muted, CircleShape),
                )
            }
        }
        // The fixed height keeps the keypad from moving when an error message appears or
        // disappears.
        Box(Modifier.height(28.dp), contentAlignment = Alignment.Center) {
            error.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = HK.danger, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Each string is one row of keys, and each of its characters becomes a key that types that
        // digit.
        val rows = listOf("123", "456", "789")
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            rows.forEachIndexed { r, row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEachIndexed { c, ch ->
                        PadKey(
                            Modifier.then(if (r == 0 && c == 0) Modifier.focusRequester(first) else Modifier),
                            onClick = { pinPadType(busy, scope, pinState, errorState, onSubmit, ch) },
                        ) {
                            Text(ch.toString(), fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
            // The bottom row holds cancel, which closes the pad through onCancel, then 0, then
            // delete, which removes the last digit.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PadKey(onClick = onCancel) {
                    Icon(Icons.Rounded.Close, contentDescription = null, tint = HK.muted)
                }
                PadKey(onClick = { pinPadType(busy, scope, pinState, errorState, onSubmit, '0') }) {
                    Text("0", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                }
                PadKey(onClick = { pinPadBack(pinState) }) {
                    Text("⌫", fontSize = 24.sp)
                }
            }
        }
    }
}

private fun pinPadType(
    busy: Boolean,
    scope: CoroutineScope,
    pin: MutableState<String>,
    error: MutableState<String>,
    onSubmit: suspend (String) -> String?,
    digit: Char,
) {
    // Input is ignored while busy or once four digits are in, so a PIN that is already being
    // submitted cannot grow or change.
    if (busy || pin.value.length >= 4) return
    // Typing a new digit hides the previous error and returns the dots to their normal
    // colours.
    error.value = ""
    pin.value += digit
    // The PIN is submitted exactly once, when the fourth digit arrives. entered fixes the
    // value that is sent even if pin changes while the coroutine runs.
    if (pin.value.length == 4) {
        val entered = pin.value
        scope.launch {
            val result = onSubmit(entered)
            // null means success, and pick has then already called onDone. On an error, the
            // four filled dots stay red for 250 ms before the digits are cleared, and the
            // message stays until the next digit.
            if (result != null) {
                error.value = result
                delay(250)
                pin.value = ""
            }
        }
    }
}

private fun pinPadBack(pin: MutableState<String>) {
    // Backspace on an empty entry does nothing.
    if (pin.value.isNotEmpty()) pin.value = pin.value.dropLast(1)
}

/*
 * Turns key events into PIN pad actions: a recognised digit goes to pinPadType with the captured
 * busy flag, scope, PIN and error state and submit callback, while Backspace or Delete goes to
 * pinPadBack. The Boolean result tells Compose whether the event was consumed, so unhandled keys
 * keep propagating.
 */
/**
 * Key handler for the PIN pad: on key-down, digit keys (top row or numpad)
 * type a digit and Backspace / Delete step back. Other keys are not consumed.
 */
internal class PinPadKeyListener(
    private val busy: Boolean,
    private val scope: CoroutineScope,
    private val pin: MutableState<String>,
    private val error: MutableState<String>,
    private val onSubmit: suspend (String) -> String?,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types are ignored, otherwise a single press would act twice.
        if (event.type != KeyEventType.KeyDown) return false
        val digit = when (event.key) {
            Key.Zero, Key.NumPad0 -> '0'
            Key.One, Key.NumPad1 -> '1'
            Key.Two, Key.NumPad2 -> '2'
            Key.Three, Key.NumPad3 -> '3'
            Key.Four, Key.NumPad4 -> '4'
            Key.Five, Key.NumPad5 -> '5'
            Key.Six, Key.NumPad6 -> '6'
            Key.Seven, Key.NumPad7 -> '7'
            Key.Eight, Key.NumPad8 -> '8'
            Key.Nine, Key.NumPad9 -> '9'
            else -> null
        }
        return when {
            // busy is a Boolean copied at construction, so a changed busy state is only seen by a
            // newly built listener.
            digit != null -> { pinPadType(busy, scope, pin, error, onSubmit, digit); true }
            event.key == Key.Backspace || event.key == Key.Delete -> { pinPadBack(pin); true }
            else -> false
        }
    }
}

@Composable
private fun PadKey(modifier: Modifier = Modifier, onClick: () -> Unit, content: @Composable () -> Unit) {
    // Every key has the same fixed size, so the grid lines up whatever the content is.
    Box(
        modifier
            .size(76.dp, 60.dp)
            .focusRing(RoundedCornerShape(12.dp), 1.06f)
            .clip(RoundedCornerShape(12.dp))
            .background(HK.surface2)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/*
 * Keeps the profile screen's stateless key content as object-level lambdas, built once when the
 * object initializes and shared by every use.
 */
internal object ComposableSingletonsProfileScreen {
  val cancelIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Abbrechen")
  }

  /**
   * Draws the "0" key label at 24 sp in semi-bold. It reads no state, so a single shared instance
   * fits every composition.
   */
  val zeroDigit: @Composable () -> Unit = {
    Text("0", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
  }

  /**
   * This backspace icon mirrors for right-to-left text, and "Löschen" is its spoken description.
   */
  val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.Backspace, "L\u00f6schen")
  }
}
