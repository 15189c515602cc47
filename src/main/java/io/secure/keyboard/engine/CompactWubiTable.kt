/*
 * Reads a binary Wubi lexicon straight from a byte buffer, checking the whole header once in init
 * before any lookup runs. Both lookups encode the typed code as a base-27 integer and
 * binary-search a sorted index of 12-byte records. An exact lookup then reads length-prefixed
 * texts that sit one after another in the data area. A prefix lookup instead walks reference
 * slots, and each slot gives a text offset plus the full key, which is decoded back into the
 * candidate's code. The buffer and offsets are fixed after init, calls need no order, and
 * malformed data raises IllegalArgumentException when it is read.
 */
package io.secure.keyboard.engine

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Immutable compact Wubi lexicon.
 *
 * Layout (all integers are big-endian):
 * - 64-byte header beginning with the magic "SKWB0001"
 * - exact index: encoded key, offset of the first candidate text, and candidate count per key
 * - prefix index: encoded key, first reference slot, and reference count per prefix key
 * - reference area: text offset and canonical 27-radix key per prefix slot
 * - data area: an unsigned 16-bit length followed by the UTF-8 bytes per candidate
 *
 * Keys are [a-z]{1,4} codes encoded as four base-27 digits, with unused
 * trailing positions padded by zero. Prefix lookups accept codes of one to
 * three characters.
 */
class CompactWubiTable(buffer: ByteBuffer) {
    /**
     * A read-only view with its own position, so absolute big-endian reads do not depend on the
     * caller's buffer state.
     */
    private val bytes = buffer.asReadOnlyBuffer().order(ByteOrder.BIG_ENDIAN)
    val mappedByteCount: Int = bytes.capacity()
    val entryCount: Int
    private val exactCount: Int
    private val prefixCount: Int
    private val exactIndex: Int
    private val prefixIndex: Int
    private val prefixReferences: Int
    private val textData: Int

    init {
        // Only a complete buffer starting at position zero is accepted, since
        // all offsets in the asset are absolute.
        require(buffer.position() == 0 && buffer.limit() == buffer.capacity()) { "Wubi asset requires a complete zero-based buffer" }
        require(bytes.capacity() >= HEADER_BYTES) { "Truncated Wubi asset header" }
        // The first eight bytes must match the ASCII magic exactly.
        for (index in MAGIC.indices) require(bytes.get(index) == MAGIC[index]) { "Invalid Wubi asset magic" }
        require(bytes.getInt(8) == VERSION) { "Unsupported Wubi asset version" }
        entryCount = bytes.getInt(12)
        exactCount = bytes.getInt(16)
        prefixCount = bytes.getInt(20)
        exactIndex = bytes.getInt(24)
        prefixIndex = bytes.getInt(28)
        prefixReferences = bytes.getInt(32)
        textData = bytes.getInt(36)
        require(entryCount >= 0 && exactCount >= 0 && prefixCount >= 0) { "Invalid Wubi counts" }
        require(exactIndex == HEADER_BYTES) { "Invalid Wubi exact index offset" }
        // The exact index must end exactly where the prefix index begins, and Long math keeps a
        // large count from overflowing; for example, 1000 exact keys put the prefix index at 64 +
        // 12000 = 12064.
        require(prefixIndex.toLong() == exactIndex + exactCount.toLong() * INDEX_BYTES) { "Invalid Wubi exact index extent" }
        require(prefixReferences.toLong() == prefixIndex + prefixCount.toLong() * INDEX_BYTES) { "Invalid Wubi prefix index extent" }
        require(textData >= prefixReferences && textData <= bytes.capacity()) { "Invalid Wubi data offset" }
        // The reference area must hold a whole number of 8-byte slots.
        require((textData - prefixReferences) % REFERENCE_BYTES == 0) { "Invalid Wubi reference extent" }
        // Every entry needs a two-byte length and at least one text byte, so
        // the entry count is bounded by the remaining data.
        require(entryCount <= (bytes.capacity() - textData) / 3 && exactCount <= entryCount) { "Wubi entry counts exceed the available text data" }
        // The header stores the total asset length, which must equal the buffer size.
        require(bytes.getInt(40) == bytes.capacity()) { "Invalid Wubi asset length" }
        require(bytes.getInt(44) == MAX_PREFIX_CANDIDATES) { "Unsupported Wubi prefix limit" }
        // Bytes 48 to 63 are reserved and must all be zero.
        for (index in 48 until HEADER_BYTES) require(bytes.get(index) == 0.toByte()) { "Invalid Wubi reserved header" }
    }

    /**
     * Gives 0 for codes that are absent or not made of one to four lowercase letters.
     */
    fun exactCandidateCount(code: String): Int = find(code, exactIndex, exactCount).let { if (it >= 0) countAt(it, prefix = false) else 0 }

