package io.secure.keyboard.ui

import android.view.View

/** The key click sound. */
object KeyboardSounds {
    fun perform(view: View, enabled: Boolean) {
        TODO("Keyboard: typing Chinese and English, keys, toolbar (K1-K5)")
    }
}
