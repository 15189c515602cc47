/*
 * Computes floating-keyboard bounds during a resize drag, clamping width and height while the top
 * edge stays fixed.
 */
package io.secure.keyboard.ui

internal object FloatingResize {
    data class Bounds(val width: Int, val height: Int, val left: Int, val bottom: Int)

    fun maxBottom(screenHeight: Int, keyboardHeight: Int): Int =
        (screenHeight - keyboardHeight).coerceAtLeast(0)

    fun resize(
        start: Bounds,
        dx: Int,
        dy: Int,
        screenWidth: Int,
        maxHeight: Int,
        maxBottom: Int
    ): Bounds {
        /**
         * bottom counts upward, so top is bottom plus height and resizing moves the bottom. For
         * example, height 300, bottom 500, dy -150 and maxBottom 600 give top 800; height is
         * clamped to 200, so bottom becomes 600.
         */
        val top = start.bottom + start.height
        val availableWidth = (screenWidth - start.left).coerceAtLeast(1)
        // The lower bound is capped at totalMax so the coerceIn range is never inverted.
        val totalMax = minOf(maxHeight, top).coerceAtLeast(1)
        val minTotal = maxOf(minOf(200, totalMax), top - maxBottom).coerceAtMost(totalMax)
        val height = (start.height + dy).coerceIn(minTotal, totalMax)
        return Bounds(
            width = (start.width + dx).coerceIn(
                220.coerceAtMost(availableWidth),
                availableWidth
            ),
            height = height,
            left = start.left,
            bottom = top - height
        )
    }
}
