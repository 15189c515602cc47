package io.secure.keyboard

import android.inputmethodservice.InputMethodService
import android.view.View
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.secure.keyboard.ai.AiWriting
import io.secure.keyboard.ai.LatestPreview
import io.secure.keyboard.data.ContentStore
import io.secure.keyboard.data.DictionaryKind
import io.secure.keyboard.ui.KeyContainer
import io.secure.keyboard.voice.VoiceCommitGuard
import kotlin.jvm.internal.Ref

/** The input method Android starts for typing. */
class OfflineKeyboardService : InputMethodService() {
    // ---- typing, keys, toolbar, layout (issues K1-K5, K15) ----
    lateinit var content: ContentStore
    lateinit var root: FrameLayout
    lateinit var body: LinearLayout
    var active = false
    var chinese = true
    var fg = 0
    var keyBg = 0
    var toolbarColor = 0
    var accent = 0
    var dark = false

    /** Name of the panel shown in body instead of the keys, or "" while the keys show. */
    var currentPanel = ""

    /** Where typed keys go: the assistant editor's connection while one is active, else the field's. */
    fun inputConnection(): InputConnection? = assistantConnection ?: currentInputConnection

    /** Replaces the keys inside body with a panel. */
    fun showPanel(name: String, view: View) {
        TODO("Keyboard: typing Chinese and English, keys, toolbar (K1-K5)")
    }

    /** Brings the keys back into body. */
    fun showKeys() {
        TODO("Keyboard: typing Chinese and English, keys, toolbar (K1-K5)")
    }

    fun refreshCandidates() {
        TODO("Keyboard: typing Chinese and English, keys, toolbar (K1-K5)")
    }

    fun commit(text: String) {
        TODO("Keyboard: typing Chinese and English, keys, toolbar (K1-K5)")
    }

    fun toast(message: String) {
        TODO("Keyboard: typing Chinese and English, keys, toolbar (K1-K5)")
    }

    fun pressFeedback() {
        TODO("Keyboard: typing Chinese and English, keys, toolbar (K1-K5)")
    }

    fun dp(value: Int): Int = TODO("Keyboard: typing Chinese and English, keys, toolbar (K1-K5)")

    fun label(text: String, size: Float): TextView = TODO("Keyboard: typing Chinese and English, keys, toolbar (K1-K5)")

    internal fun applyDictionaryWords(
        mode: Int, enabled: Boolean, connection: InputConnection, target: EditText, sessionId: Long,
        kind: DictionaryKind, words: List<String>, text: String,
    ) {
        TODO("Keyboard: typing Chinese and English, keys, toolbar (K1-K5)")
    }

    fun repeatKeyStep(
        flag: Ref.BooleanRef, container: KeyContainer, repeating: Boolean, stopped: Ref.BooleanRef, busy: Ref.BooleanRef,
        count: Ref.IntRef, time: Ref.LongRef, done: Ref.BooleanRef, text: String, fired: Boolean, repeat: Runnable,
        key: String, first: Ref.ObjectRef<*>, last: Ref.ObjectRef<*>, index: Ref.IntRef,
    ) {
        TODO("Keyboard: typing Chinese and English, keys, toolbar (K1-K5)")
    }

    fun applyLiveLayout() {
        TODO("Keyboard layout: floating, split, resize, live sliders, theme switch (K15)")
    }

    // ---- content panels (K6-K9) ----
    var emojiCategoryScroll: Pair<Int, Int>? = null

    /** Content changes run here, one after another, off the main thread. */
    internal val contentWorker by lazy { java.util.concurrent.Executors.newSingleThreadExecutor() }
    internal val mainHandler by lazy { android.os.Handler(mainLooper) }
    internal var clipboardListener: android.content.ClipboardManager.OnPrimaryClipChangedListener? = null

    fun renderContentCurrent(expectedPanel: String, column: LinearLayout, isClipboard: Boolean): Boolean =
        currentPanel == expectedPanel && column.parent === body

    fun renderContentChangeContent(
        changing: Ref.BooleanRef, column: LinearLayout, expectedPanel: String, isClipboard: Boolean, change: () -> Unit,
    ) {
        if (changing.element || !renderContentCurrent(expectedPanel, column, isClipboard)) return
        changing.element = true
        contentWorker.execute {
            val error = runCatching(change).exceptionOrNull()
            mainHandler.post {
                changing.element = false
                error?.let { toast(it.message ?: "保存失败") }
                if (renderContentCurrent(expectedPanel, column, isClipboard)) fillContentPanel(expectedPanel, column)
            }
        }
    }

    // ---- AI writing, translation, quick edit (K10, K11, K14) ----
    var syncingAssistantEditor = false

    /** The quick-edit connection of the active assistant editor, or null. */
    var assistantConnection: InputConnection? = null

    fun activeAssistantEditor(): EditText? =
        TODO("Keyboard: AI writing, translation and quick edit, with an API stand-in (K10, K11, K14)")

    fun runAiWriting(
        start: Int, connection: InputConnection, call: AiWriting.Call, preview: LatestPreview, done: Ref.BooleanRef,
        cancelled: Ref.BooleanRef, original: String, end: Int, text: String, segmentId: Long, label: String,
        otherSegmentId: Long, otherLabel: String, editor: Int,
    ) {
        TODO("Keyboard: AI writing, translation and quick edit, with an API stand-in (K10, K11, K14)")
    }

    // ---- voice (K12, K13) ----
    val spaceHoldTouch = SpaceHoldTouch(this)
    var aiCommandEpoch = 0

    fun startAssistantVoiceValid(
        epoch: Int, editor: Int, connection: InputConnection, target: EditText, start: Int, end: Int, original: String,
    ): Boolean = TODO("Keyboard: voice input, offline and AI, and voice into the AI command (K12, K13)")

    fun startAssistantVoiceFinish(
        target: EditText, end: Int, start: Int, epoch: Int, editor: Int, connection: InputConnection,
        original: String, text: String,
    ) {
        TODO("Keyboard: voice input, offline and AI, and voice into the AI command (K12, K13)")
    }

    fun cancelAiCommandVoice() {
        TODO("Keyboard: voice input, offline and AI, and voice into the AI command (K12, K13)")
    }

    internal fun guardedVoiceCommit(segmentId: Long, index: Int, connection: InputConnection, guard: VoiceCommitGuard) {
        TODO("Keyboard: voice input, offline and AI, and voice into the AI command (K12, K13)")
    }

    internal fun guardedVoiceCommitText(
        segmentId: Long, index: Int, connection: InputConnection, guard: VoiceCommitGuard, otherSegmentId: Long,
        text: String,
    ) {
        TODO("Keyboard: voice input, offline and AI, and voice into the AI command (K12, K13)")
    }
}