    fun exact(code: String, limit: Int): List<Candidate> {
        if (limit <= 0) return emptyList()
        val slot = find(code, exactIndex, exactCount)
        if (slot < 0) return emptyList()
        val itemCount = minOf(countAt(slot, false), limit)
        // Texts for one exact key are stored back to back, so each step skips the 2-byte length
        // plus the text; a 6-byte text moves the offset on by 8.
        var offset = bytes.getInt(slot + 4)
        return buildList(itemCount) {
            repeat(itemCount) {
                val textLength = textLength(offset)
                add(Candidate(readText(offset, textLength), code, Source.WUBI))
                offset += 2 + textLength
            }
        }
    }

    fun prefix(code: String, limit: Int): List<Candidate> {
        // The prefix index only holds codes of one to three letters, so a four-letter code returns
        // empty without searching.
        if (limit <= 0 || code.length >= 4) return emptyList()
        val slot = find(code, prefixIndex, prefixCount)
        if (slot < 0) return emptyList()
        val itemCount = minOf(countAt(slot, prefix = true), limit)
        val start = bytes.getInt(slot + 4)
        val bytesNeeded = itemCount.toLong() * REFERENCE_BYTES
        // The record's slot number is scaled by 8 bytes; slot 5 starts 40 bytes into the reference
        // area.
        val firstByte = prefixReferences.toLong() + start.toLong() * REFERENCE_BYTES
        // All slots read must lie before the text data begins.
        require(start >= 0 && firstByte + bytesNeeded <= textData) { "Invalid Wubi prefix reference" }
        val base = firstByte.toInt()
        return List(itemCount) { item ->
            val referenceOffset = base + item * REFERENCE_BYTES
            val textOffset = bytes.getInt(referenceOffset)
            // The candidate carries its own full decoded code, not the shorter query.
            Candidate(readText(textOffset, textLength(textOffset)), decodeCode(bytes.getInt(referenceOffset + 4)), Source.WUBI)
        }
    }

    /**
     * The count sits 8 bytes into the index record and is capped at 30 for prefix buckets or at
     * entryCount for exact ones.
     */
    private fun countAt(index: Int, prefix: Boolean): Int =
        bytes.getInt(index + 8).also { count ->
            require(count in 0..if (prefix) MAX_PREFIX_CANDIDATES else entryCount) { "Invalid Wubi bucket count" }
        }

    /**
     * Needs keys sorted ascending within the index, and returns the record's absolute byte offset
     * or -1.
     */
    private fun find(code: String, start: Int, count: Int): Int {
        val wanted = encodeCode(code)
        if (wanted < 0) return -1
        var low = 0
        var high = count - 1
        while (low <= high) {
            // Unsigned shift halves the sum without a sign error if it overflows.
            val middle = (low + high) ushr 1
            val entry = start + middle * INDEX_BYTES
            val actual = bytes.getInt(entry)
            if (actual < wanted) low = middle + 1 else if (actual > wanted) high = middle - 1 else return entry
        }
        return -1
    }

    private fun textLength(offset: Int): Int {
        // The offset must lie in the data area and leave room for the 2-byte length.
        require(offset >= textData && offset <= bytes.capacity() - 2) { "Invalid Wubi text offset" }
        val length = bytes.getShort(offset).toInt() and 0xffff
        // Zero lengths are rejected, and the Long sum checks that the text ends inside the buffer.
        require(length > 0 && offset + 2L + length <= bytes.capacity()) { "Invalid Wubi text length" }
        return length
    }

    private fun readText(offset: Int, length: Int): String {
        val encoded = ByteArray(length)
        // Reads through a duplicate so the shared view's position is never moved.
        bytes.duplicate().also { it.position(offset + 2); it.get(encoded) }
        return String(encoded, Charsets.UTF_8)
    }

    companion object {
        private val MAGIC = "SKWB0001".toByteArray(Charsets.US_ASCII)
        private const val VERSION = 1
        private const val HEADER_BYTES = 64
        private const val INDEX_BYTES = 12
        private const val REFERENCE_BYTES = 8
        private const val MAX_PREFIX_CANDIDATES = 30

        /**
         * The first letter is the highest digit, so numeric order follows alphabetical order; "ab"
         * gives ((1·27+2)·27+0)·27+0 = 21141.
         */
        private fun encodeCode(code: String): Int {
            if (code.isEmpty() || code.length > 4 || code.any { it !in 'a'..'z' }) return -1
            var result = 0
            repeat(4) { index -> result = result * 27 + (if (index < code.length) code[index] - 'a' + 1 else 0) }
            return result
        }

        private fun decodeCode(key: Int): String {
            // Zero would stand for an empty code, so it is excluded.
            require(key in 1 until 27 * 27 * 27 * 27) { "Invalid Wubi encoded key" }
            var remaining = key
            var divisor = 27 * 27 * 27
            val result = StringBuilder(4)
            repeat(4) {
                val digit = remaining / divisor
                remaining %= divisor
                divisor /= 27
                // A zero digit counts as padding, so all lower digits must be zero too; 21141
                // gives digits 1, 2, 0, 0 and decodes to "ab".
                if (digit != 0) result.append(('a' + digit - 1))
                else require(remaining == 0) { "Invalid Wubi code padding" }
            }
            return result.toString()
        }
    }
}
