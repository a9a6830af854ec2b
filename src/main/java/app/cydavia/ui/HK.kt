/*
 * Supplies the app's palette as computed properties that pick a light or dark ARGB value on every
 * read, keyed on the single Compose-observed flag light. Because light is backed by
 * mutableStateOf, any composable that reads a color during composition recomposes when the flag
 * flips, so colors should be read inside composition rather than cached in plain fields. Glut,
 * Bernstein, onAccent and the brand gradient return the same values in both themes.
 */
package app.cydavia.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * App-weit veränderbare Farbwerte: ein Dunkel- und ein Hellthema. Composables lesen sie aus dem
 * Compose-State; [light] schaltet das Theme um.
 *
 * Die Marken-Farben **Glut** und **Bernstein** sind theme-unabhängig und bleiben identisch.
 * Sie liegen hier als `Glut`/`Bernstein`, damit Hintergründe sie über den [brand]-Verlauf nutzen
 * können. [accent] ist theme-abhängig und dient als Textfarbe/Chip-Akzent; auf reinen
 * Akzent-Flächen nimmt man den [onAccent]-Text.
 */
object HK {

    /** Wahr: helles Erscheinungsbild. Standard: dunkel. */
    var light: Boolean by mutableStateOf(false)

    // Grundflächen
    val bg: Color get() = Color(if (light) 0xFFF3F3F6 else 0xFF16171B)
    val surface: Color get() = Color(if (light) 0xFFFFFFFF else 0xFF1F2026)
    val surface2: Color get() = Color(if (light) 0xFFE6E6EC else 0xFF2A2C33)
    /**
     * line and chip use partially transparent alpha bytes, so they tint whatever surface lies
     * beneath instead of painting an opaque fill.
     */
    val line: Color get() = Color(if (light) 0x1A14141E else 0x17FFFFFF)
    val muted: Color get() = Color(if (light) 0xFF6A6D78 else 0xFF9497A3)
    val text: Color get() = Color(if (light) 0xFF17181C else 0xFFEEEEF1)
    val chip: Color get() = Color(if (light) 0x1414141E else 0x24FFFFFF)
    val glow: Color get() = Color(if (light) 0xFFFBE6DA else 0xFF2E1E16)

    /** Hervorhebung — im dunklen Design Bernstein, im hellen ein tiefes Orange. */
    val highlight: Color get() = Color(if (light) 0xFFB36A00 else 0xFFFFB238)

    // Marken-/Akzentfarben
    /** Glut — die Marke. Theme-unabhängig. */
    val Glut: Color = Color(0xFFFF3D2E)
    /** Bernstein — Verlaufsendpunkt. Theme-unabhängig. */
    val Bernstein: Color = Color(0xFFFFB238)
    /** Akzent (Text/Chips) — je nach Theme. */
    val accent: Color get() = Color(if (light) 0xFFE8571C else 0xFFFF6A2B)
    /**
     * onAccent is the same in both themes and equals the dark theme's bg value.
     */
    val onAccent: Color get() = Color(0xFF16171B)

    // Zustände: Erfolg / Gefahr
    val good: Color get() = Color(if (light) 0xFF1E9E5A else 0xFF34C77B)
    val danger: Color get() = Color(if (light) 0xFFD93043 else 0xFFFF4D5E)

    // Marken-Verlauf (theme-neutral: Glut → Bernstein)
    val brand: Brush get() = Brush.linearGradient(listOf(Glut, Bernstein))
}
