package io.secure.keyboard.engine

import java.io.Reader
import java.util.PriorityQueue

/**
 * Immutable English completion model.
 *
 * The packaged word list is ranked by frequency score and ties are resolved by
 * lexical order. Entries are sorted once so lookup is a binary-search into a
 * prefix range; ranking allocates only bounded work for the returned prefix.
 */
class EnglishLexicon(reader: Reader) {

    private data class Entry(val word: String, val score: Int)

    /**
     * Sorting by word lets lowerBound binary-search a prefix range; parse already collapsed
     * duplicates, so each word appears once.
     */
    private val entries = parse(reader).sortedBy(Entry::word)

    val entryCount: Int get() = entries.size

    fun complete(prefix: String, limit: Int = 8): List<String> {
        if (prefix.isEmpty() || prefix.length > MAX_WORD_LENGTH || limit <= 0) return emptyList()
        // Stored words are lowercase a-z only, so any other character can never match.
        if (prefix.any { it !in 'a'..'z' && it !in 'A'..'Z' }) return emptyList()
        val base = prefix.lowercase()
        val start = lowerBound(base)
        // '{' is the character right after 'z', so this bounds every word starting with the prefix.
        val end = lowerBound(base + '{')
        if (start == end) return emptyList()

        val range = entries.asSequence().drop(start).take(end - start)
        // Reversed ranking makes this a min-heap whose head is the weakest kept entry. start !=
        // end and limit > 0 keep the capacity at least 1.
        val selected = PriorityQueue<Entry>(minOf(limit, end - start), RANKING.reversed())
        for (entry in range) {
            // A word equal to the prefix is not offered; only longer completions are.
            if (entry.word.length == base.length) continue
            if (selected.size < limit) selected += entry
            else if (RANKING.compare(entry, selected.peek()) < 0) {
                selected.poll()
                selected += entry
            }
        }
        // A single capital is treated as capitalization: "Th" gives "These", "TH" gives "THESE",
        // and "T" gives "The".
        val uppercase = prefix.length > 1 && prefix.all { it.isUpperCase() }
        return selected.sortedWith(RANKING).map { entry ->
            if (uppercase) entry.word.uppercase() else prefix + entry.word.substring(prefix.length)
        }
    }

    private fun lowerBound(value: String): Int {
        var low = 0
        var high = entries.size
        while (low < high) {
            // The unsigned shift halves the sum without overflowing past Int.MAX_VALUE.
            val middle = (low + high) ushr 1
            if (entries[middle].word < value) low = middle + 1 else high = middle
        }
        return low
    }

    companion object {
        private val RANKING = compareByDescending(Entry::score).thenBy(Entry::word)
        private fun parse(reader: Reader): List<Entry> {
            val best = HashMap<String, Int>()
            reader.buffered().use { buffered ->
                for (line in buffered.lineSequence()) {
                    if (line.isBlank() || line.startsWith('#')) continue
                    val first = line.indexOf('\t')
                    // A line must have exactly two tab-separated fields with a non-empty word.
                    if (first <= 0 || line.indexOf('\t', first + 1) >= 0) continue
                    val word = line.substring(0, first)
                    if (word.length !in 2..MAX_WORD_LENGTH) continue
                    if (word.any { it !in 'a'..'z' }) continue
                    val score = line.substring(first + 1).toIntOrNull() ?: continue
                    // Non-positive scores are dropped, and a repeated word keeps its highest
                    // score.
                    if (score > 0) best[word] = maxOf(score, best[word] ?: 0)
                }
            }
            return best.map { Entry(it.key, it.value) }
        }

        const val MAX_WORD_LENGTH = 40
    }
}
