/*
 * Returns a fixed phrase for one code, ignoring case, and null for every other code.
 */
package io.secure.keyboard.engine

object BuiltinExactDictionary {
    fun lookup(code: String): String? =
        when (code.lowercase()) {
            "useskey" -> "由 Kim Example 开发的输入法"
            else -> null
        }
}
