/*
 * Names the two dictionaries with their storage keys and validates a word/reading pair. It throws
 * IllegalArgumentException with a user-facing message on the first rule broken.
 */
package io.secure.keyboard.data

/**
 * storageKey values match the dictionary section names that ContentBackupReader expects.
 */
enum class DictionaryKind(internal val storageKey: String) {
    CHINESE("dictionary"),
    ENGLISH("englishDictionary");

    internal fun validateEntry(word: String, reading: String) {
        if (this == CHINESE) {
            require(word.isNotBlank() && reading.isNotBlank() &&
                listOf(word, reading).none { value -> value.any { it == '\t' || it == '\n' || it == '\r' } }) {
                "词语和拼音／编码不能为空，且不能包含制表符或换行"
            }
            return
        }
        // English readings must be 1 to 40 ASCII letters, so "abc" passes while "a b" or "é" fail.
        require(reading.length in 1..MAX_ENGLISH_CODE_LENGTH && reading.all { it in 'a'..'z' || it in 'A'..'Z' }) {
            "英文编码须为 1–$MAX_ENGLISH_CODE_LENGTH 个英文字母（A–Z 或 a–z），不能包含空格或其他字符"
        }
        require(word.isNotBlank() && word.none { it == '\t' || it == '\n' || it == '\r' }) {
            "英文词条内容不能为空，且不能包含制表符或换行"
        }
        // first and last cannot throw here because a blank word was already rejected; "ice cream"
        // passes, " ice" fails.
        require(!word.first().isWhitespace() && !word.last().isWhitespace()) {
            "英文词条内容的开头和结尾不能包含空白；中间可以保留空格"
        }
    }

    private companion object {
        private const val MAX_ENGLISH_CODE_LENGTH = 40
    }
}
