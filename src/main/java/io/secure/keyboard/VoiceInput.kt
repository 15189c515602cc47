/*
 * Starts and stops voice input for the keyboard service, picking the online AI session or the
 * offline recognizer from settings.voiceMode and wrapping either one in a VoiceRun kept in voice.
 * The listener writes into the active assistant editor when there is one, and otherwise into the
 * current field. For the field, each start bumps voiceRun and installs a new VoiceCommitGuard in
 * voiceGuard; callbacks from a listener whose guard is no longer voiceGuard are ignored. A session
 * ends through onState(IDLE), which releases it and clears voice, or through stopVoiceInput, which
 * cancels it.
 */
package io.secure.keyboard

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.secure.keyboard.data.ApiConfigurationStore
import io.secure.keyboard.ui.VoiceWaveform
import io.secure.keyboard.voice.AiVoiceSession
import io.secure.keyboard.voice.ModelRepository
import io.secure.keyboard.voice.OfflineVoiceSession
import io.secure.keyboard.voice.OfflineVoiceSession.State
import io.secure.keyboard.voice.VoiceCommitGuard
import kotlin.jvm.internal.Ref

/** The controls AiVoiceSession and OfflineVoiceSession share. */
internal class VoiceRun(val begin: () -> Unit, val stop: () -> Unit, val cancel: () -> Unit, val release: () -> Unit)

/**
 * Starts voice input from the voice tool (held = false) or a held space bar (held = true): into the AI
 * command while an assistant editor is active, else into the field. A second tap on the tool ends listening.
 */
internal fun OfflineKeyboardService.startVoiceInput(held: Boolean) {
    /**
     * While a session runs, a tap on the voice tool stops it, and a second hold start does
     * nothing.
     */
    voice?.let {
        if (!held) it.stop()
        return
    }
    val ai = settings.voiceMode == "ai"
    /**
     * Without the microphone permission, or in offline mode without an installed model, the setup
     * screen opens instead of a session. The new-task flag is needed to start an activity from the
     * service.
     */
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
        !ai && !ModelRepository(this).isInstalled()
    ) {
        startActivity(Intent(this, VoiceSetupActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return
    }
    val waveform = VoiceWaveform(this).apply { color = accent }
    val status = label("准备聆听", 15f)
    val preview = label("", 17f)
    val panel = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setBackgroundColor(toolbarColor)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        addView(waveform, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)))
        addView(status)
        addView(preview)
        // A tap ends listening; what was heard is still recognised.
        setOnClickListener { voice?.stop() }
    }
    val editor = activeAssistantEditor()
    val command = assistantConnection
    val listener = if (editor != null && command != null) {
        cancelAiCommandVoice()
        // Both ends are ordered and clamped at 0, so a backwards selection from 7 to 3 becomes
        // 3..7 and the selected text is substring(3, 7).
        val start = minOf(editor.selectionStart, editor.selectionEnd).coerceAtLeast(0)
        val end = maxOf(editor.selectionStart, editor.selectionEnd).coerceAtLeast(0)
        root.addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        voiceOverlay = panel
        createAssistantVoiceListener(
            ai, Ref.LongRef(), StringBuilder(), held, aiCommandEpoch, assistantGeneration, command,
            editor, start, end, editor.text.substring(start, end), waveform, status, preview,
        )
    } else {
        // Without an input connection nothing starts, and the panel built above is never shown.
        fieldVoiceListener(held, currentInputConnection ?: return, waveform, status, preview).also { showPanel("voice", panel) }
    }
    voice = if (ai) {
        AiVoiceSession(this, ApiConfigurationStore(this).load(), listener, settings.voiceAutoTranslate)
            .run { VoiceRun(::begin, ::stop, ::cancel, ::release) }
    } else {
        OfflineVoiceSession(this, listener).run { VoiceRun(::begin, ::stop, ::cancel, ::release) }
    }
    /**
     * begin runs only after voice is set, so a panel tap or a second tool tap can reach the
     * session from its first callback on.
     */
    voice?.begin()
}

/** Dictation into the field: segments go through a fresh VoiceCommitGuard at the current cursor. */
private fun OfflineKeyboardService.fieldVoiceListener(
    held: Boolean,
    connection: InputConnection,
    waveform: VoiceWaveform,
    status: TextView,
    preview: TextView,
): OfflineVoiceSession.Listener {
    val field = connection.getExtractedText(ExtractedTextRequest(), 0)
    // The absolute cursor is kept only for a collapsed selection: startOffset 100 with the cursor
    // at 5 gives 105. Any real selection, or no extracted text, gives -1.
    val cursor = if (field != null && field.selectionStart == field.selectionEnd) field.startOffset + field.selectionStart else -1
    val guard = VoiceCommitGuard(++voiceRun, cursor)
    val run = voiceRun
    // Replacing voiceGuard silences every earlier listener, because their guard checks fail from
    // here on.
    voiceGuard = guard
    voiceSegments.clear()
    return object : OfflineVoiceSession.Listener {
        override fun onSegment(segmentId: Long, text: String) {
            if (guard !== voiceGuard) return
            // Segments are kept by id in ascending order, so the later join follows the order of
            // speech.
            voiceSegments[segmentId] = text
            // A held space commits everything on release; the voice tool commits each segment as it comes.
            if (!held) main.post(guardedVoiceCommitTask(segmentId, run, connection, guard))
        }

        override fun onLevel(level: Float) = waveform.setLevel(level)

        override fun onState(state: State) {
            if (guard !== voiceGuard) return
            status.text = when (state) {
                State.LISTENING -> if (held) "按住说话，松手识别" else "聆听中"
                State.PROCESSING -> "识别中"
                State.LOADING -> "准备聆听"
                else -> "识别完成"
            }
            if (state != State.IDLE) return
            // A held session's segments go in at the end, as one text.
            if (held && voiceSegments.isNotEmpty()) {
                // Segments 1 "ab" and 2 "cd" go in as "abcd", covering ids 1 to 2.
                val text = voiceSegments.values.joinToString("")
                main.post(guardedVoiceCommitTextTask(voiceSegments.firstKey(), run, connection, guard, voiceSegments.lastKey(), text))
                voiceSegments.clear()
            }
            // The session is released and dropped here, so the next start builds a new one. The
            // keys come back only if the voice panel is still showing.
            voice?.release()
            voice = null
            if (currentPanel == "voice") showKeys()
        }

        override fun onPreview(text: String, isFinal: Boolean) {
            preview.text = text
        }

        override fun onError(message: String) = toast(message)
    }
}

/** Stops voice input when the field or selection changes or the keyboard goes away; called by the service. */
internal fun OfflineKeyboardService.stopVoiceInput() {
    // The guard is cancelled and cleared before the session is, so segments posted late find no
    // matching guard and are dropped.
    cancelAiCommandVoice()
    voiceGuard?.cancel()
    voiceGuard = null
    voiceSegments.clear()
    voice?.let { it.cancel(); it.release() }
    voice = null
    if (currentPanel == "voice") showKeys()
}

/** The field's selection moved (from onUpdateSelection): voice stops unless its own commit moved it. */
internal fun OfflineKeyboardService.voiceSelectionChanged(oldStart: Int, oldEnd: Int, newStart: Int, newEnd: Int) {
    val guard = voiceGuard ?: return
    // The guard decides whether the move came from its own commit; any other move stops voice.
    if (!guard.selectionChanged(oldStart, oldEnd, newStart, newEnd)) stopVoiceInput()
}
