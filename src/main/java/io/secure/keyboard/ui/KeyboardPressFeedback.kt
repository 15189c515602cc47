package io.secure.keyboard.ui

import android.view.MotionEvent

/** Press feedback of one view: armed on touch down, played by click or handed on by takeClick. */
class KeyboardPressFeedback {
    fun onTouch(event: MotionEvent) {
        TODO("Keyboard: typing Chinese and English, keys, toolbar (K1-K5)")
    }

    fun cancel() {
        TODO("Keyboard: typing Chinese and English, keys, toolbar (K1-K5)")
    }

    fun click() {
        TODO("Keyboard: typing Chinese and English, keys, toolbar (K1-K5)")
    }

    fun takeClick(): () -> Unit = TODO("Keyboard: typing Chinese and English, keys, toolbar (K1-K5)")
}
