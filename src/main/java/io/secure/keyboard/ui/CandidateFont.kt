/*
 * Draws rare CJK characters that the normal paint cannot render by marking each one with a span
 * that switches to a bundled fallback typeface. The code points covered by each font file are read
 * once from a ranges asset and kept for the process. Each typeface is created on first use and
 * kept afterwards, and a failed creation is not retried. prepare warms these caches for a batch of
 * candidates, and styled/apply then add the spans against the same paint used for layout.
 */
package io.secure.keyboard.ui

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import android.widget.TextView

/**
 * Loads only the rare-CJK font part that covers glyphs missing from the requested text.
 */
object CandidateFont {
    /**
     * Volatile so the unlocked first read in fontParts sees a list published by another thread.
     */
    @Volatile
    private var parts: List<FontPart>? = null
    private val lock = Any()

    /**
     * Loads the matching per-character font part for every missing code point in
     * the whole candidate batch before it is drawn. Loading is idempotent.
     */
    fun prepare(context: Context, texts: Iterable<String>, normalPaint: Paint) {
        // Deduplicates across the whole batch, so hasGlyph and the range search run once per
        // distinct code point.
        val seen = HashSet<Int>()
        texts.forEach { text ->
            var index = 0
            while (index < text.length) {
                val codepoint = Character.codePointAt(text, index)
                // charCount is 2 for supplementary code points, so the loop steps over both
                // surrogates and never splits a pair.
                val next = index + Character.charCount(codepoint)
                if (codepoint.isRareCjk() && seen.add(codepoint)) {
                    val slice = text.substring(index, next)
                    if (!normalPaint.hasGlyph(slice)) {
                        // Only the side effect matters here: the typeface is created and cached
                        // inside the FontPart.
                        fontParts(context).firstOrNull { it.covers(codepoint) }?.load(context)
                    }
                }
                index = next
            }
        }
    }

    /** Restyles the view's current text, replacing it only when the styling changed it. */
    fun apply(view: TextView) {
        val text = view.text
        val styled = styled(view.context, text, view.paint)
        if (styled !== text) {
            view.text = styled
        }
    }

    /**
     * Styles [text] for display. [normalPaint] must be the paint used by the final
     * layout. Normal system-font glyphs are intentionally left intact.
     */
    fun styled(context: Context, text: CharSequence, normalPaint: Paint): CharSequence {
        var styled: SpannableString? = null
        if (text is Spanned) {
            // Old fallback spans are removed before restyling, so calling this again on its own
            // output does not stack spans.
            val existing = text.getSpans(0, text.length, FallbackSpan::class.java)
            if (existing.isNotEmpty()) {
                styled = SpannableString(text)
                existing.forEach(styled::removeSpan)
            }
        }
        var index = 0
        while (index < text.length) {
            val codepoint = Character.codePointAt(text, index)
            val next = index + Character.charCount(codepoint)
            if (codepoint.isRareCjk() && !normalPaint.hasGlyph(text.subSequence(index, next).toString())) {
                val typeface = fontParts(context).firstOrNull { it.covers(codepoint) }?.load(context)
                if (typeface != null) {
                    // The copy is made lazily, so unchanged text comes back as the same instance,
                    // which apply detects with an identity check.
                    if (styled == null) styled = SpannableString(text)
                    styled.setSpan(FallbackSpan(typeface), index, next, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            index = next
        }
        return styled ?: text
    }

    private fun fontParts(context: Context): List<FontPart> {
        parts?.let { return it }
        synchronized(lock) {
            parts?.let { return it }
            // A missing asset, a malformed line or a bad hex number throws here, and the empty
            // list is then cached, so later lookups find no part.
            val loaded = try {
                listOf(
                    FontPart("OfflineKeyboardCjkBmp.ttf", readRanges(context, "bmp.ranges")),
                    FontPart("OfflineKeyboardCjkSupplement.ttf", readRanges(context, "supplement.ranges"))
                )
            } catch (e: Exception) {
                emptyList()
            }
            parts = loaded
            return loaded
        }
    }

    /** Reads "start-end" hexadecimal code point ranges, one per line. */
    private fun readRanges(context: Context, filename: String): IntArray =
        context.assets.open("fonts/$filename").bufferedReader().use { reader ->
            reader.lineSequence()
                .filter(String::isNotBlank)
                .flatMap {
                    val bounds = it.split('-')
                    // Each non-blank line must split into exactly two pieces; for example
                    // "3400-4DBF" becomes the pair 0x3400, 0x4DBF in the flat array.
                    require(bounds.size == 2)
                    sequenceOf(bounds[0].toInt(16), bounds[1].toInt(16))
                }
                .toList()
                .toIntArray()
        }

    /**
     * A cheap range check that runs before the more costly hasGlyph call.
     */
    private fun Int.isRareCjk(): Boolean = this in 0x3400..0x4DBF
        || this in 0x9FA6..0x9FFF
        || this in 0xF900..0xFAFF
        || this in 0x20000..0x323AF

    private class FontPart(private val filename: String, private val ranges: IntArray) {
        @Volatile
        private var face: Typeface? = null
        @Volatile
        private var loadFailed = false

        /**
         * Binary search over the flat start/end pairs, which assumes they are sorted and do not
         * overlap; with ranges [10,20,30,40] and 35, the middle is 0 and 35 > 20, so low becomes
         * 1, then 30 ≤ 35 ≤ 40 returns true.
         */
        fun covers(codepoint: Int): Boolean {
            var low = 0
            var high = ranges.size / 2 - 1
            while (low <= high) {
                val middle = (low + high) ushr 1
                val start = ranges[middle * 2]
                when {
                    codepoint < start -> high = middle - 1
                    codepoint <= ranges[middle * 2 + 1] -> return true
                    else -> low = middle + 1
                }
            }
            return false
        }

        fun load(context: Context): Typeface? {
            // Once creation has failed, null is returned without taking the lock.
            if (loadFailed) return null
            face?.let { return it }
            // Double-checked locking, so concurrent callers create the typeface only once.
            synchronized(this) {
                face?.let { return it }
                if (!loadFailed) {
                    try {
                        face = Typeface.createFromAsset(context.assets, "fonts/$filename")
                    } catch (e: Exception) {
                        loadFailed = true
                    }
                }
                return face
            }
        }
    }

    /**
     * A MetricAffectingSpan sets the face for measuring as well as for drawing, so the measured
     * widths match the drawn glyphs.
     */
    private class FallbackSpan(
        private val face: Typeface
    ) : MetricAffectingSpan() {
        override fun updateDrawState(paint: TextPaint) {
            paint.typeface = face
        }

        override fun updateMeasureState(paint: TextPaint) {
            paint.typeface = face
        }
    }
}
