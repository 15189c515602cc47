/*
 * Makes performClick run the default grid handling but always report the click as handled.
 */
package io.secure.keyboard.ui

import android.content.Context
import android.widget.GridView

internal class EmojiGrid(context: Context) : GridView(context) {
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
