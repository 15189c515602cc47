/*
 * Drives OfflineKeyboardService through ImeHarness under Robolectric. It checks that the package
 * declares exactly one input-method service, and that pinyin, a Wubi code, custom dictionary words
 * and English letters reach the field from the candidate strip, the expanded grid or by automatic
 * commit. Settings written through SettingsStore before an ImeHarness is built decide how that
 * keyboard starts, so every test writes them first. Later tests cover field types that change the
 * starting layout, held and swiped keys, and the toolbar's pinned tools and settings link. Each
 * gesture is followed by checks on the field text, the candidate list and currentPanel.
 */
package io.secure.keyboard.keyboard

import android.content.Intent
import android.content.pm.PackageManager
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodInfo
import android.widget.TextView
import io.secure.keyboard.MainActivity
import io.secure.keyboard.OfflineKeyboardService
import io.secure.keyboard.data.DictionaryKind
import io.secure.keyboard.data.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Typing Chinese and English, keys and toolbar, from the keyboard's own start. */
@RunWith(RobolectricTestRunner::class)
class KeyboardTypingTest {
    @Test
    fun androidFindsTheKeyboardAndPinyinWordsCommitFromStripAndGrid() {
        val app = RuntimeEnvironment.getApplication()
        // Asks the package manager for services in this package that answer the input-method
        // action. single() fails if none or several are declared, and GET_META_DATA gives
        // InputMethodInfo the metadata it parses.
        val found = app.packageManager.queryIntentServices(
            Intent(InputMethod.SERVICE_INTERFACE).setPackage(app.packageName), PackageManager.GET_META_DATA,
        ).single()
        assertEquals(OfflineKeyboardService::class.java.name, InputMethodInfo(app, found).serviceName)
        val ime = ImeHarness()
        // A plain text field starts in Chinese mode.
        assertTrue(ime.service.chinese)
        ime.type("nihao")
        assertEquals("你好", ime.candidates().first())
        ime.touch(ime.candidate("你好"))
        assertEquals("你好", ime.text)
        // Choosing a candidate empties the strip, so the following "ni" starts a fresh
        // composition.
        assertEquals(emptyList<String>(), ime.candidates())
        ime.type("ni")
        ime.tap("expand")
        assertEquals("candidates", ime.service.currentPanel)
        // Tapping 你 in the expanded grid appends it after 你好 and closes the panel, which the empty
        // currentPanel confirms.
        ime.touch(ime.find(ime.service.body) { it is TextView && it.text.toString() == "你" }!!)
        assertEquals("你好你", ime.text)
        assertEquals("", ime.service.currentPanel)
    }

    @Test
    fun fourCodeAutoCommitTakesTheWubiWord() {
        // Written before the harness exists so the service reads it when it starts.
        SettingsStore(RuntimeEnvironment.getApplication()).fourCodeAutoCommit = true
        val ime = ImeHarness()
        // The expected word is the engine's own single exact match for the code, so the test does
        // not depend on which bundled entry that is; single() fails if the code has no exact word
        // or several.
        val word = ime.service.engine.exactWubi(WUBI_CODE).single().text
        // No candidate is touched: the fourth code letter commits the word by itself.
        ime.type(WUBI_CODE)
        assertEquals(word, ime.text)
    }

    @Test
    fun customWordsJoinCandidatesAndChineseSpacingApplies() {
        SettingsStore(RuntimeEnvironment.getApplication()).autoChineseSpacing = true
        val ime = ImeHarness()
        // The reading has spaces between syllables, yet the unspaced "ceshici" below still finds
        // the word.
        ime.service.content.addDictionary("测试词", "ce shi ci")
        ime.service.content.addDictionary("Kotlinesque", "kotlinesque", DictionaryKind.ENGLISH)
        ime.type("ceshici")
        assertTrue(ime.candidates().take(2).contains("测试词"))
        ime.touch(ime.candidate("测试词"))
        assertEquals("测试词", ime.text)
        ime.tap("globe")
        ime.type("kotlin")
        // The space between the Chinese word and "kotlin" comes from autoChineseSpacing, since no
        // space key is typed.
        assertEquals("测试词 kotlin", ime.text)
        assertTrue(ime.candidates().contains("Kotlinesque"))
    }

