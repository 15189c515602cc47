/*
 * Clamps strength to 1..100. A strength of 10 or less, or a version before Android 12, means
 * system feedback; otherwise the scale is strength / 100.
 */
package io.secure.keyboard.ui

import android.os.Build

object KeyboardHapticPolicy {
    fun useSystemFeedback(strength: Int, sdk: Int): Boolean =
        strength.coerceIn(1, 100) <= 10 || sdk < Build.VERSION_CODES.S

    fun primitiveScale(strength: Int): Float =
        strength.coerceIn(1, 100) / 100f
}
