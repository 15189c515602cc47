/*
 * Reads a whole stream as strict UTF-8 text up to a character cap, returning either all of it or
 * throwing. Oversize input throws IllegalArgumentException, and malformed bytes become an
 * IllegalStateException with a message.
 */
package io.secure.keyboard.data

import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

object DictionaryTextReader {
    fun read(input: InputStream, maxCharacters: Int = ContentStore.MAX_DICTIONARY_CHARACTERS): String {
        // A cap of 0 still accepts empty input and returns an empty string.
        require(maxCharacters >= 0)
        try {
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val reader = InputStreamReader(input, decoder).buffered()
            return reader.use { source ->
                val output = StringBuilder()
                val buffer = CharArray(8_192)
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    // Checked before appending, so the result never exceeds maxCharacters; with a
                    // cap of 10 and 8 characters already read, a 3-character chunk fails.
                    require(read <= maxCharacters - output.length) {
                        "词库文件超过 400 万字符限制，请拆分后重试。本次未导入任何词条。"
                    }
                    output.append(buffer, 0, read)
                }
                output.toString()
            }
        } catch (_: CharacterCodingException) {
            error("文件不是有效的 UTF-8 文本，请转换为 UTF-8 后重试。本次未导入任何词条。")
        }
    }
}
