/*
 * Trims a final recognized segment and appends a full-width comma unless it already ends in
 * punctuation; blank input yields "".
 */
package io.secure.keyboard.voice

internal object VoiceSegmentFormatter {
  fun formatFinalSegment(rawText: String): String {
    val text = rawText.trim()
    if (text.isEmpty()) return ""
    // codePointBefore reads the last code point whole, so a trailing supplementary character is
    // classified correctly; "好" becomes "好，" while "好。" is kept.
    return when (Character.getType(text.codePointBefore(text.length))) {
      Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
      Character.FINAL_QUOTE_PUNCTUATION.toInt(),
      Character.DASH_PUNCTUATION.toInt(),
      Character.START_PUNCTUATION.toInt(),
      Character.END_PUNCTUATION.toInt(),
      Character.CONNECTOR_PUNCTUATION.toInt(),
      Character.OTHER_PUNCTUATION.toInt() -> text
      else -> "$text，"
    }
  }
}