    @Test
    fun englishLettersCompleteAndShiftCapitalises() {
        val ime = ImeHarness()
        ime.tap("globe")
        // The switch to English is stored as lastChineseLanguage = false.
        assertFalse(SettingsStore(ime.activity).lastChineseLanguage)
        ime.tap("shift")
        ime.type("hel")
        // Shift capitalises only the next letter: "hel" becomes "Hel".
        assertEquals("Hel", ime.text)
        val completion = ime.candidates().first { it.lowercase().startsWith("hel") && it.length > 3 }
        ime.touch(ime.candidate(completion))
        // An English completion replaces the typed prefix and adds a trailing space.
        assertEquals("$completion ", ime.text)
    }

    @Test
    fun fieldsPickTheirStart() {
        // A password field starts in English and shows no candidates, even for a word just added
        // to the English dictionary.
        val password = ImeHarness(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        assertFalse(password.service.chinese)
        password.service.content.addDictionary("hello", "hello", DictionaryKind.ENGLISH)
        password.type("hel")
        assertEquals("hel", password.text)
        assertEquals(emptyList<String>(), password.candidates())
        val number = ImeHarness(InputType.TYPE_CLASS_NUMBER)
        number.type("42")
        assertEquals("42", number.text)
        // A number field's layout has no view tagged "q".
        assertTrue(number.find(number.service.root) { it.tag == "q" } == null)
    }

    @Test
    fun heldKeysRepeatAndLongPressGivesTheSymbol() {
        val ime = ImeHarness()
        ime.tap("globe")
        // A 500 ms hold on q and then on a gives each key's long-press symbol, which is "1@" here.
        ime.touch(ime.key("q"), holdMs = 500)
        ime.touch(ime.key("a"), holdMs = 500)
        assertEquals("1@", ime.text)
        ime.editText.setText("abcdefg")
        ime.editText.setSelection(7)
        // A 700 ms hold on backspace repeats: "abcdefg" with the cursor at 7 becomes "abc", so
        // four characters are deleted.
        ime.touch(ime.key("backspace"), holdMs = 700)
        assertEquals("abc", ime.text)
        // A 60 dp leftward swipe from backspace, made in 6 steps, deletes everything left of the
        // cursor.
        ime.touch(ime.key("backspace"), dx = -ime.service.dp(60).toFloat(), steps = 6)
        assertEquals("", ime.text)
    }

    @Test
    fun aHoldRightAfterATapDeletesAsAHoldAlone() {
        val ime = ImeHarness()
        ime.editText.setText("abcdefghijklmnop")
        ime.editText.setSelection(16)
        ime.tap("backspace")
        ime.touch(ime.key("backspace"), holdMs = 700)
        // The tap deletes one character (16 to 15) and the hold deletes four more (15 to 11), the
        // same four as a hold on its own, so a tap just before does not speed up the repeat.
        assertEquals("abcdefghijk", ime.text)
    }

    @Test
    fun toolbarListsToolsAndOpensSettings() {
        val ime = ImeHarness()
        (listOf("more", "hide") + SettingsStore.defaultPins).forEach { ime.key(it) }
        // Each default pin, plus the more and hide keys, can be looked up as a key before the more
        // panel is opened.
        ime.tap("more")
        assertEquals("more", ime.service.currentPanel)
        // Every available pin appears in the more panel; error(it) names the first tag that is
        // missing.
        SettingsStore.availablePins.forEach { ime.find(ime.service.body) { view -> view.tag == it } ?: error(it) }
        ime.touch(ime.find(ime.service.body) { it.tag == "settings" }!!)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // The service starts MainActivity from outside any activity, so the intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    fun everyPinnedToolScrollsIntoReachBetweenMoreAndHide() {
        // With every pin on a 320 dp screen the toolbar row is wider than the keyboard.
        SettingsStore(RuntimeEnvironment.getApplication()).toolbarPins = SettingsStore.availablePins
        val ime = ImeHarness()
        fun left(view: View) = IntArray(2).also(view::getLocationInWindow)[0]
        val hide = ime.key("hide")
        // hide stays fixed against the root's right edge.
        assertEquals(left(ime.service.root) + ime.service.root.width, left(hide) + hide.width)
        val settings = ime.key("settings")
        // Before scrolling, settings sits to the right of hide, out of reach.
        assertTrue(left(settings) > left(hide))
        // Swipes settings' grandparent, the scrolling row, 600 dp to the left in 12 steps and then
        // rests 300 ms, which must bring settings into the gap between more and hide.
        ime.touch(settings.parent.parent as View, dx = -ime.service.dp(600).toFloat(), steps = 12, restMs = 300)
        assertTrue(left(settings) >= left(ime.key("more")) + ime.key("more").width && left(settings) + settings.width <= left(hide))
        ime.tap("settings")
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
    }

    private companion object {
        const val WUBI_CODE = "wqiy"
    }
}
