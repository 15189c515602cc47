/*
 * Tests ContentStore on the Robolectric application. The first test fills the store, writes a
 * backup, clears the store and restores it. The result must equal the earlier state exactly, and
 * every damaged backup must throw and leave the store unchanged. The second test feeds
 * DictionaryTextReader text with a byte-order mark, a header row and CRLF endings, then checks
 * import counts, rejection of a malformed file, separate English entries, export text and
 * rejection of invalid UTF-8.
 */
package io.secure.keyboard.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class ContentStoreTest {
    private val store = ContentStore(RuntimeEnvironment.getApplication())

    /**
     * Phrases, the default dictionary, the English dictionary and the AI presets, in one list, so
     * a single equality check compares all four.
     */
    private fun snapshot() = listOf(store.phrases(), store.dictionary(), store.dictionary(DictionaryKind.ENGLISH), store.aiPresets())

    @Test
    fun backupRestoresIntoAClearedStoreAndACorruptOneChangesNothing() {
        store.addPhrase("下午三点开会")
        store.addPhrase("谢谢")
        // Pins the last phrase so that the pinned flag must also survive the round trip.
        store.setPhrasePinned(store.phrases().last().id, true)
        store.addDictionary("你好", "nihao")
        store.addDictionary("on my way", "omw", DictionaryKind.ENGLISH)
        store.saveAiPreset(null, "润色", "把文字改得更通顺", "high")
        val saved = snapshot()
        val backup = ByteArrayOutputStream().also(store::writeBackup).toByteArray()

        store.clearAll()
        // All four lists must be empty here, otherwise the equality after the restore could pass
        // without the restore doing anything.
        assertTrue(snapshot().all { it.isEmpty() })
        store.restoreBackup(ByteArrayInputStream(backup))
        assertEquals(saved, snapshot())

        // The added phrase makes the live state differ from the backup, so any partial restore
        // before a throw would show in the comparison that follows.
        store.addPhrase("新的")
        val before = snapshot()
        val text = String(backup, Charsets.UTF_8)
        // Three damaged copies: the text cut short by two characters, the English reading changed
        // to contain spaces, and the preset's "high" value changed to "max". Each must throw and
        // leave the store as it was.
        for (corrupt in listOf(text.dropLast(2), text.replace("\"omw\"", "\"o m w\""), text.replace("\"high\"", "\"max\""))) {
            assertThrows(Exception::class.java) { store.restoreBackup(ByteArrayInputStream(corrupt.toByteArray())) }
            assertEquals(before, snapshot())
        }
    }

    @Test
    fun importReadsBomHeaderAndCrlfAndRefusesALineWithoutTab() {
        fun read(text: String) = DictionaryTextReader.read(ByteArrayInputStream(text.toByteArray()))
        // The BOM and the word/reading header line are skipped and the CRLF endings are accepted,
        // which leaves two entries.
        assertEquals(2, store.importDictionary(read("\uFEFFword\treading\r\n你好\tnihao\r\n世界\tshijie\r\n")))
        assertEquals(listOf("你好" to "nihao", "世界" to "shijie"), store.dictionary().map { it.word to it.reading })

        val error = assertThrows(IllegalArgumentException::class.java) {
            // The second line uses a space instead of a tab, so the whole import is refused and
            // even the valid first line is not added; the size stays 2.
            store.importDictionary(read("早上\tzaoshang\n晚上 wanshang\n"), store.captureDictionaryEpoch())
        }
        assertEquals("每行应为「词语 + 制表符 + 拼音／编码」", error.message)
        assertEquals(2, store.dictionary().size)
        // Export writes the header first and joins lines with \n, with no trailing newline.
        assertEquals("word\treading\n你好\tnihao\n世界\tshijie", store.exportDictionary())

        val english = "word\treading\nhello world\thw\n"
        assertEquals(1, store.importDictionary(read(english), kind = DictionaryKind.ENGLISH))
        // A reading of h1 is refused for the English kind, while the hw entry above was accepted.
        assertThrows(IllegalArgumentException::class.java) { store.importDictionary(read("hi\th1\n"), kind = DictionaryKind.ENGLISH) }
        assertEquals(english.trimEnd(), store.exportDictionary(DictionaryKind.ENGLISH))
        val notUtf8 = assertThrows(IllegalStateException::class.java) {
            // 0xC3 starts a two-byte UTF-8 sequence but 0x28 is not a continuation byte. The
            // reader therefore throws IllegalStateException, with a message saying nothing was
            // imported.
            DictionaryTextReader.read(ByteArrayInputStream(byteArrayOf(0xC3.toByte(), 0x28)))
        }
        assertEquals("文件不是有效的 UTF-8 文本，请转换为 UTF-8 后重试。本次未导入任何词条。", notUtf8.message)
    }
}
