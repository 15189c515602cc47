/*
 * Holds the fixed settings colors and builds the drawables and color state lists that style
 * buttons, rows, switches, checkboxes and sliders. Every size goes through dp, so corner radii and
 * paddings scale with screen density. shape is the base rounded rectangle. buttonBackground and
 * rowBackground stack shapes by state and wrap them in a ripple. applySettingsActivityTheme sets
 * the settings theme and opts out of forced dark mode, so these light colors are used as given.
 */
package io.secure.keyboard.settings

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.widget.Button
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Switch
import io.secure.keyboard.R

object SettingsPalette {
    const val surface = 0xffffffff.toInt()
    const val background = 0xfff6f6f3.toInt()
    const val functional = 0xfff0f0ec.toInt()
    const val divider = 0xffe3e3dd.toInt()
    const val ink = 0xff2b2b2b.toInt()
    const val secondaryText = 0xff73736f.toInt()
    const val accent = 0xff2b2b2b.toInt()
    const val onAccent = 0xffffffff.toInt()
    const val outline = 0xff8a8a83.toInt()
    const val error = 0xff9b3038.toInt()
    const val ripple = 0x1f2b2b2b

    /**
     * The disabled state is listed first, so a disabled view always shows secondaryText. Every
     * other state uses the given color.
     */
    fun readableText(enabled: Int = ink) =
        ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(secondaryText, enabled),
        )

    fun shape(
        context: Context,
        color: Int,
        radius: Int = 24,
        stroke: Int? = null,
    ) = GradientDrawable().apply {
        // The radius is given in dp and converted here. When a stroke color is passed, the stroke
        // is always 1dp wide.
        cornerRadius = dp(context, radius).toFloat()
        setColor(color)
        if (stroke != null) setStroke(dp(context, 1), stroke)
    }

    fun buttonBackground(
        context: Context,
        primary: Boolean = false,
    ): RippleDrawable {
        // The disabled state comes first, so a disabled button that has focus shows the plain
        // functional fill with no outline. Only an enabled button that has focus gets the outline.
        val content =
            StateListDrawable().apply {
                addState(
                    intArrayOf(-android.R.attr.state_enabled),
                    shape(context, functional, 14),
                )
                addState(
                    intArrayOf(android.R.attr.state_focused),
                    shape(context, if (primary) ink else functional, 14, outline),
                )
                addState(
                    intArrayOf(),
                    shape(context, if (primary) ink else functional, 14),
                )
            }
        // With no mask layer, the ripple is clipped to the content layers, so it keeps the rounded
        // corners.
        return RippleDrawable(ColorStateList.valueOf(ripple), content, null)
    }

    fun rowBackground(
        context: Context,
        color: Int = surface,
    ): RippleDrawable {
        val content =
            StateListDrawable().apply {
                // A row that has focus gets the outline stroke, and any other row shows a plain
                // fill of the given color.
                addState(intArrayOf(android.R.attr.state_focused), shape(context, color, 14, outline))
                addState(intArrayOf(), shape(context, color, 14))
            }
        return RippleDrawable(ColorStateList.valueOf(ripple), content, null)
    }

    fun styleButton(
        button: Button,
        primary: Boolean = false,
        destructive: Boolean = false,
    ) {
        val context = button.context
        button.isAllCaps = false
        button.textSize = 15f
        button.minHeight = dp(context, 52)
        button.minimumHeight = dp(context, 52)
        button.minWidth = dp(context, 48)
        button.minimumWidth = dp(context, 48)
        button.setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10))
        // destructive is checked before primary. A button that is both gets error text on the ink
        // background chosen by primary.
        button.setTextColor(readableText(if (destructive) error else if (primary) onAccent else ink))
        button.backgroundTintList = null
        button.background =
            buttonBackground(context, primary)
        button.elevation = 0f
        // The state list animator is removed along with the elevation, so pressing the button
        // never lifts it.
        button.stateListAnimator = null
    }

    fun styleCompound(control: CompoundButton) {
        control.setTextColor(readableText())
        control.textSize = 15f
        control.minimumHeight = dp(control.context, 56)
        // Only a checked, enabled control uses ink. Unchecked and disabled controls both use
        // outline.
        val states =
            ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf(),
                ),
                intArrayOf(outline, ink, outline),
            )
        control.buttonTintList = states
        // Only Switch has a thumb and a track. Its track is divider when disabled, outline when
        // checked and functional otherwise.
        if (control is Switch) {
            control.thumbTintList = states
            control.trackTintList =
                ColorStateList(
                    arrayOf(
                        intArrayOf(-android.R.attr.state_enabled),
                        intArrayOf(android.R.attr.state_checked),
                        intArrayOf(),
                    ),
                    intArrayOf(divider, outline, functional),
                )
            control.switchPadding = dp(control.context, 16)
        }
    }

    fun styleSlider(slider: SeekBar) {
        slider.minimumHeight = dp(slider.context, 48)
        slider.thumbTintList = ColorStateList.valueOf(ink)
        slider.progressTintList = ColorStateList.valueOf(ink)
        slider.progressBackgroundTintList = ColorStateList.valueOf(functional)
        // With splitTrack off, the track is drawn straight under the thumb with no gap around it.
        slider.splitTrack = false
    }

    /**
     * The 0.5 offset rounds to the nearest pixel for positive values. For example, 14dp at density
     * 2.625 is 36.75 + 0.5, which gives 37px.
     */
    fun dp(
        context: Context,
        value: Int,
    ) = (value * context.resources.displayMetrics.density + 0.5f).toInt()
}

/**
 * setTheme must run before the activity's views are inflated to take effect. From API 29 on,
 * forced dark is turned off so the fixed light palette is not inverted.
 */
fun Activity.applySettingsActivityTheme() {
    setTheme(R.style.Theme_SKey_Settings)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.decorView.isForceDarkAllowed = false
}
