package io.secure.keyboard

import android.view.MotionEvent
import android.view.View

/** Sees every touch on the keyboard root first: a held space bar starts push-to-talk voice input. */
class SpaceHoldTouch(private val service: OfflineKeyboardService) {
    /** The space key of the current key rows, set when they are built. */
    var spaceKey: View? = null

    fun observe(event: MotionEvent): Boolean = false
}
