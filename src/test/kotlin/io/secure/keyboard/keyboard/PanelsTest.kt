/*
 * Exercises the keyboard's clipboard, phrase, emoji and dictionary panels by finding shown views
 * under the service's root and touching them through ImeHarness, then reading the result back from
 * the field and from the service's content store. Clipboard and phrase entries are ContentEntryRow
 * views: the first child holds the entry text and the later children are actions matched by
 * contentDescription. The dictionary tests show that the keyboard types into the panel's own word
 * and reading editors, that saving validates the entry and stores it, and that a stored word then
 * comes up as a candidate.
 */
package io.secure.keyboard.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import io.secure.keyboard.data.DictionaryKind
import io.secure.keyboard.ui.ContentEntryRow
import io.secure.keyboard.ui.DictionaryEntryRow
import io.secure.keyboard.ui.EmojiGrid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The keyboard's clipboard, phrase, emoji and dictionary panels, from the keyboard's start. */
@RunWith(RobolectricTestRunner::class)
class PanelsTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh keyboard.
     */
    private val ime = ImeHarness()
    /**
     * Declared as a getter, so every read goes to the service's current store.
     */
    private val content get() = ime.service.content

    /** Opens a panel through the toolbar's "more" list, as a user does. */
    private fun open(tool: String) {
        ime.tap("more")
        ime.tap(tool)
        // Fails at once if the tool did not open its panel.
        assertEquals(tool, ime.service.currentPanel)
    }

    /**
     * Walks the tree depth-first from the service root and keeps only shown matches, so views of
     * hidden panels are skipped; results come back in layout order.
     */
    private fun views(match: (View) -> Boolean): List<View> {
        val found = ArrayList<View>()
        fun walk(view: View) {
            if (match(view) && view.isShown) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(ime.service.root)
        return found
    }

    private fun rows() = views { it is ContentEntryRow }.map { it as ContentEntryRow }
    private fun ContentEntryRow.text() = (getChildAt(0) as TextView).text.toString()
    /**
     * Searches only the children after the text, and single() fails unless exactly one has the
     * given contentDescription.
     */
    private fun ContentEntryRow.action(label: String) = (1 until childCount).map(::getChildAt).single { it.contentDescription == label }

    @Test
    fun copiedTextIsListedCommitsPinsOpensItsLinkAndDeletes() {
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("a", "会议在三点"))
        ime.idle(1000) // a later copy has a later timestamp
        clipboard.setPrimaryClip(ClipData.newPlainText("b", "文档 https://example.com/doc?id=7。"))
        open("clipboard")
        // The newest copy is listed first.
        assertEquals(listOf("文档 https://example.com/doc?id=7。", "会议在三点"), rows().map { it.text() })

        // Touching a row's text commits that entry to the field.
        ime.touch(rows()[1].getChildAt(0))
        assertEquals("会议在三点", ime.text)

        // Pinning the older entry moves it to the top, and clipboardForDisplay lists it first as
        // well.
        ime.touch(rows()[1].action("置顶剪贴板记录"))
        assertEquals(listOf("会议在三点", "文档 https://example.com/doc?id=7。"), rows().map { it.text() })
        assertTrue(content.clipboardForDisplay().first().pinned)

        // The entry with the link is now the second row; opening it sends ACTION_VIEW with the URI
        // ending before the trailing 。.
        ime.touch(rows()[1].action("打开链接"))
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/doc?id=7", opened.dataString)

        // Deleting removes the entry from the panel and from the store.
        ime.touch(rows()[1].action("删除剪贴板记录"))
        assertEquals(listOf("会议在三点"), rows().map { it.text() })
        assertEquals(listOf("会议在三点"), content.clipboard().map { it.text })
    }

    @Test
    fun aPhraseCommitsFromThePhrasesPanel() {
        content.addPhrase("晚上好，明天见")
        open("phrases")
        ime.touch(rows().single().getChildAt(0))
        assertEquals("晚上好，明天见", ime.text)
    }

    @Test
    fun anEmojiTapCommitsAndThenHeadsTheRecentList() {
        open("emoji")
        val grid = views { it is EmojiGrid }.single() as EmojiGrid
        val emoji = grid.adapter.getItem(3) as String
        // Touches the grid's fourth child, whose adapter item was read just above.
        ime.touch(grid.getChildAt(3))
        ime.idle(100) // the grid's click and the recent list's update
        assertEquals(emoji, ime.text)
        assertEquals(emoji, content.recentEmoji().first())
        // The 最近 tab rebuilds the grid with the emoji just used at position 0.
        ime.touch(ime.shown("最近")!!)
        assertEquals(emoji, (views { it is EmojiGrid }.single() as EmojiGrid).adapter.getItem(0))
    }

    /** The word and reading editors of the strip 添加 or a row's edit opens above the keys. */
    private fun editors() = views { it is EditText }.map { it as EditText }

    @Test
    fun aWordTypedIntoTheDictionaryStripIsStoredAndComesUpForItsReading() {
        open("dictionary")
        ime.touch(ime.shown("添加")!!)
        // Destructured in layout order: the word editor comes first and the reading editor second.
        val (word, reading) = editors()
        ime.type("nihao")
        // With the word editor active, the chosen candidate goes into the editor and not into the
        // field.
        ime.touch(ime.candidate("你好"))
        ime.touch(ime.shown("保存")!!)
        // Saving with an empty reading shows this toast and stores nothing.
        assertEquals("词语和拼音／编码不能为空，且不能包含制表符或换行", ShadowToast.getTextOfLatestToast())
        assertEquals(0, content.dictionary().size)

        ime.touch(reading)
        ime.type("zzkj")
        ime.tap("enter") // commits the typed code as it is
        assertEquals("你好" to "zzkj", word.text.toString() to reading.text.toString())
        ime.touch(ime.shown("保存")!!)
        assertEquals(listOf("你好" to "zzkj"), content.dictionary().map { it.word to it.reading })
        assertEquals("你好", (views { it is DictionaryEntryRow }.single() as DictionaryEntryRow).wordView.text.toString())

        ime.tap("more")
        // The two taps on more take the keyboard away from the dictionary panel; typing the saved
        // code then lists the word.
        ime.tap("more")
        ime.type("zzkj")
        assertTrue(ime.candidates().contains("你好"))
    }

    @Test
    fun savingFromTheWordStripBringsBackTheToolbarWithoutItsCandidates() {
        // The field holds "say " with the cursor at the end, so the last assertion can show that
        // editor typing never reached the field.
        ime.editText.setText("say ")
        ime.editText.setSelection(4)
        ime.tap("globe")
        open("english_dictionary")
        ime.touch(ime.shown("添加")!!)
        val (word, reading) = editors()
        ime.touch(reading)
        ime.type("kr")
        ime.touch(word)
        ime.type("work")
        // Typing in the word editor still fills the strip with English candidates.
        assertTrue(ime.candidates().isNotEmpty())
        ime.touch(ime.shown("保存")!!)
        assertEquals(listOf("work" to "kr"), content.dictionary(DictionaryKind.ENGLISH).map { it.word to it.reading })
        assertEquals("english_dictionary", ime.service.currentPanel)
        // After saving, the dictionary panel stays open and the strip's candidates are gone.
        assertEquals(emptyList<String>(), ime.candidates())
        // Succeeds only if the toolbar's more key is back in place of the candidates.
        ime.key("more")
        assertEquals("say ", ime.text)
    }

    @Test
    fun dictionaryPanelRowsEditAndDeleteTheirWord() {
        content.addDictionary("hello world", "hw", DictionaryKind.ENGLISH)
        open("english_dictionary")
        // editAction opens the editors already filled with the row's word and reading.
        ime.touch((views { it is DictionaryEntryRow }.single() as DictionaryEntryRow).editAction)
        val (word, reading) = editors()
        assertEquals("hello world" to "hw", word.text.toString() to reading.text.toString())
        ime.touch(reading)
        ime.tap("backspace")
        // backspace removes the "w" of "hw", then "iw" is typed and enter commits it unconverted,
        // giving "hiw".
        ime.type("iw")
        ime.tap("enter")
        ime.touch(ime.shown("保存")!!)
        assertEquals(listOf("hello world" to "hiw"), content.dictionary(DictionaryKind.ENGLISH).map { it.word to it.reading })
        // deleteAction removes the entry from the store and the panel at once, without asking for
        // confirmation.
        ime.touch((views { it is DictionaryEntryRow }.single() as DictionaryEntryRow).deleteAction)
        assertEquals(0, content.dictionary(DictionaryKind.ENGLISH).size)
        assertEquals(0, views { it is DictionaryEntryRow }.size)
    }
}
