/*
 * Wraps one key-repeat step in a Runnable. The Ref arguments are shared mutable holders, so
 * successive runs of repeatKeyStep see each other's flags, counts and times. The plain values are
 * fixed when the task is made.
 */
package io.secure.keyboard

import io.secure.keyboard.ui.KeyContainer

import kotlin.jvm.internal.Ref

internal fun OfflineKeyboardService.repeatKeyStepTask(
    held: Ref.BooleanRef,
    container: KeyContainer,
    repeating: Boolean,
    stopped: Ref.BooleanRef,
    busy: Ref.BooleanRef,
    count: Ref.IntRef,
    time: Ref.LongRef,
    done: Ref.BooleanRef,
    text: String,
    feedback: Boolean,
    repeat: Runnable,
    key: String,
    startConnection: Ref.ObjectRef<*>,
    startEditorInfo: Ref.ObjectRef<*>,
    steps: Ref.IntRef,
): Runnable =
    Runnable {
        repeatKeyStep(
            held,
            container,
            repeating,
            stopped,
            busy,
            count,
            time,
            done,
            text,
            feedback,
            repeat,
            key,
            startConnection,
            startEditorInfo,
            steps,
        )
    }
