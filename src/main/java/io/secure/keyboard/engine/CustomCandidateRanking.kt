package io.secure.keyboard.engine

/**
 * Merges custom entries into the baseline candidates: the top baseline
 * candidate stays first, custom entries whose normalized reading matches the
 * query exactly follow, then the rest of the baseline, then custom entries
 * whose reading starts with the query. Candidates containing CJK Extension B
 * characters are moved to the end.
 */
object CustomCandidateRanking {
    fun <T> merge(query: String, baseline: List<String>, custom: List<T>, reading: (T) -> String, text: (T) -> String): List<String> {
        val normalizedQuery = normalizeCode(query)
        // If the query normalizes to nothing, custom entries are ignored.
        if (normalizedQuery.isEmpty()) return baseline.distinct().extensionBLast()
        val exact = ArrayList<String>()
        val prefix = ArrayList<String>()
        custom.forEach { item ->
            val normalized = normalizeCode(reading(item))
            if (normalized == normalizedQuery) exact.add(text(item))
            else if (normalized.startsWith(normalizedQuery)) prefix.add(text(item))
        }
        // A LinkedHashSet keeps first-insertion order, so a duplicate stays at its earliest
        // position. This is why re-adding the top baseline candidate has no effect.
        return LinkedHashSet<String>().apply {
            baseline.firstOrNull()?.let(::add)
            addAll(exact)
            addAll(baseline)
            addAll(prefix)
        }.toList().extensionBLast()
    }

    private fun List<String>.extensionBLast(): List<String> {
        val main = ArrayList<String>(size)
        val extension = ArrayList<String>()
        for (candidate in this) {
            var index = 0
            var hasExtensionB = false
            while (index < candidate.length) {
                val scalar = Character.codePointAt(candidate, index)
                // One code point in this block is enough to move the whole candidate.
                if (scalar in 0x20000..0x2A6DF) {
                    hasExtensionB = true
                    break
                }
                index += Character.charCount(scalar)
            }
            if (hasExtensionB) extension.add(candidate) else main.add(candidate)
        }
        // Relative order inside each group is preserved, and the receiver is returned when nothing
        // moves.
        if (extension.isEmpty()) return this
        main.addAll(extension)
        return main
    }

    private fun normalizeCode(value: String): String = buildString(value.length) {
        // Lowercasing happens first, so an uppercase Ü also becomes 'v'. Whitespace and
        // apostrophes are dropped.
        for (ch in value.lowercase().replace('ü', 'v')) {
            if (!ch.isWhitespace() && ch != '\'') append(ch)
        }
    }
}
