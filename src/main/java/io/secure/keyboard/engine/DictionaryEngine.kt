/*
 * Looks up Chinese input candidates for typed Wubi codes and pinyin, with English completion
 * passed through to an optional lexicon. The constructor parses tab-separated dictionaries once
 * into lookup maps keyed by code. `candidates` then fills one ordered map in priority order:
 * built-in match, exact Wubi, exact pinyin, fuzzy pinyin, phrases composed from shorter entries,
 * and Wubi prefix matches. A `CompactWubiTable`, when given, replaces the parsed Wubi maps.
 */
package io.secure.keyboard.engine

import java.io.BufferedReader
import java.io.Reader
import java.util.Locale
import kotlin.math.ln

/**
 * The primary constructor is private, so each public constructor supplies exactly one Wubi source:
 * a reader, or a compact table with a null reader.
 */
class DictionaryEngine private constructor(
    wubi: Reader?,
    pinyin: Reader,
    private val englishLexicon: EnglishLexicon?,
    private val compactWubi: CompactWubiTable?
) {
    constructor(wubi: Reader, pinyin: Reader, englishLexicon: EnglishLexicon? = null) : this(wubi, pinyin, englishLexicon, null)
    constructor(wubi: CompactWubiTable, pinyin: Reader, englishLexicon: EnglishLexicon? = null) : this(null, pinyin, englishLexicon, wubi)

    val wubiEntryCount: Int
    val pinyinEntryCount: Int
    /**
     * Every map below keeps its buckets in descending weight order, because `parse` sorts before
     * grouping.
     */
    private val wubiExact: Map<String, List<Entry>>
    private val wubiPrefixes: Map<String, List<Entry>>
    private val pinyinExact: Map<String, List<Entry>>
    private val fuzzyExact: Map<String, List<Entry>>
    private val syllables: Map<String, List<Entry>>

    private data class Entry(val text: String, val code: String, val weight: Long)

    init {
        // Without a compact table the reader must be present. With a compact table, the parsed
        // Wubi maps stay empty and lookups go to the table.
        val parsedWubi = if (compactWubi == null) parse(requireNotNull(wubi)) else emptyList()
        wubiEntryCount = compactWubi?.entryCount ?: parsedWubi.size
        wubiExact = groupEntries(parsedWubi) { compact(it.code) }
        // Prefix buckets cover every proper prefix of a code but not the full code. For "abcd" the
        // keys are "a", "ab" and "abc".
        wubiPrefixes = prefixEntries(parsedWubi)
        val parsedPinyin = parse(pinyin)
        pinyinEntryCount = parsedPinyin.size
        pinyinExact = groupEntries(parsedPinyin) { compact(it.code) }
        fuzzyExact = groupEntries(parsedPinyin) { fuzzyKey(it.code) }
        // Holds only single-character entries with one-syllable codes, for example one character
        // under "ni". `composePinyin` builds explicit phrases syllable by syllable from these.
        syllables = groupEntries(
            parsedPinyin,
            include = { !it.code.contains(' ') && it.text.codePointCount(0, it.text.length) == 1 },
            key = { compact(it.code) }
        )
    }

    fun exactWubi(code: String, limit: Int = 40): List<Candidate> {
        // Wubi codes are 1 to 4 lowercase letters. Any other input returns nothing, without
        // touching either backend.
        if (limit <= 0 || code.isEmpty() || code.length > 4 || code.any { it !in 'a'..'z' }) return emptyList()
        compactWubi?.let { return it.exact(code, limit) }
        val entries = wubiExact[code].orEmpty()
        return entries.asSequence()
            .distinctBy(Entry::text)
            .take(limit)
            .map { Candidate(it.text, it.code, Source.WUBI) }
            .toList()
    }

    fun candidates(
        code: String,
        fuzzyPinyin: Boolean = true,
        limit: Int = 40,
        fuzzyPairs: Set<String> = DEFAULT_FUZZY_PAIRS,
        allExactWubi: Boolean = false
    ): List<Candidate> {
        if (limit <= 0) return emptyList()
        // 'ü' is typed as 'v', matching how pinyin codes are stored.
        val raw = code.lowercase(Locale.ROOT).replace('ü','v')
        // Only letters, apostrophes and spaces are accepted, up to 64 characters. Apostrophes and
        // spaces mark syllable breaks.
        if (raw.length > 64 || !raw.all { it in 'a'..'z' || it == '\'' || it == ' ' }) return emptyList()
        val query = compact(raw)
        if (query.isEmpty()) return emptyList()
        val compact = compactWubi
        // For a full 4-letter code with `allExactWubi`, the limit grows to fit every exact Wubi
        // match. For example, limit 40 with 55 exact matches gives 55.
        val resultLimit = if (allExactWubi && query.length == 4) {
            maxOf(limit, compact?.exactCandidateCount(query) ?: wubiExact[query].orEmpty().size)
        } else {
            limit
        }
        // Keyed by text, so the first source to supply a text keeps it. Insertion order is the
        // order the sources are queried, which becomes the result order.
        val out = LinkedHashMap<String, Candidate>()
        BuiltinExactDictionary.lookup(raw)?.let { out[it] = Candidate(it, query, Source.BUILTIN) }
        if (compact == null) {
            addCandidates(out, resultLimit, wubiExact[query], Source.WUBI)
        } else {
            compact.exact(query, resultLimit).forEach { out.putIfAbsent(it.text, it) }
        }
        val separatedPinyin = raw.contains('\'') || raw.contains(' ')
        val spacedPinyin = raw.split('\'', ' ').filter { it.isNotEmpty() }.joinToString(" ")
        // When the user typed breaks, a stored code must split the same way. "xi'an" matches code
        // "xi an" but not "xian".
        val exactPinyin = pinyinExact[query]?.filter { !separatedPinyin || it.code == spacedPinyin }
        addCandidates(out, resultLimit, exactPinyin, Source.PINYIN)
        if (fuzzyPinyin && fuzzyPairs.isNotEmpty()) {
            // "r_l" is handled separately by `matchesRL`, because a blanket r-to-l rewrite cannot
            // be limited to syllable initials.
            val pairsWithoutRL = fuzzyPairs - "r_l"
            val fuzzyQuery = fuzzyInputKey(raw, pairsWithoutRL)
            val spacedFuzzyQuery = if (separatedPinyin) {
                spacedPinyin.split(' ').map { fuzzySyllable(it, pairsWithoutRL) }
            } else {
                emptyList()
            }
            // The bucket is fetched with every fuzzy pair applied, so it is a superset. Entries
            // are then kept if they match under the user's pairs, syllable by syllable when breaks
            // were typed. Entries also pass through the r/l syllable matcher when the user enabled
            // "r_l".
            val fuzzy = fuzzyExact[fuzzyInputKey(raw)].orEmpty().filter {
                (fuzzyInputKey(it.code, pairsWithoutRL) == fuzzyQuery &&
                    (!separatedPinyin || it.code.split('\'', ' ').map { syllable ->
                        fuzzySyllable(syllable, pairsWithoutRL)
                    } == spacedFuzzyQuery)) ||
                    ("r_l" in fuzzyPairs && matchesRL(raw, it.code, pairsWithoutRL))
            }
            addCandidates(out, resultLimit, fuzzy, Source.PINYIN)
        }
        // No exact pinyin phrase: try to assemble one from shorter entries.
        if (exactPinyin.isNullOrEmpty() && query.length >= 4) {
            composePinyin(raw).forEach { text ->
                if (out.size < resultLimit) out.putIfAbsent(text, Candidate(text, raw, Source.PINYIN))
            }
        }
        // The parsed path relies on `addCandidates` to stop at the limit. The compact path checks
        // the limit before and while adding.
        if (compact == null) {
            addCandidates(out, resultLimit, wubiPrefixes[query], Source.WUBI)
        } else if (out.size < resultLimit) {
            compact.prefix(query, resultLimit).forEach { if (out.size < resultLimit) out.putIfAbsent(it.text, it) }
        }
        return out.values.toList()
    }

    /**
     * Stops once the map reaches `limit`. Texts already present are not replaced, so earlier
     * sources win.
     */
    private fun addCandidates(out: MutableMap<String, Candidate>, limit: Int, entries: List<Entry>?, source: Source) {
        entries ?: return
        for (entry in entries) {
            if (out.size >= limit) break
            out.putIfAbsent(entry.text, Candidate(entry.text, entry.code, source))
        }
    }

    /**
     * Returns an empty list when no lexicon was supplied. Each candidate's code is the typed
     * prefix.
     */
    fun completeEnglish(prefix: String, limit: Int = 8): List<Candidate> = englishLexicon
        ?.complete(prefix, limit)
        ?.map { Candidate(it, prefix, Source.ENGLISH) }
        ?: emptyList()

    /**
     * A partial phrase: its text so far, summed score, and number of entries joined.
     */
    private data class Path(val text: String, val score: Double, val count: Int)

    private fun composePinyin(raw: String): List<String> {
        val explicit = raw.split('\'', ' ').filter { it.isNotEmpty() }
        if (explicit.size > 1) {
            // Beam search over explicit syllables: up to 3 characters per syllable, keeping the
            // best 6 paths after each step. Any syllable with no entry yields no phrase.
            var paths = listOf(Path("", 0.0, 0))
            for (part in explicit) {
                val parts = syllables[part] ?: return emptyList()
                paths = paths.flatMap { path ->
                    parts.take(3).map { Path(path.text + it.text, path.score + score(it), path.count + 1) }
                }.sortedByDescending { it.score }.take(6)
            }
            return paths.map { it.text }
        }
        // Unseparated input: segment it over known pinyin codes, keeping the best paths per end position.
        val query = compact(raw)
        // `best[i]` holds up to 6 distinct paths that consume exactly the first i characters of
        // the query.
        val best = Array(query.length + 1) { emptyList<Path>() }
        best[0] = listOf(Path("", 0.0, 0))
        for (start in query.indices) {
            if (best[start].isEmpty()) continue
            // Each segment spans at most 24 characters.
            val end = minOf(query.length, start + 24)
            for (finish in start + 1..end) {
                val parts = pinyinExact[query.substring(start, finish)] ?: continue
                val prefixPaths = best[start]
                // Each segment costs 20, so splits into fewer, longer entries rank higher. For
                // weights 99 and 9, "ni"+"hao" scores ln 100 + ln 10 − 40 ≈ −35.4.
                val expanded = prefixPaths.flatMap { path ->
                    parts.take(3).map { Path(path.text + it.text, path.score + score(it) - 20.0, path.count + 1) }
                }
                best[finish] = (best[finish] + expanded)
                    .sortedByDescending { it.score }
                    .distinctBy(Path::text)
                    .take(6)
            }
        }
        // Only multi-entry paths are kept. A single entry covering the whole query would be an
        // exact match, which was already looked up.
        return best[query.length].filter { it.count > 1 }.map { it.text }
    }

    /**
     * Log scale keeps heavy weights from dominating. Weight 0 scores 0 and weight 99 scores about
     * 4.6.
     */
    private fun score(entry: Entry): Double = ln(1.0 + entry.weight)

    companion object {
        val DEFAULT_FUZZY_PAIRS = setOf("zh_z", "ch_c", "sh_s", "n_l", "f_h", "an_ang", "en_eng", "in_ing")
        private val ALL_FUZZY_PAIRS = DEFAULT_FUZZY_PAIRS + "r_l"
        private val N_BEFORE_VOWEL = Regex("n(?=[aeiouv])")
        // Pinyin syllables starting with r, l or n. `matchesRLSyllable` applies its r-to-l
        // equivalence only when both syllables are in this set.
        private val R_L_N_SYLLABLES = "ran rang rao re ren reng ri rong rou ru rua ruan rui run ruo la lai lan lang lao le lei leng li lia lian liang liao lie lin ling liu lo long lou lu luan lun luo lv lve na nai nan nang nao ne nei nen neng ni nian niang niao nie nin ning niu nong nou nu nuan nun nuo nv nve".split(' ').toSet()

        private fun compact(code: String) = code.replace(" ", "").replace("'", "")

        private fun groupEntries(
            entries: List<Entry>,
            include: (Entry) -> Boolean = { true },
            key: (Entry) -> String
        ): Map<String, List<Entry>> {
            val result = LinkedHashMap<String, ArrayList<Entry>>()
            for (entry in entries) {
                // Entries are appended in input order, so each bucket keeps the weight ordering
                // from `parse`.
                if (include(entry)) result.getOrPut(key(entry)) { ArrayList(1) }.add(entry)
            }
            result.values.forEach(ArrayList<Entry>::trimToSize)
            return result
        }

        private fun prefixEntries(entries: List<Entry>): Map<String, List<Entry>> {
            val result = LinkedHashMap<String, ArrayList<Entry>>()
            for (entry in entries) {
                for (size in 1 until entry.code.length) {
                    val prefix = entry.code.take(size)
                    val bucket = result.getOrPut(prefix) { ArrayList(1) }
                    // Each prefix bucket is capped at 30 entries; with weight-sorted input these
                    // are the 30 heaviest.
                    if (bucket.size < 30) bucket.add(entry)
                }
            }
            result.values.forEach(ArrayList<Entry>::trimToSize)
            return result
        }

        // Entries start after the "..." header line; results are sorted by descending weight.
        private fun parse(reader: Reader): List<Entry> {
            // `useLines` consumes the whole reader and closes it. Lines before the first "..."
            // line are ignored.
            val buffered = reader as? BufferedReader ?: reader.buffered(8192)
            return buffered.useLines { lines ->
                var inEntries = false
                lines.mapNotNull { line ->
                    if (line.trim() == "...") {
                        inEntries = true
                        null
                    } else if (!inEntries || line.startsWith('#') || line.isBlank()) {
                        null
                    } else {
                        val fields = line.split('\t')
                        // Fields are text, code and an optional weight, which defaults to 0 when
                        // missing or non-numeric. Codes may contain only lowercase letters and
                        // spaces.
                        if (fields.size < 2 || fields[1].any { it !in 'a'..'z' && it != ' ' }) null
                        else Entry(fields[0], fields[1], fields.getOrNull(2)?.toLongOrNull() ?: 0L)
                    }
                }.toList().sortedByDescending(Entry::weight)
            }
        }

        // Rewrites the initial first, then the final, and only for pairs in `pairs`. With all
        // pairs, "zhang" becomes "zang" and then "zan".
        private fun fuzzySyllable(syllable: String, pairs: Set<String>): String = syllable
            .let { value ->
                listOf(
                    Triple("zh_z", "zh", "z"),
                    Triple("ch_c", "ch", "c"),
                    Triple("sh_s", "sh", "s"),
                    Triple("n_l", "n", "l"),
                    Triple("f_h", "f", "h")
                ).fold(value) { current, (pair, from, to) ->
                    if (pair !in pairs || !current.startsWith(from)) current else to + current.drop(from.length)
                }
            }
            .let { value ->
                listOf(
                    Triple("an_ang", "ang", "an"),
                    Triple("en_eng", "eng", "en"),
                    Triple("in_ing", "ing", "in")
                ).fold(value) { current, (pair, from, to) ->
                    if (pair !in pairs || !current.endsWith(from)) current else current.dropLast(from.length) + to
                }
            }

        private fun fuzzyKey(code: String): String = fuzzyInputKey(code)

        private fun matchesRLSyllable(
            typed: String,
            stored: String,
            pairs: Set<String>
        ): Boolean {
            // Both syllables pass through the same fuzzy rules before any r/l handling.
            val typedFuzzy = fuzzySyllable(typed, pairs)
            val storedFuzzy = fuzzySyllable(stored, pairs)
            if (typedFuzzy == storedFuzzy) return true
            // The r-to-l equivalence only applies when both syllables are real r/l/n syllables, so
            // arbitrary substrings cannot match through it.
            if (typed !in R_L_N_SYLLABLES || stored !in R_L_N_SYLLABLES) return false
            fun canonical(value: String): String {
                // A leading 'r' becomes 'l' before fuzzing. "ran" and "lan" both canonicalize to
                // "lan".
                val canonicalValue = if (value.startsWith('r')) "l" + value.drop(1) else value
                return fuzzySyllable(canonicalValue, pairs)
            }
            return canonical(typed) == canonical(stored)
        }

        // Checks whether the typed input can be split into syllables matching the stored code.
        private fun matchesRL(raw: String, code: String, pairs: Set<String>): Boolean {
            val syllables = code.split('\'', ' ').filter { it.isNotEmpty() }
            if (raw.contains(' ') || raw.contains('\'')) {
                val query = raw.split('\'', ' ').filter { it.isNotEmpty() }
                return query.size == syllables.size && query.indices.all { i ->
                    matchesRLSyllable(query[i], syllables[i], pairs)
                }
            }
            // `starts[i]` is true when the syllables handled so far can consume exactly `raw[0,
            // i)`. With "ranhou" and code "lan hou", index 3 is reached after "lan" and index 6
            // after "hou", so the match succeeds.
            var starts = BooleanArray(raw.length + 1).also { it[0] = true }
            for (syllable in syllables) {
                val next = BooleanArray(raw.length + 1)
                for (start in 0 until raw.length) {
                    if (!starts[start]) continue
                    // Each typed syllable is tried at lengths 1 to 6.
                    val maxLength = minOf(raw.length, start + 6)
                    for (end in start + 1..maxLength) {
                        if (matchesRLSyllable(raw.substring(start, end), syllable, pairs)) next[end] = true
                    }
                }
                starts = next
            }
            return starts[raw.length]
        }

        // Rewrites apply across the whole string, not per syllable, and in this order. With all
        // pairs, "zhang" → "zang" → "zan". The n_l rule only changes an n that is followed by a
        // vowel, so "nan" becomes "lan".
        private fun fuzzyInputKey(raw: String, pairs: Set<String> = ALL_FUZZY_PAIRS): String = compact(raw)
            .let { if ("zh_z" in pairs) it.replace("zh", "z") else it }
            .let { if ("ch_c" in pairs) it.replace("ch", "c") else it }
            .let { if ("sh_s" in pairs) it.replace("sh", "s") else it }
            .let { if ("n_l" in pairs) it.replace(N_BEFORE_VOWEL, "l") else it }
            .let { if ("r_l" in pairs) it.replace('r', 'l') else it }
            .let { if ("f_h" in pairs) it.replace("f", "h") else it }
            .let { if ("an_ang" in pairs) it.replace("ang", "an") else it }
            .let { if ("en_eng" in pairs) it.replace("eng", "en") else it }
            .let { if ("in_ing" in pairs) it.replace("ing", "in") else it }
    }
}
