package io.secure.keyboard

import android.view.inputmethod.InputConnection

import io.secure.keyboard.voice.VoiceCommitGuard

/**
 * Same deferral as guardedVoiceCommitTask, but it also captures the second segment id and the text
 * to commit.
 */
internal fun OfflineKeyboardService.guardedVoiceCommitTextTask(
    segmentId: Long,
    index: Int,
    connection: InputConnection,
    guard: VoiceCommitGuard,
    otherSegmentId: Long,
    text: String,
) =
    {
        guardedVoiceCommitText(
            segmentId,
            index,
            connection,
            guard,
            otherSegmentId,
            text,
        )
    }
