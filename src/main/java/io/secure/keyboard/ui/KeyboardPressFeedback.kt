/*
 * Tracks whether a real touch armed a view, so its press sound plays at most once per touch.
 */
package io.secure.keyboard.ui

import android.view.MotionEvent

/**
 * Press feedback of one view: armed on touch down, played by click or handed on by takeClick.
 * Clicks that no touch armed (accessibility actions) play nothing.
 */
class KeyboardPressFeedback(private val play: () -> Unit = {}) {
    private var armed = false

    fun onTouch(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> armed = true
            // Only a cancel disarms; a release leaves the view armed until a click takes it.
            MotionEvent.ACTION_CANCEL -> armed = false
        }
    }

    fun cancel() {
        armed = false
    }

    fun click() = takeClick()()

    fun takeClick(): () -> Unit {
        // Reading and disarming together means a second click from the same touch plays nothing,
        // even if the returned action runs later.
        val touched = armed
        armed = false
        return { if (touched) play() }
    }
}
