/*
 * Shows a back or forward icon as a drawable of fixed size, tinted according to its direction, and
 * passes its bounds, alpha and color filter on to that icon.
 */
package io.secure.keyboard.settings

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import io.secure.keyboard.ui.KeyboardIcons

class SettingsChevron(context: Context, back: Boolean = false) : Drawable() {
    private val size = SettingsPalette.dp(context, 24)
    /**
     * mutate() gives this chevron its own drawable state, so the tint, alpha and filter set here
     * do not reach other users of the same icon resource.
     */
    private val artwork = context.getDrawable(
        KeyboardIcons.resource(if (back) "back" else "forward"),
    )!!.mutate().apply {
        setTint(if (back) SettingsPalette.ink else SettingsPalette.secondaryText)
    }

    override fun draw(canvas: Canvas) {
        // Bounds are copied on every draw, so the icon fills whatever size the host gives it, not
        // only its own 24dp.
        artwork.bounds = bounds
        artwork.draw(canvas)
    }

    override fun getIntrinsicWidth(): Int = size
    override fun getIntrinsicHeight(): Int = size

    @Deprecated("Drawable opacity is no longer used")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun setAlpha(alpha: Int) {
        artwork.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        artwork.colorFilter = colorFilter
        invalidateSelf()
    }
}
