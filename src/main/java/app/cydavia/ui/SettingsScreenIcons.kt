/*
 * Wraps Material rounded icons in parameterless composables with fixed German content
 * descriptions, which screen readers announce; only the delete icon overrides the default tint.
 */
package app.cydavia.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun BackIcon() {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Zurück")
}

@Composable
internal fun EditIcon() {
    Icon(Icons.Rounded.Edit, contentDescription = "Bearbeiten")
}

@Composable
internal fun DeleteIcon() {
    // The tint comes from HK.danger rather than the surrounding content colour.
    Icon(Icons.Rounded.Delete, contentDescription = "Entfernen", tint = HK.danger)
}

@Composable
internal fun TopBarBackIcon() {
    // Draws the same auto-mirrored arrow as BackIcon, which flips in right-to-left layouts.
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Zurück")
}
