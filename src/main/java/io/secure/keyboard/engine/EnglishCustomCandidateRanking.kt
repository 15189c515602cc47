package io.secure.keyboard.engine

/**
 * Merges custom English words into the baseline candidates. Only queries and
 * readings made of 1 to 40 ASCII letters take part; matching ignores case.
 * The top baseline candidate stays first, exact custom matches follow, then
 * the rest of the baseline, then custom words whose reading starts with the
 * query.
 */
object EnglishCustomCandidateRanking {
    fun <T> merge(query: String, baseline: List<String>, custom: List<T>, reading: (T) -> String, text: (T) -> String): List<String> {
        // Queries that are not 1 to 40 ASCII letters only deduplicate the baseline.
        if (!query.isCode()) return baseline.distinct()
        val exact = ArrayList<String>()
        val prefix = ArrayList<String>()
        val normalizedQuery = query.lowercase()
        custom.forEach { item ->
            val itemReading = reading(item)
            // Readings that fail the same letter check are never matched.
            if (itemReading.isCode()) {
                val normalizedReading = itemReading.lowercase()
                when {
                    normalizedReading == normalizedQuery -> exact.add(text(item))
                    normalizedReading.startsWith(normalizedQuery) -> prefix.add(text(item))
                }
            }
        }
        // Deduplication compares texts exactly, so texts differing only in case are both kept.
        return LinkedHashSet<String>().apply {
            baseline.firstOrNull()?.let(::add)
            addAll(exact)
            addAll(baseline)
            addAll(prefix)
        }.toList()
    }

    private fun String.isCode(): Boolean = length in 1..40 && all { it in 'a'..'z' || it in 'A'..'Z' }
}
