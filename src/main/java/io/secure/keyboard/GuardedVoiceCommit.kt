/*
 * Defers guardedVoiceCommit as a no-argument lambda, capturing the segment id, run, connection and
 * guard when the lambda is created.
 */
package io.secure.keyboard

import android.view.inputmethod.InputConnection

import io.secure.keyboard.voice.VoiceCommitGuard

internal fun OfflineKeyboardService.guardedVoiceCommitTask(
    segmentId: Long,
    run: Int,
    connection: InputConnection,
    guard: VoiceCommitGuard,
) =
    {
        guardedVoiceCommit(
            segmentId,
            run,
            connection,
            guard,
        )
    }
