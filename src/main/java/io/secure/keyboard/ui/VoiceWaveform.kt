/*
 * Draws a strip of 24 level bars, newest on the right. Each setLevel shifts the older levels left
 * by one and redraws.
 */
package io.secure.keyboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Microphone level indicator; the level is 0..1. The newest level is the rightmost of the bars. */
class VoiceWaveform(context: Context) : View(context) {
    private val levels = FloatArray(24)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var color: Int
        get() = paint.color
        set(value) {
            paint.color = value
            invalidate()
        }

    fun setLevel(level: Float) {
        System.arraycopy(levels, 1, levels, 0, levels.size - 1)
        // Levels outside 0..1 are clamped.
        levels[levels.size - 1] = level.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Each bar is half a slot wide and centred in its slot. A width of 240 gives 10 px slots,
        // so the first bar spans 2.5 to 7.5 px with 2.5 px corners.
        val step = width / levels.size.toFloat()
        val middle = height / 2f
        levels.forEachIndexed { index, level ->
            // Silence still shows a short bar, so the strip reads as a waveform.
            val half = maxOf(height * 0.05f, level * height / 2f)
            val left = index * step + step * 0.25f
            canvas.drawRoundRect(left, middle - half, left + step * 0.5f, middle + half, step / 4, step / 4, paint)
        }
    }
}
