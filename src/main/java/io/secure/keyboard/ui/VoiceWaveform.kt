package io.secure.keyboard.ui

import android.content.Context
import android.view.View

/** Microphone level indicator; the level is 0..1. */
class VoiceWaveform(context: Context) : View(context) {
    fun setLevel(level: Float) {
        TODO("Keyboard: voice input, offline and AI, and voice into the AI command (K12, K13)")
    }
}
