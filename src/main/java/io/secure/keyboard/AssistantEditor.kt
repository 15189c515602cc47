/*
 * Builds the assistant's EditText, which refreshes candidates when its selection moves.
 */
package io.secure.keyboard

import android.widget.EditText

internal fun OfflineKeyboardService.createAssistantEditor(): EditText =
    object : EditText(this@createAssistantEditor) {
        override fun onSelectionChanged(
            selStart: Int,
            selEnd: Int,
        ) {
            super.onSelectionChanged(selStart, selEnd)
            // Refreshes only for this editor while it is the active assistant editor, the keyboard
            // is active and not in chinese mode; syncingAssistantEditor suppresses refreshes
            // during programmatic syncing.
            if (!syncingAssistantEditor && active && activeAssistantEditor() === this && !chinese) {
                refreshCandidates()
            }
        }
    }
