/*
 * Tests MarqueeText under Robolectric's native graphics with the Compose test clock, then the two
 * helpers that size a scroll. The rule chain registers ComponentActivity before the Compose rule
 * starts, the scrolling test reads each text's position in the root after every 100 ms step, and
 * the helper test pins the zero cases and one worked distance and duration.
 */
package ad.elo.androidsdk.internal.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MarqueeTextTest {
    private val compose = createComposeRule()

    // No manifest is merged here, so the rule's ComponentActivity is made known to the package manager.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(compose)

    @Test
    fun overflowingTextScrollsPassLimitTimesThenRests() {
        val long = "A title far too long for the box that holds it"
        // Time moves only through advanceTimeBy, so each of the 600 steps below is exactly 100 ms,
        // 60 s in all.
        compose.mainClock.autoAdvance = false
        compose.setContent {
            Column {
                MarqueeText(long, Color.Black, 16.sp, 20.sp, animate = true, modifier = Modifier.width(120.dp))
                // Controls: text that fits, and overflowing text with animate false, must both
                // stay at x = 0 throughout.
                MarqueeText("Short", Color.Black, 16.sp, 20.sp, animate = true, modifier = Modifier.width(120.dp))
                MarqueeText("Still: $long", Color.Black, 16.sp, 20.sp, animate = false, modifier = Modifier.width(120.dp))
            }
        }
        val box = with(compose.density) { 120.dp.roundToPx() }
        val node = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode() }
        val textWidth = node(long).size.width
        val xs = (0 until 600).map {
            compose.mainClock.advanceTimeBy(100)
            assertEquals(0f, node("Short").positionInRoot.x)
            assertEquals(0f, node("Still: $long").positionInRoot.x)
            node(long).positionInRoot.x
        }
        // Box minus text width is negative, the leftmost offset a pass reaches.
        val end = (box - textWidth).toFloat()
        // The text must overflow by more than one pixel, since a one-pixel overflow gives no
        // scroll distance, as the 200 against 201 case shows.
        assertTrue(textWidth > box + 1 && xs.all { it in end..0f })
        // A frame at the end whose previous frame was elsewhere marks one finished pass; their
        // count must equal PASS_LIMIT.
        assertEquals(MarqueePassBudget.PASS_LIMIT, xs.indices.count { it > 0 && xs[it] == end && xs[it - 1] != end })
        // The last 20 s are all at rest at the start.
        assertTrue(xs.takeLast(200).all { it == 0f })
        // At rest the text's node is as wide as the box, not its full text width.
        assertEquals(box, node(long).size.width)
    }

    @Test
    fun distanceAndDurationRules() {
        assertEquals(0, marqueeScrollDistancePx(containerWidthPx = 0, textWidthPx = 300))
        assertEquals(0, marqueeScrollDistancePx(containerWidthPx = 200, textWidthPx = 0))
        assertEquals(0, marqueeScrollDistancePx(containerWidthPx = 200, textWidthPx = 201))
        assertEquals(100, marqueeScrollDistancePx(containerWidthPx = 200, textWidthPx = 300))
        // 100 px at density 2 is 50 dp; 1667 ms is that distance at 30 dp per second, rounded.
        assertEquals(1667, marqueePassDurationMillis(distancePx = 100, density = 2f))
        assertEquals(0, marqueePassDurationMillis(distancePx = 0, density = 2f))
        assertEquals(0, marqueePassDurationMillis(distancePx = 100, density = 0f))
    }
}
