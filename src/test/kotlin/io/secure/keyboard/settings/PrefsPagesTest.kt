/*
 * Checks that MainActivity's behaviour, theme colour, keyboard layout and toolbar pages write to
 * the SettingsStore held by the activity's model. Each page is opened through PrefsProbe clicks
 * and dialog presses, and each change is then read back from the store. The activity is started
 * before every test.
 */
package io.secure.keyboard.settings

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import io.secure.keyboard.MainActivity
import io.secure.keyboard.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The behaviour, theme colour, layout profile and toolbar pages of MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class PrefsPagesTest : PrefsProbe() {
    /**
     * Read through the model on every access, so it always reaches the current activity's store.
     */
    private val store get() = activity.model.settings

    @Before
    fun open() = start(MainActivity::class.java)

    @Test
    fun behaviourControlsWriteTheStore() {
        click("输入行为")
        click("数字/符号侧标")
        click("隐藏")
        // Choosing 隐藏 is stored as "hidden".
        assertEquals("hidden", store.symbolHints)
        assertFalse("zh_z" in store.fuzzyPairs)
        click("zh = z")
        assertTrue("zh_z" in store.fuzzyPairs)
        // The page redraws from the store, so a second tap turns the pair off again.
        click("zh = z")
        assertFalse("zh_z" in store.fuzzyPairs)
        click("zh = z")
        click("按键音与振动")
        click("振动")
        // A single tap on 振动 turns vibration off.
        assertFalse(store.vibration)
    }

    @Test
    fun colourDialogStoresAValidHexAndRefusesABadOne() {
        click("输入行为")
        click("浅色主题颜色")
        click("强调色")
        fields().first().setText("#12ab34")
        press(DialogInterface.BUTTON_POSITIVE)
        // The lowercase hex input is stored in uppercase.
        assertEquals("#12AB34", store.themeTokens(false).accent)
        assertShown("#12AB34")
        click("强调色")
        val hex = fields().first()
        hex.setText("#12AB3")
        press(DialogInterface.BUTTON_POSITIVE)
        // A five-digit value is refused: the dialog stays open, the field shows the error and the
        // stored accent is unchanged.
        assertTrue(dialog().isShowing)
        assertEquals("请输入不透明的六位十六进制颜色，例如 #336699；不支持透明度。", hex.error.toString())
        assertEquals("#12AB34", store.themeTokens(false).accent)
    }

    @Test
    fun profileSizesAreSavedClamped() {
        click("键盘布局")
        click("内屏竖屏")
        click("键盘高度")
        dialog().findViewById<EditText>(R.id.settings_numeric_input).setText("900")
        press(DialogInterface.BUTTON_POSITIVE)
        // 900 is saved as 700, so the value is clamped to an upper limit.
        assertEquals(700, store.profile(false, false).heightDp)
        click("预设尺寸")
        click("宽大")
        val profile = store.profile(false, false)
        // The 宽大 preset sets this profile's floating width, floating height and split gap
        // together.
        assertEquals(listOf(420, 300, 100), listOf(profile.floatingWidthDp, profile.floatingHeightDp, profile.splitGapDp))
        // The profile read with the second flag set to true keeps a floating height of 260.
        assertEquals(260, store.profile(false, true).floatingHeightDp)
    }

    @Test
    fun toolbarEditorAddsAndOrdersPins() {
        click("工具栏")
        // The add button tagged for ai appends the ai pin at the end of the list.
        activity.window.decorView.findViewWithTag<View>("toolbar_add_ai").performClick()
        assertEquals("ai", store.toolbarPins.last())
        activity.window.decorView.findViewWithTag<View>("toolbar_drag_ai").performClick()
        // The drag handle opens a dialog, and choosing its first item moves the pin to the front.
        shadowOf(dialog()).clickOnItem(0)
        assertEquals("ai", store.toolbarPins.first())
    }
}
