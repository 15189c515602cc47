/*
 * Builds the listener that feeds one recording's voice results into the assistant editor.
 * Callbacks drop stale events by comparing epoch with aiCommandEpoch and by asking
 * assistantVoiceValid whether the connection, target, range and original text still match. Offline
 * (usingAi false), recognised segments collect in the shared offlineSegments buffer, and
 * lastSegmentId drops repeats. In AI mode segments are ignored and the final preview text is used
 * instead. Three paths end in finishAssistantVoice: a segment when not held, the IDLE state, or a
 * final preview.
 */
package io.secure.keyboard

import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.TextView

import io.secure.keyboard.ui.VoiceWaveform
import io.secure.keyboard.voice.OfflineVoiceSession

import kotlin.jvm.internal.Ref

internal fun OfflineKeyboardService.createAssistantVoiceListener(
    usingAi: Boolean,
    lastSegmentId: Ref.LongRef,
    offlineSegments: StringBuilder,
    held: Boolean,
    epoch: Int,
    generation: Int,
    connection: InputConnection,
    target: EditText,
    start: Int,
    end: Int,
    original: String,
    waveform: VoiceWaveform,
    status: TextView,
    preview: TextView,
): OfflineVoiceSession.Listener =
    object : OfflineVoiceSession.Listener {
        override fun onSegment(
            segmentId: Long,
            text: String,
        ) {
            if (usingAi) return
            if (!assistantVoiceValid(epoch, generation, connection, target, start, end, original)) return
            // Segment ids must increase, so a segment delivered twice is appended once. Example:
            // after id 4, ids 3 and 4 are ignored and 5 is kept.
            if (segmentId <= lastSegmentId.element) return
            lastSegmentId.element = segmentId
            // Caps the buffered text at 5000 chars. Example: 4990 buffered plus a 20-char segment
            // makes 5010, so the command is cancelled, the user is told to record less, and
            // nothing is appended.
            if (offlineSegments.length + text.length > 5000) {
                cancelAiCommandVoice()
                toast("语音文字超出原文容量，请缩短录音后重试")
                return
            }
            offlineSegments.append(text)
            // When not held, the first accepted segment finishes at once. When held, segments keep
            // accumulating until IDLE or a final preview.
            if (!held) {
                finishAssistantVoice(
                    target,
                    end,
                    start,
                    epoch,
                    generation,
                    connection,
                    original,
                    offlineSegments.toString(),
                )
            }
        }

        override fun onLevel(level: Float) {
            if (assistantVoiceValid(epoch, generation, connection, target, start, end, original)) {
                waveform.setLevel(level)
            }
        }

        override fun onState(state: OfflineVoiceSession.State) {
            // Events from an older recording are ignored before validity is checked, so they
            // cannot cancel the current one.
            if (epoch != aiCommandEpoch) return
            // Unlike onLevel, an invalid position here stops the recording and tells the user.
            if (!assistantVoiceValid(epoch, generation, connection, target, start, end, original)) {
                cancelAiCommandVoice()
                toast("输入位置已改变，语音已停止")
                return
            }
            when (state) {
                OfflineVoiceSession.State.IDLE -> {
                    // In AI mode IDLE finishes with empty text; offline it finishes with
                    // everything buffered so far.
                    val finalText = if (usingAi) "" else offlineSegments.toString()
                    finishAssistantVoice(
                        target,
                        end,
                        start,
                        epoch,
                        generation,
                        connection,
                        original,
                        finalText,
                    )
                }
                else ->
                    status.text =
                        when (state) {
                            OfflineVoiceSession.State.LISTENING -> if (held) "按住说话，松手识别" else "聆听中"
                            OfflineVoiceSession.State.PROCESSING -> "识别中"
                            OfflineVoiceSession.State.LOADING -> "准备聆听"
                            else -> "识别完成"
                        }
            }
        }

        override fun onPreview(
            text: String,
            isFinal: Boolean,
        ) {
            if (epoch != aiCommandEpoch) return
            // The preview label changes only while the position is valid; the final-text path
            // below does not repeat this check.
            if (assistantVoiceValid(epoch, generation, connection, target, start, end, original)) {
                preview.text = text
            }
            if (!isFinal) return
            // Offline, buffered segments take precedence and the preview text is used only when
            // none arrived; in AI mode the final preview itself is the result.
            val finalText = if (usingAi) text else offlineSegments.toString().ifEmpty { text }
            finishAssistantVoice(
                target,
                end,
                start,
                epoch,
                generation,
                connection,
                original,
                finalText,
            )
        }

        override fun onError(message: String) {
            // Errors for the current recording cancel it and show the message as given.
            if (epoch != aiCommandEpoch) return
            cancelAiCommandVoice()
            toast(message)
        }
    }
