/*
 * Builds a map from each keyword to its emoji once, from the reader's lines. appendTo looks up the
 * first three suggested words and puts the matching emoji right after them.
 */
package io.secure.keyboard.engine

import java.io.Reader

/**
 * Reverse index from keyword to emoji, read from tab-separated lines that hold
 * an emoji followed by its keywords.
 */
class EmojiLexicon(reader: Reader) {
    private val byKeyword: Map<String, List<String>>

    init {
        val mutable = mutableMapOf<String, List<String>>()
        reader.useLines { lines ->
            lines.filter { it.isNotBlank() }.forEach { line ->
                val parts = line.split('	')
                // Each line needs an emoji and at least one keyword, or init throws.
                require(parts.size >= 2)
                val emoji = parts.first()
                // Each emoji is kept once per keyword, in first-seen order.
                parts.drop(1).forEach { keyword ->
                    mutable[keyword] = ((mutable[keyword] ?: emptyList()) + emoji).distinct()
                }
            }
        }
        byKeyword = mutable
    }

    fun appendTo(words: List<String>): List<String> {
        // Emoji already in the list are dropped and repeats removed; for example, [a, b, c, d]
        // with emoji X for b gives [a, b, c, X, d].
        val emoji = words.take(3).flatMap { byKeyword[it] ?: emptyList() }.filterNot(words.toSet()::contains).toCollection(LinkedHashSet())
        return if (emoji.isEmpty()) words else words.take(3) + emoji + words.drop(3)
    }
}
