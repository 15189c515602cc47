package io.secure.keyboard

import android.view.inputmethod.InputConnection

import io.secure.keyboard.voice.VoiceCommitGuard

/**
 * Same deferral as guardedVoiceCommitTask, but it also captures the last segment id and the text
 * to commit.
 */
internal fun OfflineKeyboardService.guardedVoiceCommitTextTask(
    firstSegmentId: Long,
    run: Int,
    connection: InputConnection,
    guard: VoiceCommitGuard,
    lastSegmentId: Long,
    text: String,
) =
    {
        guardedVoiceCommitText(
            firstSegmentId,
            run,
            connection,
            guard,
            lastSegmentId,
            text,
        )
    }
