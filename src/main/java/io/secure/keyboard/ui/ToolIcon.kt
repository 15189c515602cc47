/*
 * Draws one tinted drawable centred in a view whose wanted size is the icon size.
 */
package io.secure.keyboard.ui

import android.content.Context
import android.graphics.Canvas
import android.view.View
import kotlin.math.roundToInt

/** Draws KeyboardIcons.resource(kind) tinted with color, size dp, centred. */
class ToolIcon(context: Context, kind: String, color: Int, size: Float) : View(context) {
    /**
     * mutate keeps the tint on this copy, so other users of the same drawable are not recoloured.
     */
    private val icon = context.getDrawable(KeyboardIcons.resource(kind))?.mutate()?.apply { setTint(color) }
    private val sizePx = (size * resources.displayMetrics.density).roundToInt()

    init {
        contentDescription = kind
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize honours an exact size, or a smaller limit, from the parent.
        setMeasuredDimension(resolveSize(sizePx, widthMeasureSpec), resolveSize(sizePx, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val icon = icon ?: return
        // In an 80 px view with a 40 px icon, left is 20.
        val left = (width - sizePx) / 2
        val top = (height - sizePx) / 2
        icon.setBounds(left, top, left + sizePx, top + sizePx)
        icon.draw(canvas)
    }
}
