/*
 * Plays the standard key click through AudioManager when enabled. It does nothing when disabled or
 * when no audio service is found.
 */
package io.secure.keyboard.ui

import android.content.Context
import android.media.AudioManager
import android.view.View

/** The key click sound; independent of the view's own sound flag, which the keyboard clears. */
object KeyboardSounds {
    fun perform(view: View, enabled: Boolean) {
        if (!enabled) return
        val audio = view.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        // A volume of -1 uses the system default.
        audio.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, -1f)
    }
}
