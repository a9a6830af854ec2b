/*
 * Sets up the app's Material 3 typography and color scheme and wraps content in them. CinxTheme
 * first writes the requested mode into HK.light and only then reads the HK color tokens into a
 * light or dark scheme, so the token values depend on that write coming first. The typography is
 * built once and shared by every call, while the scheme is built again each time CinxTheme
 * composes.
 */
package app.cydavia.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Starts from Material defaults, and copy keeps every style not named here. bodySmall is replaced
 * by a fresh TextStyle rather than a copy, so it does not keep the default bodySmall's other
 * attributes.
 */
private val typography: Typography = run {
    val base = Typography()
    base.copy(
        headlineLarge = base.headlineLarge.copy(
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.5).sp,
        ),
        headlineMedium = base.headlineMedium.copy(
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.3).sp,
        ),
        headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.ExtraBold),
        titleLarge = base.titleLarge.copy(fontWeight = FontWeight.Bold),
        titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        labelLarge = base.labelLarge.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 16.sp),
    )
}

/**
 * The light flag chooses both the HK palette and the Material scheme builder.
 */
@Composable
fun CinxTheme(light: Boolean, content: @Composable () -> Unit) {
    // Tokens zuerst aktualisieren, damit die `HK.*`-Zugriffe unten den neuen Wert lesen.
    if (HK.light != light) HK.light = light
    // Both branches map the same tokens except surfaceContainerHigh, which is surface in light
    // mode and surface2 in dark mode. Background and surface both take HK.bg.
    val scheme = if (light) lightColorScheme(
        primary = HK.accent,
        onPrimary = HK.onAccent,
        secondary = HK.accent,
        background = HK.bg,
        onBackground = HK.text,
        surface = HK.bg,
        onSurface = HK.text,
        surfaceVariant = HK.surface,
        onSurfaceVariant = HK.muted,
        error = HK.danger,
        outline = HK.line,
        surfaceContainer = HK.surface,
        surfaceContainerHigh = HK.surface,
        surfaceContainerHighest = HK.surface2,
        surfaceContainerLow = HK.surface,
    ) else darkColorScheme(
        primary = HK.accent,
        onPrimary = HK.onAccent,
        secondary = HK.accent,
        background = HK.bg,
        onBackground = HK.text,
        surface = HK.bg,
        onSurface = HK.text,
        surfaceVariant = HK.surface,
        onSurfaceVariant = HK.muted,
        error = HK.danger,
        outline = HK.line,
        surfaceContainer = HK.surface,
        surfaceContainerHigh = HK.surface2,
        surfaceContainerHighest = HK.surface2,
        surfaceContainerLow = HK.surface,
    )
    // Schema und Typografie an alle Kinder weitergeben.
    MaterialTheme(colorScheme = scheme, typography = typography, content = content)
}
