/*
 * Treats every click as handled: runs the framework click handling, then always returns true.
 */
package io.secure.keyboard.ui

import android.content.Context
import android.widget.FrameLayout

/** 按键的容器视图。 */
class KeyContainer(context: Context) : FrameLayout(context) {
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
