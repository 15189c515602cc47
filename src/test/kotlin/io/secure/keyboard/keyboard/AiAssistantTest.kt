/*
 * Drives the keyboard's AI tools through ImeHarness. ApiStandIn starts before each test and closes
 * after it. A test opens a tool through the more key and presses shown labels. It waits for
 * results by polling the main looper, because results are posted back to it. The tests check the
 * streamed preview, apply over just the selection, custom presets that apply automatically and
 * continue their stored conversation, the missing-key message with no request sent, translation
 * typed into the assistant's own editor, and the quick-edit cursor and clipboard buttons.
 */
package io.secure.keyboard.keyboard

import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import io.secure.keyboard.data.AiConversationStore
import io.secure.keyboard.data.ContentStore
import io.secure.keyboard.data.SettingsStore
import io.secure.keyboard.stubs.ApiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** AI writing, translation and quick edit from the keyboard's start, against ApiStandIn. */
@RunWith(RobolectricTestRunner::class)
class AiAssistantTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var api: ApiStandIn

    @Before fun start() { api = ApiStandIn().start() }

    @After fun stop() = api.close()

    /**
     * Fails with the label in the message when no shown text view reads that text.
     */
    private fun ImeHarness.view(text: String): View = shown(text) ?: error("no view $text")

    /**
     * Tools sit behind the more key, so opening one takes two taps.
     */
    private fun ImeHarness.tool(id: String) { tap("more"); tap(id) }

    /** Runs the main looper until [done] holds, the way the keyboard's requests come back on it. */
    private fun await(done: () -> Boolean) {
        // The deadline is 15 seconds; the 2 ms sleep between idles gives other threads time to
        // post their results.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
    }

    private fun ImeHarness.openAi(): TextView {
        tool("ai")
        // The preview is found by its hint text and returned so that tests can watch it change.
        return view("选择预设后点击运行；有选中文字时只处理选中部分") as TextView
    }

    @Test
    fun presetStreamsPreviewAndApplyReplacesExactlyTheSelection() {
        api.configure(app)
        val h = ImeHarness()
        h.editText.setText("one: a middle part of several words :three")
        // Selects the 30 characters between "one: " (5 characters) and " :three", so the selection
        // is 5 until 35 of the 42 characters.
        h.editText.setSelection(5, 35)
        val preview = h.openAi()
        val shown = mutableListOf<String>()
        preview.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Keeps every text the preview shows, so partial chunks can still be checked after the
            // final text has arrived.
            override fun afterTextChanged(s: Editable) { shown += s.toString() }
        })
        h.touch(h.view("运行"))
        // The finished preview is the selected words wrapped in 「」.
        await { preview.text.toString() == "「a middle part of several words」" }
        // Partial text streamed in before the result (several chunks, so at least one is seen between them).
        assertTrue(shown.toString(), shown.any { it.startsWith("「a") && it.endsWith("…") })
        // Before 应用 is pressed the field is untouched; the result exists only in the preview.
        assertEquals("one: a middle part of several words :three", h.text)
        h.touch(h.view("应用"))
        assertEquals("one: 「a middle part of several words」 :three", h.text)
        // The saved conversation records polish as its type.
        assertEquals("polish", AiConversationStore(app).load()?.type)
    }

    @Test
    fun customPresetAutoAppliesOverWholeTextAndKeepsItsConversation() {
        api.configure(app)
        val content = ContentStore(app)
        content.saveAiPreset(null, "大写", "make it upper case", "low")
        val preset = content.aiPresets().single()
        // aiAutoApply lets the result replace the field with no 应用 press, and lastCustomAiPresetId
        // points at the new preset.
        SettingsStore(app).apply { aiAutoApply = true; lastCustomAiPresetId = preset.id }
        val h = ImeHarness()
        h.editText.setText("abc")
        h.openAi()
        h.touch(h.view("运行"))
        // With no selection the whole field is processed, so abc becomes ABC.
        await { h.text == "ABC" }
        val first = AiConversationStore(app).load()!!
        assertEquals("custom:${preset.id}", first.type)
        h.touch(h.view("运行"))
        // The second run must send a second request and store a conversation with a new id.
        await { api.requests.size == 2 && AiConversationStore(app).load()?.id != first.id }
        // The second request carries the first conversation's id, so the run continues that
        // conversation.
        assertEquals(listOf("POST /responses", "POST /responses after ${first.id}"), api.requests)
        assertEquals("ABC", h.text)
    }

    @Test
    fun missingKeySendsNothingAndAChangedFieldIsNotOverwritten() {
        // An empty key must stop the run before any request reaches ApiStandIn.
        api.configure(app, key = "")
        val h = ImeHarness()
        h.editText.setText("draft")
        val preview = h.openAi()
        h.touch(h.view("运行"))
        await { preview.text.startsWith("请先") }
        assertEquals("请先在接口 API 配置中保存 Grok API 密钥", preview.text.toString())
        assertTrue(api.requests.isEmpty())

        api.configure(app)
        h.touch(h.view("运行"))
        await { preview.text.toString() == "「draft」" }
        // The field changes after the result has arrived, so 应用 refuses with a toast and draft 2
        // stays in place.
        h.editText.setText("draft 2")
        h.touch(h.view("应用"))
        assertEquals("原文已改变，请重新运行", ShadowToast.getTextOfLatestToast())
        assertEquals("draft 2", h.text)
    }

    @Test
    fun typedTextIsTranslatedAndATapCommitsTheTranslation() {
        api.configure(app)
        SettingsStore(app).translationTarget = "ja"
        val h = ImeHarness()
        h.tool("translate")
        // Switches away from Chinese input when it is active, so the typed letters arrive as plain
        // hello.
        if (h.service.chinese) h.tap("globe")
        h.type("hello")
        // Typed keys go into the assistant's editor, and the app's field stays empty.
        assertEquals("hello", h.service.activeAssistantEditor()!!.text.toString())
        assertEquals("", h.text)
        h.touch(h.view("翻译"))
        // The answer is searched anywhere under the root, since it appears as its own text view
        // rather than in the field.
        await { h.find(h.service.root) { it is TextView && it.text.toString() == "[ja] olleh" } != null }
        h.touch(h.view("[ja] olleh"))
        assertEquals("[ja] olleh", h.text)
        // Pressing translate again closes the tool, and with it the assistant editor.
        h.tool("translate")
        assertEquals(null, h.service.activeAssistantEditor())
    }

    @Test
    fun quickEditMovesTheCursorAndSelectAllCutPasteRoundTrips() {
        val h = ImeHarness()
        h.editText.setText("hello world")
        h.editText.setSelection(5)
        h.tool("quickedit")
        // The cursor at 5 moves left to 4. 选择 anchors a selection there, and the next ← extends it
        // to 3, so start stays 4 and end is 3.
        h.touch(h.view("←"))
        h.touch(h.view("选择"))
        h.touch(h.view("←"))
        assertEquals(4 to 3, h.editText.selectionStart to h.editText.selectionEnd)
        h.touch(h.view("全选"))
        // 剪切 empties the field and 粘贴 restores the whole text, so the cut went through the
        // clipboard.
        h.touch(h.view("剪切"))
        assertEquals("", h.text)
        h.touch(h.view("粘贴"))
        assertEquals("hello world", h.text)
    }
}
