/*
 * Draws one settings-style line: a fixed-width label beside a value that, when enabled, becomes a
 * tappable chip opening a dropdown of named options. Each option runs its own callback and then
 * closes the menu. The open flag is the only state, and it lives inside the composable.
 */
package app.cydavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.Pair

/** A labelled value that, when enabled, opens a dropdown of options; the current value is checked. */
@Composable
private fun ChoiceLine(label: String, value: String, options: List<Pair<String, () -> Unit>>, enabled: Boolean) {
    // Remembered so it survives recomposition; the chip click sets it, and dismissing or picking
    // an option clears it.
    var open by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed 100.dp width makes values on stacked lines start at the same x position.
        Text(label, color = HK.muted, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.width(100.dp))
        // The Box anchors the DropdownMenu to the value chip rather than to the whole row.
        Box {
            // When disabled, the clip, transparent background, disabled click and zero start
            // padding leave the value looking like plain text. Clip comes before background so the
            // fill takes the rounded shape.
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.focusRing(RoundedCornerShape(6.dp), 1.03f)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (enabled) HK.surface2.copy(alpha = 0.8f) else Color.Transparent)
                    .clickable(enabled = enabled) { open = true }
                    .padding(start = if (enabled) 10.dp else 0.dp, top = 4.dp, end = 4.dp, bottom = 4.dp)
            ) {
                // One line with an ellipsis keeps a long value from wrapping the row.
                Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (enabled) Icon(Icons.Rounded.ArrowDropDown, null)
            }
            // A tap outside the menu or a back press only closes it; no option callback runs.
            DropdownMenu(open, { open = false }, containerColor = HK.surface2) {
                // The check appears only where an option's name equals the shown value exactly, so
                // a value matching no name checks nothing.
                options.forEach { (name, selectLang) ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = { selectLang(); open = false },
                        trailingIcon = { if (name == value) Icon(Icons.Rounded.Check, null, tint = HK.accent) },
                    )
                }
            }
        }
    }
}
