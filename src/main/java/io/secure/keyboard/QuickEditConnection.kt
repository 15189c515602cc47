/*
 * Builds an input connection bound to one EditText. Text commits and edits go to its Editable, and
 * key events are passed to its own key handlers.
 */
package io.secure.keyboard

import android.text.Editable
import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import android.widget.EditText

internal fun createQuickEditConnection(editor: EditText): BaseInputConnection =
    object : BaseInputConnection(editor, true) {
        // Text commits, composing and deletes edit the editor's own text.
        override fun getEditable(): Editable = editor.text

        // Only down and up are forwarded; any other action returns false, reporting the event as
        // unhandled.
        override fun sendKeyEvent(event: KeyEvent): Boolean {
            return when (event.action) {
                KeyEvent.ACTION_DOWN -> editor.onKeyDown(event.keyCode, event)
                KeyEvent.ACTION_UP -> editor.onKeyUp(event.keyCode, event)
                else -> false
            }
        }
    }
