package io.secure.keyboard.ui

import android.content.Context
import android.widget.LinearLayout

/** One clipboard or phrase row of the keyboard's content panel. */
class ContentEntryRow(
    context: Context,
    initialText: String,
    initialPinned: Boolean,
    fg: Int,
    keyBg: Int,
    infoBg: Int,
    accent: Int,
    danger: Int,
    section: String,
    onSelect: (String) -> Unit,
    onTogglePinned: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onOpenUrl: (() -> Unit)?,
    feedback: () -> Unit,
) : LinearLayout(context) {
    fun bind(
        text: String, pinned: Boolean, onSelect: (String) -> Unit, onTogglePinned: (Boolean) -> Unit,
        onDelete: () -> Unit, onOpenUrl: (() -> Unit)?,
    ) {
        TODO("Keyboard panels: clipboard, phrases, emoji and dictionaries (K6-K9)")
    }
}
