package io.secure.keyboard.ui

/**
 * Measures the compact layout as one complete 94-unit row and gives the
 * rounding remainder to the middle key, preserving the mirrored key order on
 * each device width.
 */
object BottomRowGeometry {
    fun widths(availableWidth: Int): IntArray {
        require(availableWidth >= 0)
        // Rounds 17/94 of the width to nearest; Long math avoids overflow. Width 1000 gives
        // modifiers 181, symbols 96, space 446.
        val modifier = ((17L * availableWidth + 47) / 94).toInt()
        val symbol = ((9L * availableWidth + 47) / 94).toInt()
        val space = availableWidth - modifier * 2 - symbol * 2
        return intArrayOf(modifier, symbol, space, symbol, modifier)
    }
}
