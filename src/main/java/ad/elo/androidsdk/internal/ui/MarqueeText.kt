/*
 * Shows one line of text that, when it overflows its box and animation is on, slides left by its
 * overhang three times and then rests at the start. Two pure helpers turn measured widths into a
 * travel distance and a pass duration. The composable measures the box and the text through
 * onSizeChanged and feeds those widths to the helpers. A LaunchedEffect then drives a shared
 * Animatable offset. Once the passes end, the text/width pair is recorded, so recomposing with the
 * same pair leaves the text still and ellipsized.
 */
package ad.elo.androidsdk.internal.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Only the overflow needs to travel: at the end of a pass the text's end sits
 * exactly at the container's edge. An overflow of one pixel or less comes out 0,
 * avoiding a pointless one-pixel judder.
 */
internal fun marqueeScrollDistancePx(containerWidthPx: Int, textWidthPx: Int): Int {
    // Both widths start at 0 before layout reports them, so nothing scrolls until both are
    // measured.
    if (containerWidthPx <= 0 || textWidthPx <= 0) return 0
    // Example: a 300 px text in a 200 px box overhangs by 100 px, which is the whole travel of one
    // pass.
    val overhang = textWidthPx - containerWidthPx
    return if (overhang > 1) overhang else 0
}

/**
 * Duration of one pass at a speed of 30 dp per second.
 */
internal fun marqueePassDurationMillis(distancePx: Int, density: Float): Int {
    if (distancePx <= 0) return 0
    val speedPxPerSecond = 30f * density
    // A zero or negative density would divide by zero or give a negative duration, so it yields 0
    // instead.
    if (speedPxPerSecond <= 0f) return 0
    // Example: 100 px at density 2 is 60 px per second, so a pass takes 100 / 60 * 1000, about
    // 1667 ms.
    return (distancePx / speedPxPerSecond * 1_000f).roundToInt()
}

/**
 * Single-line text that scrolls horizontally for a few passes, then settles.
 *
 * A short text stays still and keeps its own width.
 */
@Composable
internal fun MarqueeText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    animate: Boolean,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current.density
    var containerWidthPx by remember { mutableIntStateOf(0) }
    // Updated only while runAnimation is true, so after settling it keeps the last width measured
    // during scrolling.
    var textWidthPx by remember { mutableIntStateOf(0) }
    val scrollX = remember { Animatable(0f) }
    /**
     * The [text]/[containerWidthPx] pair that has already finished its passes. Keyed on the
     * pair rather than on [animate], so a run that has finished stays still even if
     * `animate` flips while [text]/[containerWidthPx] stay the same.
     */
    var settledRun by remember { mutableStateOf<Pair<String, Int>?>(null) }

    val currentRun = text to containerWidthPx
    /** Scrolls only while animating and until the current run has settled. */
    val runAnimation = animate && settledRun != currentRun
    val distancePx = if (runAnimation) {
        marqueeScrollDistancePx(containerWidthPx = containerWidthPx, textWidthPx = textWidthPx)
    } else {
        0
    }

    // Restarts whenever the run, distance or running flag changes, cancelling any pass in
    // progress. The first launch usually sees zero widths and returns at once, then relaunches
    // when measurements arrive.
    LaunchedEffect(currentRun, distancePx, runAnimation) {
        if (distancePx <= 0) {
            scrollX.snapTo(0f)
            return@LaunchedEffect
        }
        val passDuration = marqueePassDurationMillis(distancePx = distancePx, density = density)
        // Each pass costs 2400 ms of holds plus passDuration, so three passes of 1667 ms take
        // about 12.2 s.
        repeat(MarqueePassBudget.PASS_LIMIT) {
            /** Read for a beat before anything moves. */
            scrollX.snapTo(0f)
            delay(1200L)
            scrollX.animateTo(
                targetValue = -distancePx.toFloat(),
                animationSpec = tween(durationMillis = passDuration, easing = LinearEasing),
            )
            /** Hold the end before snapping back. */
            delay(1200L)
        }
        // Setting settledRun turns runAnimation false and distance to 0, so the effect relaunches
        // once more only to snap to 0.
        scrollX.snapTo(0f)
        /**
         * Settle under the run's own key, so an unchanged [text]/[containerWidthPx] never
         * replays. A text that actually changes produces a new key and gets a fresh set of passes.
         */
        settledRun = currentRun
    }

    Box(
        modifier = modifier
            /** The scroller draws past its own edge; the field's box must not. */
            .clipToBounds()
            .onSizeChanged { containerWidthPx = it.width },
        contentAlignment = Alignment.TopStart,
    ) {
        // Unbounded width lets the text measure its full length while scrolling, so the reported
        // width is real. When bounded, it is held to the box and ellipsized.
        Text(
            text = text,
            modifier = Modifier
                .wrapContentWidth(align = Alignment.Start, unbounded = runAnimation)
                .onSizeChanged { if (runAnimation) textWidthPx = it.width }
                .offset { IntOffset(x = scrollX.value.roundToInt(), y = 0) },
            color = color,
            fontSize = fontSize,
            lineHeight = lineHeight,
            /** Ellipsized whenever the text is bounded, i.e. while it is not scrolling. */
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}
