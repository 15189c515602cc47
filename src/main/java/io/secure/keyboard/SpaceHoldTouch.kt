/*
 * Watches touches on the keyboard root so that a long press on the space key becomes push-to-talk.
 * A down on the space key posts the hold callback after the long-press delay, and a wide slide or
 * the release removes it first. If the callback fires, the key's own touch is cancelled and voice
 * starts with held = true. The next release then stops the session.
 */
package io.secure.keyboard

import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

/** Sees every touch on the keyboard root first: a held space bar starts push-to-talk voice input. */
class SpaceHoldTouch(private val service: OfflineKeyboardService) {
    /** The space key of the current key rows, set when they are built. */
    var spaceKey: View? = null

    private var holding = false
    private var downX = 0f

    // Fires once the space bar was held for the long-press delay: the key's own touch is cancelled (no space
    // is typed) and voice starts; the release then ends listening and recognises.
    private val hold = Runnable {
        val now = SystemClock.uptimeMillis()
        MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0).also { service.root.dispatchTouchEvent(it) }.recycle()
        holding = true
        service.startVoiceInput(held = true)
    }

    fun observe(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A callback still pending from an earlier gesture is dropped before the new
                // gesture is judged.
                service.root.removeCallbacks(hold)
                holding = false
                downX = event.x
                if (onSpace(event)) service.root.postDelayed(hold, service.settings.longPressDelay.toLong())
            }
            // A slide along the space bar is not a hold.
            MotionEvent.ACTION_MOVE -> if (Math.abs(event.x - downX) > service.dp(16)) service.root.removeCallbacks(hold)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                service.root.removeCallbacks(hold)
                if (holding) {
                    holding = false
                    service.voice?.stop()
                    return true
                }
            }
        }
        // This is true from the moment the hold fires until its release, and the release itself
        // also returns true.
        return holding
    }

    private fun onSpace(event: MotionEvent): Boolean {
        val key = spaceKey?.takeIf { it.isShown } ?: return false
        // The bounds start in the key's own coordinates and are mapped into the root's, which are
        // also the event's coordinates. For a key mapped to x 100..400, a down at x 250 falls
        // inside.
        val bounds = Rect(0, 0, key.width, key.height)
        // The key may belong to rows that are no longer inside the root.
        if (runCatching { service.root.offsetDescendantRectToMyCoords(key, bounds) }.isFailure) return false
        return bounds.contains(event.x.toInt(), event.y.toInt())
    }
}
