/*
 * Converts traditional Chinese text to simplified, using two tab-separated dictionaries from the
 * app's assets that are loaded once and cached. simplify scans by greedy longest match against
 * that table and copies unmatched characters through unchanged. maxLength, set when the table is
 * built, bounds the match window.
 */
package io.secure.keyboard.voice

import android.content.Context

internal object VoiceChineseNormalizer {
  /**
   * Double-checked locking: the first caller builds the table under the lock, and later callers
   * read this volatile field without locking.
   */
  @Volatile private var table: Map<String, String>? = null
  private var maxLength = 1

  private fun mappings(context: Context): Map<String, String> {
    table?.let {
      return it
    }
    synchronized(this) {
      table?.let {
        return it
      }
      // Later dictionaries override earlier entries with the same key.
      val built =
          buildMap {
            for (asset in listOf("TSCharacters.txt", "TSPhrases.txt")) {
              context.assets.open("chinese/$asset").bufferedReader().useLines { lines ->
                lines
                    .filter { it.isNotBlank() && !it.startsWith("#") }
                    .forEach {
                      // limit = 2 splits only at the first tab; the value keeps just its first
                      // space-separated candidate, e.g. "a\tb c" maps a to b.
                      val fields = it.split('\t', limit = 2)
                      // One malformed line fails the whole load, and table stays null, so the next
                      // call tries again.
                      require(fields.size == 2) { "繁简字典格式错误" }
                      put(fields[0], fields[1].substringBefore(' '))
                    }
              }
            }
          }
      // Assigned before the volatile write of table, so a thread that sees the table also sees its
      // maxLength.
      maxLength = built.keys.maxOf { it.length }
      table = built
      return built
    }
  }

  fun simplify(context: Context, text: String): String {
    // Text with no character at or above U+2E80 is returned as the same instance, and the
    // dictionaries are never loaded for it.
    if (text.none { it.code >= 0x2e80 }) return text
    val mapping = mappings(context)
    val output = StringBuilder(text.length)
    var index = 0
    // Greedy longest match: try the longest known key first at each position.
    while (index < text.length) {
      var converted = false
      // The window shrinks near the end: with maxLength 5 and two characters left, it tries 2 and
      // then 1.
      for (length in minOf(maxLength, text.length - index) downTo 1) {
        val source = text.substring(index, index + length)
        mapping[source]?.let {
          output.append(it)
          index += length
          converted = true
        }
        if (converted) break
      }
      if (!converted) output.append(text[index++])
    }
    return output.toString()
  }
}
