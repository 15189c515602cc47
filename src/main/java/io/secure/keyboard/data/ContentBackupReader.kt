/*
 * Parses a content backup from a byte stream into a JSONObject under a strict schema. The text
 * must be strict UTF-8 and stay under a total character cap. The root must hold exactly the fields
 * format, version and data, and data must hold exactly four sections of flat objects whose fields
 * are whitelisted and length-capped. read walks the root with a streaming JsonReader and passes
 * the data object to readData. Any violation throws, so a caller gets either a fully checked tree
 * or an exception.
 */
package io.secure.keyboard.data

import android.util.JsonReader
import android.util.JsonToken
import java.io.FilterReader
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.CodingErrorAction
import org.json.JSONArray
import org.json.JSONObject

internal object ContentBackupReader {

    fun read(input: InputStream): JSONObject {
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        // Rejects backups whose decoded text exceeds the character cap.
        val bounded = object : FilterReader(InputStreamReader(input, decoder)) {
            // Running count of decoded characters handed to JsonReader, summed across all chunk
            // reads.
            var total = 0L

            override fun read(buffer: CharArray, offset: Int, length: Int): Int {
                val read = super.read(buffer, offset, length)
                if (read > 0) {
                    total += read
                    // Checked after each chunk, so reading stops with an exception on the chunk
                    // that pushes the total past 12,000,000 characters.
                    require(total <= MAX_INPUT_CHARACTERS)
                }
                return read
            }
        }
        return JsonReader(bounded).use { reader ->
            val root = JSONObject()
            val rootFields = mutableSetOf<String>()
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                // A repeated root key fails here, before its value is read.
                require(rootFields.add(key))
                when (key) {
                    "format" -> {
                        require(reader.peek() == JsonToken.STRING)
                        require(reader.nextString() == "skey-content-backup")
                        root.put(key, "skey-content-backup")
                    }
                    "version" -> {
                        require(reader.peek() == JsonToken.NUMBER)
                        // nextString on a number token returns its literal text, so only 1 passes;
                        // 1.0 or 1e0 fail.
                        require(reader.nextString() == "1")
                        root.put(key, 1)
                    }
                    "data" -> root.put(key, readData(reader))
                    else -> error("Unknown backup field")
                }
            }
            reader.endObject()
            // Duplicates were already rejected, so this equality requires each of the three root
            // fields exactly once.
            require(rootFields == setOf("format", "version", "data"))
            // Rejects any content after the root object.
            require(reader.peek() == JsonToken.END_DOCUMENT)
            root
        }
    }

    private fun readData(reader: JsonReader): JSONObject {
        val data = JSONObject()
        val seen = mutableSetOf<String>()
        val expected = setOf("dictionary", "englishDictionary", "phrases", "aiPresets")
        reader.beginObject()
        while (reader.hasNext()) {
            val section = reader.nextName()
            // Unknown or repeated section names fail immediately; missing sections are caught at
            // the end.
            require(section in expected && seen.add(section))
            val values = JSONArray()
            // Presets are capped at 100 items; both dictionaries and phrases share the dictionary
            // entry cap.
            val limit = if (section == "aiPresets") 100 else ContentStore.MAX_DICTIONARY_ENTRIES
            val fields = when (section) {
                "phrases" -> setOf("id", "text", "pinned")
                "aiPresets" -> setOf("id", "name", "prompt", "reasoningEffort")
                else -> setOf("id", "word", "reading")
            }
            reader.beginArray()
            while (reader.hasNext()) {
                // Checked before each item is parsed, so an array holds at most limit items; with
                // limit 100, the 101st item fails.
                require(values.length() < limit)
                val item = JSONObject()
                val itemFields = mutableSetOf<String>()
                reader.beginObject()
                while (reader.hasNext()) {
                    val key = reader.nextName()
                    require(key in fields && itemFields.add(key))
                    if (key == "pinned") {
                        require(reader.peek() == JsonToken.BOOLEAN)
                        item.put(key, reader.nextBoolean())
                    } else {
                        require(reader.peek() == JsonToken.STRING)
                        val value = reader.nextString()
                        // Each key has its own length cap. word and reading fall back to the
                        // dictionary character cap, and a reasoningEffort longer than 6 characters
                        // fails.
                        val max = when (key) {
                            "id" -> 128
                            "name" -> 40
                            "prompt" -> 2_000
                            "reasoningEffort" -> 6
                            "text" -> ContentStore.MAX_PHRASE_CHARACTERS
                            else -> ContentStore.MAX_DICTIONARY_CHARACTERS
                        }
                        require(value.length <= max)
                        item.put(key, value)
                    }
                }
                reader.endObject()
                // pinned and reasoningEffort are optional and every other field is required:
                // phrases need id and text, and presets need id, name and prompt.
                require(itemFields.containsAll(fields - setOf("pinned", "reasoningEffort")))
                values.put(item)
            }
            reader.endArray()
            data.put(section, values)
        }
        reader.endObject()
        // All four sections must be present.
        require(seen == expected)
        return data
    }

    private const val MAX_INPUT_CHARACTERS = 12_000_000L
}
