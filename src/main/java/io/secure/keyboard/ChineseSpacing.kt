/*
 * Adds a space wherever a Han character meets an ASCII letter or digit, both inside value and at
 * its edges with the surrounding text. It also reports whether a space was added at the end.
 */
package io.secure.keyboard

object ChineseSpacing {
    data class Edit(val text: String, val trailingSpace: Boolean)

    private fun han(cp: Int): Boolean =
        Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN

    private fun word(cp: Int) =
        cp in '0'.code..'9'.code || cp in 'A'.code..'Z'.code || cp in 'a'.code..'z'.code

    // A space belongs between a Han character and an ASCII letter or digit, in either order.
    private fun boundary(a: Int, b: Int) =
        (han(a) && word(b)) || (word(a) && han(b))

    fun format(value: String, before: String = "", after: String = ""): Edit {
        // An empty value comes back unchanged, and before and after are not examined.
        if (value.isEmpty()) return Edit(value, false)
        val out = StringBuilder()
        // Only the last code point of before counts, so "中" before "a" makes the result start with
        // a space.
        var previous = if (before.isEmpty()) -1 else before.codePointBefore(before.length)
        var i = 0
        while (i < value.length) {
            val cp = value.codePointAt(i)
            if (previous >= 0 && boundary(previous, cp)) out.append(' ')
            out.appendCodePoint(cp)
            previous = cp
            i += Character.charCount(cp)
        }
        // The loop has run at least once, so previous is a real code point here. For value "中" and
        // after "1", the result is "中 " with trailingSpace true.
        val trailing = after.isNotEmpty() && boundary(previous, after.codePointAt(0))
        if (trailing) out.append(' ')
        return Edit(out.toString(), trailing)
    }
}
