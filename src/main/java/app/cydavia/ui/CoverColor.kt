/*
 * Picks a vivid color from a cover bitmap by delegating to vividColor.
 */
package app.cydavia.ui

import android.graphics.Bitmap

import androidx.compose.ui.graphics.Color

internal suspend fun coverColor(bitmap: Bitmap): Color = vividColor(bitmap)
