/*
 * Builds the root FrameLayout, which lets spaceHoldTouch inspect every touch before the children
 * get it.
 */
package io.secure.keyboard

import android.view.MotionEvent
import android.widget.FrameLayout

internal fun OfflineKeyboardService.createRootTouchLayout(): FrameLayout =
    object : FrameLayout(this@createRootTouchLayout) {
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            // root is set later, so it may not be initialized yet
            val rootLayout =
                try {
                    root
                } catch (e: UninitializedPropertyAccessException) {
                    null
                }
            // An instance that is not the current root consumes every touch, so only the live root
            // delivers events.
            if (rootLayout != null && this !== rootLayout) return true
            // Events claimed by spaceHoldTouch are consumed and never reach the children.
            if (spaceHoldTouch.observe(event)) return true
            return super.dispatchTouchEvent(event)
        }
    }
