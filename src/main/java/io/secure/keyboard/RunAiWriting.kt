/*
 * Wraps one AI writing request in a Runnable. The edit range, original text, instruction and
 * request identifiers are captured when the task is built. done and cancelled are shared Ref
 * flags, so updates made by the caller and by runAiWriting stay visible to each other after the
 * task is handed off.
 */
package io.secure.keyboard

import android.view.inputmethod.InputConnection

import io.secure.keyboard.ai.AiWriting
import io.secure.keyboard.ai.LatestPreview

import kotlin.jvm.internal.Ref

internal fun OfflineKeyboardService.runAiWritingTask(
    start: Int,
    connection: InputConnection,
    call: AiWriting.Call,
    preview: LatestPreview,
    done: Ref.BooleanRef,
    cancelled: Ref.BooleanRef,
    original: String,
    end: Int,
    text: String,
    request: Long,
    instructionType: String,
    customAiEpoch: Long,
    conversationContext: String,
    generation: Int,
): Runnable =
    Runnable {
        runAiWriting(
            start,
            connection,
            call,
            preview,
            done,
            cancelled,
            original,
            end,
            text,
            request,
            instructionType,
            customAiEpoch,
            conversationContext,
            generation,
        )
    }
