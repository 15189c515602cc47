/*
 * Maps icon names to drawable resource IDs through a fixed table, with exact, case-sensitive
 * matching.
 */
package io.secure.keyboard.ui

import io.secure.keyboard.R

/**
 * Holds no state; each call resolves to a compile-time R.drawable constant.
 */
object KeyboardIcons {
    /**
     * Any name not listed falls back to the same grid icon as "more", so a valid resource is
     * always returned. Some names share a drawable: "floating" and "floating_enter" both give the
     * sidebar icon, and "quickedit" and "edit" both give the edit icon. The four arrow names map
     * to separate directional arrows, while "forward", "previous" and "hide" use chevrons.
     */
    fun resource(kind: String): Int = when (kind) {
        "globe" -> R.drawable.ic_keyboard_language
        "dictionary" -> R.drawable.ic_keyboard_menu_book
        "english_dictionary" -> R.drawable.ic_keyboard_dictionary
        "phrases" -> R.drawable.ic_miuix_notes
        "ai" -> R.drawable.ic_keyboard_auto_awesome
        "clipboard" -> R.drawable.ic_keyboard_content_paste
        "undo" -> R.drawable.ic_miuix_undo
        "recent" -> R.drawable.ic_miuix_recent
        "more" -> R.drawable.ic_miuix_gridview
        "backspace" -> R.drawable.ic_keyboard_backspace
        "enter" -> R.drawable.ic_keyboard_keyboard_return
        "shift" -> R.drawable.ic_keyboard_shift
        "caps" -> R.drawable.ic_keyboard_keyboard_capslock
        "keyboard" -> R.drawable.ic_keyboard_keyboard
        "emoji" -> R.drawable.ic_keyboard_mood
        "delete" -> R.drawable.ic_miuix_delete
        "translate" -> R.drawable.ic_miuix_translate
        "theme" -> R.drawable.ic_miuix_theme
        "voice" -> R.drawable.ic_miuix_mic
        "settings" -> R.drawable.ic_miuix_settings
        "back" -> R.drawable.ic_miuix_back
        "quickedit" -> R.drawable.ic_miuix_edit
        "forward" -> R.drawable.ic_miuix_chevronforward
        "previous" -> R.drawable.ic_miuix_chevronprevious
        "hide" -> R.drawable.ic_miuix_chevrondown
        "arrow_up" -> R.drawable.ic_keyboard_arrow_upward
        "arrow_right" -> R.drawable.ic_keyboard_arrow_forward
        "arrow_down" -> R.drawable.ic_keyboard_arrow_downward
        "arrow_left" -> R.drawable.ic_keyboard_arrow_back
        "drag_handle" -> R.drawable.ic_keyboard_drag_handle
        "open_link" -> R.drawable.ic_keyboard_link
        "layout" -> R.drawable.ic_keyboard_open_in_full
        "split" -> R.drawable.ic_keyboard_split_keyboard
        "resize" -> R.drawable.ic_keyboard_resize_diagonal
        "floating" -> R.drawable.ic_miuix_sidebar
        "floating_enter" -> R.drawable.ic_miuix_sidebar
        "floating_exit" -> R.drawable.ic_miuix_horizontalsplit
        "check" -> R.drawable.ic_miuix_ok
        "clear" -> R.drawable.ic_miuix_close
        "pin" -> R.drawable.ic_miuix_pin
        "unpin" -> R.drawable.ic_miuix_unpin
        "show" -> R.drawable.ic_miuix_show
        "input" -> R.drawable.ic_miuix_tune
        "edit" -> R.drawable.ic_miuix_edit
        else -> R.drawable.ic_miuix_gridview
    }
}
