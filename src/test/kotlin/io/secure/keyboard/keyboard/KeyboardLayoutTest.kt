/*
 * Exercises the layout tools on a live ImeHarness. Each result is checked two ways: by the panel's
 * measured size and margins, and by the values SettingsStore saves in the profile. Tools are
 * opened through the more key, and sliders and handles are dragged with touch. startInput then
 * rebuilds the view, to show that the saved values are applied again. The last test fixes the
 * screen size with a qualifier so that the heights it compares stay the same on any default
 * device.
 */
package io.secure.keyboard.keyboard

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import io.secure.keyboard.data.SettingsStore
import io.secure.keyboard.ui.FloatingResize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Layout panel sliders, floating, split and theme. The default screen is an outer portrait one. */
@RunWith(RobolectricTestRunner::class)
class KeyboardLayoutTest {
    private fun ImeHarness.openTool(id: String) {
        tap("more")
        // Found under service.body by tag with no isShown check, unlike key().
        touch(find(service.body) { it.tag == id }!!)
    }

    private fun ImeHarness.profile() = SettingsStore(activity).profile(true, false)

    /**
     * The root's first child, whose height and layout params the tests compare with the profile.
     */
    private fun ImeHarness.panel() = service.root.getChildAt(0)

    @Test
    fun heightSliderResizesAtOnceAndIsSaved() {
        val ime = ImeHarness()
        // The default panel height is 285 dp.
        assertEquals(ime.service.dp(285), ime.panel().height)
        ime.openTool("layout")
        val slider = ime.key("height") as SeekBar
        // Drags a quarter of the slider's width to the right in four moves, which must raise the
        // saved height above 285.
        ime.touch(slider, dx = slider.width / 4f, steps = 4)
        val height = ime.profile().heightDp
        assertTrue(height > 285)
        // The slider's title is the view just before it in the same parent, and it shows the saved
        // value.
        val title = (slider.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(slider) - 1) as TextView }
        assertEquals("键盘高度  $height", title.text.toString())
        assertEquals(ime.service.dp(height), ime.panel().height)
    }

    @Test
    fun floatingKeyboardResizesAndMovesWithinTheScreenAndStaysAfterRestart() {
        val ime = ImeHarness()
        ime.tap("floating")
        assertTrue(ime.profile().floating)
        val metrics = ime.service.resources.displayMetrics
        val screenWidth = (metrics.widthPixels / metrics.density).toInt()
        val screenHeight = (metrics.heightPixels / metrics.density).toInt()
        // Drags the resize handle 60 dp left and 40 dp up in three moves.
        ime.touch(ime.key("resize"), dx = -ime.service.dp(60).toFloat(), dy = -ime.service.dp(40).toFloat(), steps = 3)
        // The expected box is computed by FloatingResize from starting bounds of 340×260 at 0,0,
        // the drag in dp, the screen width, the smaller of 700 and the screen height, and
        // maxBottom for a height of 260.
        val expected = FloatingResize.resize(
            FloatingResize.Bounds(340, 260, 0, 0), -60, -40, screenWidth, minOf(700, screenHeight),
            FloatingResize.maxBottom(screenHeight, 260),
        )
        // The view is rebuilt from settings, so the checks below show that the resize was saved.
        ime.startInput()
        val params = ime.panel().layoutParams as FrameLayout.LayoutParams
        assertEquals(ime.service.dp(expected.width), params.width)
        assertEquals(ime.service.dp(expected.height), ime.panel().height)
        assertEquals(ime.service.dp(expected.bottom), params.bottomMargin)
        // The resize must change the height, otherwise the equal sizes above would prove nothing.
        assertNotEquals(260, expected.height)
        ime.touch(ime.key("drag_handle"), dx = ime.service.dp(20).toFloat(), dy = -ime.service.dp(30).toFloat(), steps = 2)
        // A 20 dp right, 30 dp up drag sets x to 20 and raises the saved bottom offset by 30 from
        // the resized value.
        assertEquals(20, ime.profile().floatingXDp)
        assertEquals(expected.bottom + 30, ime.profile().floatingYDp)
        ime.tap("floating_exit")
        assertEquals(false, ime.profile().floating)
    }

    @Test
    fun splitKeyboardOpensAGapBetweenTheHalves() {
        val ime = ImeHarness()
        ime.openTool("split")
        // The right edge of t and the left edge of y face each other across the split, and their
        // distance in px must match the saved gap in dp.
        val left = IntArray(2).also(ime.key("t")::getLocationInWindow)[0] + ime.key("t").width
        val right = IntArray(2).also(ime.key("y")::getLocationInWindow)[0]
        assertEquals(ime.service.dp(ime.profile().splitGapDp), right - left)
    }

    @Test
    fun themeToolSwitchesDarkAndRedraws() {
        val ime = ImeHarness()
        val store = SettingsStore(ime.activity)
        // With the same argument, isDark reads false before the tool is opened and true after it.
        assertEquals(false, store.isDark(false))
        ime.openTool("theme")
        assertEquals(true, store.isDark(false))
        // Unwraps the key background (inset, then its current state, then the gradient) to read
        // the fill colour, which must be the dark default token.
        val background = ((ime.key("s").background as InsetDrawable).drawable!!.current as GradientDrawable).color!!.defaultColor
        assertEquals(Color.parseColor(SettingsStore.defaultThemeTokens(true).normalKeyBackground), background)
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    fun aStripAboveTheKeysLeavesThemTheProfileHeightDockedAndFloating() {
        val ime = ImeHarness()
        val docked = ime.key("q").height
        ime.openTool("ai")
        // Opening the AI strip keeps the docked key height, so the panel grows past the profile
        // height.
        assertEquals(docked, ime.key("q").height)
        assertTrue(ime.panel().height > ime.service.dp(ime.profile().heightDp))
        ime.tap("floating")
        val floating = ime.key("q").height
        ime.openTool("ai")
        assertEquals(floating, ime.key("q").height)
        // When floating, the panel stays at the saved floating height and the keys keep the height
        // they had just before the strip opened.
        assertEquals(ime.service.dp(ime.profile().floatingHeightDp), ime.panel().height)
    }
}
