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

    fun renderContentCurrent(expectedPanel: String, column: LinearLayout, isClipboard: Boolean): Boolean =
        TODO("Keyboard panels: clipboard, phrases, emoji and dictionaries (K6-K9)")

    fun renderContentChangeContent(
        changing: Ref.BooleanRef, column: LinearLayout, expectedPanel: String, isClipboard: Boolean, change: () -> Unit,
    ) {
        TODO("Keyboard panels: clipboard, phrases, emoji and dictionaries (K6-K9)")
    }

    // ---- AI writing, translation, quick edit (K10, K11, K14) ----
    var syncingAssistantEditor = false

    /** The quick-edit connection of the active assistant editor; null once its panel has left body. */
    var assistantConnection: InputConnection? = null
        get() = field?.takeIf { currentPanel == "ai" || currentPanel == "translate" }

    /** The assistant editor of the last AI or translation panel. */
    internal var assistantEditor: EditText? = null

    /** Bumped whenever an assistant panel opens, so work started from an older one is dropped. */
    internal var assistantGeneration = 0

    /** Ends what the open assistant panel has running (AI request, translation session). */
    internal var assistantClose: (() -> Unit)? = null

    /** Number of the latest AI run; the preview view and the pending apply of that run. */
    internal var aiRequest = 0L
    internal var aiPreview: TextView? = null
    internal var aiApply: (() -> Unit)? = null
    internal val aiTarget = io.secure.keyboard.ai.AiSelectionTarget()

    fun activeAssistantEditor(): EditText? = assistantEditor?.takeIf { assistantConnection != null }

    /**
     * Worker body of AI run segmentId (label: its instruction type, otherSegmentId: ContentStore.customAiEpoch() when it
     * started, otherLabel: the conversation context): streams into preview, then on the main thread offers the result
     * for applying over start..end of the field, which held original.
     */
    fun runAiWriting(
        start: Int, connection: InputConnection, call: AiWriting.Call, preview: LatestPreview, done: Ref.BooleanRef,
        cancelled: Ref.BooleanRef, original: String, end: Int, text: String, segmentId: Long, label: String,
        otherSegmentId: Long, otherLabel: String, editor: Int,
    ) {
        val result = runCatching { call.execute(io.secure.keyboard.data.ApiConfigurationStore(this).load(), text, otherLabel, requestAiResult(preview)) }
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            preview.close()
            if (!cancelled.element && segmentId == aiRequest && editor == assistantGeneration) {
                done.element = true
                finishAiWriting(result, label, otherSegmentId) { applyAiResult(connection, start, end, original, segmentId, it) }
            }
        }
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
