/*
 * Scales Compose layouts for TV screens. TvScaled replaces LocalDensity so that the longer screen
 * side spans TV_WIDTH_DP, multiplied by a user factor, and installs the column scroll spec. Rows
 * swap in their own spec through TvRow or HkLazyRow. rememberScreenDp reports screen size under
 * whichever density is currently provided. Both BringIntoViewSpec objects share one 260 ms eased
 * scroll animation.
 */
package app.cydavia.ui

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

const val TV_WIDTH_DP = 1120f

/**
 * A factor of 0f adds no extra scaling, because TvScaled treats any non-positive factor as 1.
 */
val TV_SIZES = listOf(
    0f to "Automatisch",
    0.85f to "Kleiner",
    1.15f to "Grösser",
    1.3f to "Sehr gross",
)

// On TV, rescales the density so the longer screen side spans TV_WIDTH_DP, times the chosen factor.
@Composable
fun TvScaled(enabled: Boolean, factor: Float, content: @Composable () -> Unit) {
    if (!enabled) {
        content()
        return
    }
    val config = LocalConfiguration.current
    val context = LocalContext.current
    val ambient = LocalDensity.current
    val perDp = remember(config, factor, ambient) {
        val metrics = context.resources.displayMetrics
        val longSide = maxOf(metrics.widthPixels, metrics.heightPixels).toFloat()
        // For example, a 1920 px long side gives 1920 / 1120 ≈ 1.714 px per dp, and factor 1.15
        // raises that to about 1.971. If the metrics report a zero size, the ambient density is
        // kept.
        if (longSide <= 0f) ambient.density else longSide / TV_WIDTH_DP * (if (factor > 0f) factor else 1f)
    }
    CompositionLocalProvider(
        LocalDensity provides Density(perDp, ambient.fontScale),
        LocalBringIntoViewSpec provides TvColumnSpec,
        content = content,
    )
}

// Screen size in dp, measured against the currently provided density.
@Composable
fun rememberScreenDp(): DpSize {
    val config = LocalConfiguration.current
    val context = LocalContext.current
    val perDp = LocalDensity.current.density
    return remember(config, perDp) {
        // screenWidthDp is measured in system dp, so multiplying by system density over provided
        // density converts it to the provided dp. For example, with system density 2 and provided
        // density 1.714, each value grows by about 1.167.
        val unit = context.resources.displayMetrics.density / perDp
        DpSize(config.screenWidthDp.dp * unit, config.screenHeightDp.dp * unit)
    }
}

@Composable
fun HkLazyRow(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    content: LazyListScope.() -> Unit,
) {
    TvRow(tv = rememberIsTv()) {
        LazyRow(
            modifier = modifier,
            contentPadding = contentPadding,
            horizontalArrangement = horizontalArrangement,
            content = content,
        )
    }
}

@Composable
fun TvRow(tv: Boolean, content: @Composable () -> Unit) {
    if (!tv) {
        content()
        return
    }
    // For descendants of this row, the row spec overrides the column spec installed by TvScaled.
    CompositionLocalProvider(LocalBringIntoViewSpec provides TvRowSpec, content = content)
}

private val tvScroll = tween<Float>(durationMillis = 260, easing = FastOutSlowInEasing)

// Keeps the focused item between 10% and 85% of the viewport, otherwise scrolls it to 30% from the top.
val TvColumnSpec = object : BringIntoViewSpec {
    override val scrollAnimationSpec: AnimationSpec<Float> = tvScroll
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = when {
        // Example: in a 1000 px container, an item at offset 50 is above the 100 px band, so it
        // scrolls by 50 - 300 = -250 and lands at 300.
        offset >= containerSize * 0.1f && offset + size <= containerSize * 0.85f -> 0f
        // An item at least as tall as the viewport aligns its top edge with the start.
        size >= containerSize -> offset
        else -> offset - containerSize * 0.3f
    }
}

val TvRowSpec = object : BringIntoViewSpec {
    override val scrollAnimationSpec: AnimationSpec<Float> = tvScroll
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val padding = containerSize * 0.04f
        // The trailing limit reserves min(60% of the item, 15% of the container). For a 1000 px
        // container and a 200 px item, maxEdge is 880.
        val maxEdge = containerSize - minOf(size * 0.6f, containerSize * 0.15f)
        return when {
            size >= maxEdge - padding || offset < padding -> offset - padding
            // Continuing that example, an item at offset 750 ends at 950, so it scrolls by 70 to
            // end at 880.
            offset + size > maxEdge -> offset + size - maxEdge
            else -> 0f
        }
    }
}
