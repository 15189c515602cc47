package io.secure.keyboard.ui

import android.view.Window

/** Colours the status and navigation bars; dark = false means a light background with dark icons. */
fun styleSystemBars(window: Window, dark: Boolean, color: Int) {
    TODO("Settings app: shell, navigation and the content pages (S1, S6-S9)")
}
