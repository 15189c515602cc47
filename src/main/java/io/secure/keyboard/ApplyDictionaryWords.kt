/*
 * Wraps a dictionary-words update in a Runnable so it can be posted or run later. Every argument
 * is captured when the task is built, and applyDictionaryWords runs only when the Runnable itself
 * runs.
 */
package io.secure.keyboard

import android.view.inputmethod.InputConnection
import android.widget.EditText

import io.secure.keyboard.data.DictionaryKind

internal fun OfflineKeyboardService.applyDictionaryWordsTask(
    mode: Int,
    enabled: Boolean,
    connection: InputConnection,
    target: EditText,
    sessionId: Long,
    kind: DictionaryKind,
    words: List<String>,
    text: String,
): Runnable =
    Runnable {
        applyDictionaryWords(
            mode,
            enabled,
            connection,
            target,
            sessionId,
            kind,
            words,
            text,
        )
    }
