/*
 * Plays sound and haptic feedback for a key press, and can switch off the view's own automatic
 * click sound and haptics.
 */
package io.secure.keyboard.ui

import android.view.View

object KeyboardFeedback {
    fun perform(view: View, sound: Boolean, vibration: Boolean, strength: Int) {
        KeyboardSounds.perform(view, sound)
        KeyboardHaptics.perform(view, vibration, strength)
    }

    fun disableAutomatic(view: View) {
        view.isSoundEffectsEnabled = false
        view.isHapticFeedbackEnabled = false
    }
}
