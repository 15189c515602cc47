/*
 * Sets one colour on both system bars and picks their icon contrast from dark.
 */
package io.secure.keyboard.ui

import android.view.Window
import androidx.core.view.WindowCompat

/** Colours the status and navigation bars; dark = false means a light background with dark icons. */
@Suppress("DEPRECATION")
fun styleSystemBars(window: Window, dark: Boolean, color: Int) {
    window.statusBarColor = color
    window.navigationBarColor = color
    // Light appearance means dark icons, so it is set only when dark is false.
    WindowCompat.getInsetsController(window, window.decorView).apply {
        isAppearanceLightStatusBars = !dark
        isAppearanceLightNavigationBars = !dark
    }
}
