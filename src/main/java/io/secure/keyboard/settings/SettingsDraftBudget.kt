/*
 * Checks that text parts together stay within a fixed budget of UTF-16 code units. Null parts
 * count as empty, and the check stops at the first part that overflows.
 */
package io.secure.keyboard.settings

import kotlin.sequences.Sequence

object SettingsDraftBudget {
    const val MAX_SAVED_TEXT_CODE_UNITS = 16_384

    fun accepts(parts: Sequence<CharSequence?>): Boolean {
        var remaining = MAX_SAVED_TEXT_CODE_UNITS
        parts.forEach { part ->
            val length = part?.length ?: 0
            if (length > remaining) return false
            remaining -= length
        }
        return true
    }
}
