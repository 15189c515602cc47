/*
 * Persists the keyboard's user content (clipboard history, phrases, one word list per
 * DictionaryKind, custom AI presets and recent emoji) as one JSON object in a single file under
 * no-backup storage. Reads go through read, which checks the shape of every known array and throws
 * ContentReadException on any mismatch, so a file that cannot be parsed is never overwritten.
 * Changes run under one process-wide lock: mutate reads the tree, applies an edit to one array,
 * enforces size limits and hands the tree to write, which replaces the file through a synced
 * temporary file and a rename. Dictionary rows are cached in companion maps and reused only while
 * the file's stamp and a per-kind revision counter still match. Clipboard, dictionary and AI
 * preset epochs let a caller detect a delete, clear or restore between starting and committing a
 * slow operation.
 */
package io.secure.keyboard.data

import android.content.ClipboardManager
import android.content.Context
import android.util.JsonWriter
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Instances keep no content of their own; caches, counters and the lock live in the companion
 * object, so every instance for the same file sees the same state.
 */
class ContentStore(context: Context) {
    private val app = context.applicationContext
    private val settings = SettingsStore(app)
    /**
     * noBackupFilesDir is excluded from Android's automatic backup, so stored content leaves the
     * device only through writeBackup.
     */
    private val dir = File(app.noBackupFilesDir, "content").apply { mkdirs() }
    private val file = File(dir, "content.json")
    /**
     * computeIfAbsent gives every instance opened on the same canonical path the same counter.
     */
    private val aiPresetEpoch = aiPresetEpochs.computeIfAbsent(file.canonicalPath) { AtomicLong() }
    private val dictionaryCacheKeys = DictionaryKind.entries.associateWith {
        DictionaryCacheKey(file.canonicalPath, it)
    }
    /**
     * Revision counters are shared per path and kind through the companion map, like the cache
     * keys they are built from.
     */
    private val dictionaryRevisionCounters = dictionaryCacheKeys.mapValues { (_, key) ->
        dictionaryRevisions.computeIfAbsent(key) { AtomicLong() }
    }
    /**
     * The value only grows; each invalidation of this kind's snapshot adds one, so a caller
     * holding an older value knows the rows may have changed.
     */
    fun dictionaryRevision(kind: DictionaryKind = DictionaryKind.CHINESE) =
        dictionaryRevisionCounters.getValue(kind).get()

    /**
     * Bumping the revision as well as dropping the snapshot means a snapshot built under the old
     * revision can no longer pass the revision check in dictionary.
     */
    private fun invalidateDictionarySnapshot(kind: DictionaryKind) {
        dictionarySnapshots.remove(dictionaryCacheKeys.getValue(kind))
        dictionaryRevisionCounters.getValue(kind).incrementAndGet()
    }

    private fun invalidateDictionarySnapshots() = DictionaryKind.entries.forEach(::invalidateDictionarySnapshot)
    /**
     * A kind whose epoch was never advanced reads as 0.
     */
    private fun dictionaryEpoch(kind: DictionaryKind) = dictionaryEpochs[dictionaryCacheKeys.getValue(kind)] ?: 0L
    /**
     * Epochs advance only on delete, clear, restore and clearAll, not on add or update, so a
     * captured epoch tells an import whether entries were removed meanwhile.
     */
    private fun advanceDictionaryEpoch(kind: DictionaryKind) {
        dictionaryEpochs[dictionaryCacheKeys.getValue(kind)] = dictionaryEpoch(kind) + 1
    }

    /**
     * A missing file gives a fixed "absent" stamp; an existing one must be readable and, read
     * without following links, a regular file, so a symbolic link at the content path fails. Size,
     * modification time and file key together change when the file is rewritten or replaced; every
     * error, including the directory check, is wrapped in ContentReadException.
     */
    private fun dictionaryStamp(): DictionaryStamp = try {
        if (!file.exists()) {
            if (dir.exists() && !dir.canRead()) throw IOException("Content directory is unreadable")
            DictionaryStamp(false, 0, "", null)
        } else {
            require(file.canRead()) { "Content file is unreadable" }
            val attrs = Files.readAttributes(
                file.toPath(),
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS
            )
            require(attrs.isRegularFile) { "Content path is not a regular file" }
            DictionaryStamp(true, attrs.size(), attrs.lastModifiedTime().toString(), attrs.fileKey()?.toString())
        }
    } catch (error: Exception) {
        throw ContentReadException(error)
    }

    /**
     * Removes the temporary file a failed or interrupted write can leave behind.
     */
    fun cleanupTemporaryFiles() {
        synchronized(lock) {
            File(dir, "content.tmp").takeIf(File::exists)?.deleteVerified()
        }
    }

    /**
     * A missing file reads as an empty object unless the directory itself is unreadable. Each
     * known array is checked item by item: emoji entries must be strings, AI presets need string
     * id, name and prompt, dictionary kinds need string id, word and reading, other arrays need
     * string id and text, and a pinned field on a non-dictionary item must be boolean.
     */
    private fun read(): JSONObject = try {
        if (!file.exists()) {
            if (dir.exists() && !dir.canRead()) throw IllegalArgumentException("Content directory is unreadable")
            JSONObject()
        } else JSONObject(file.readText()).apply {
            // Keys outside this list are kept in the tree but not checked.
            listOf("clipboard", "phrases", "dictionary", "englishDictionary", "", "aiPresets").forEach { key ->
                if (!has(key)) return@forEach
                val values = getJSONArray(key)
                for (index in 0 until values.length()) {
                    if (key == "") {
                        require(values.get(index) is String)
                    } else {
                        val item = values.getJSONObject(index)
                        val dictionary = DictionaryKind.entries.any { it.storageKey == key }
                        val fields = when {
                            key == "aiPresets" -> listOf("id", "name", "prompt")
                            dictionary -> listOf("id", "word", "reading")
                            else -> listOf("id", "text")
                        }
                        fields.forEach { require(item.get(it) is String) }
                        if (!dictionary && item.has("pinned")) require(item.get("pinned") is Boolean)
                    }
                }
            }
        }
    } catch (error: Exception) {
        // Any parse or shape error drops every cached dictionary before the wrapped exception
        // reaches the caller.
        invalidateDictionarySnapshots()
        throw ContentReadException(error)
    }

    /**
     * A null from listFiles means the directory could not be listed; raising an error keeps a
     * clear from reporting success without checking anything.
     */
    private fun filesIn(directory: File) = if (!directory.exists()) {
        emptyArray<File>()
    } else {
        directory.listFiles() ?: throw IOException("无法检查本机文件是否已清空，请重试。")
    }

    /**
     * A file that is already gone is fine; one that survives deleteRecursively raises an error, so
     * partial clears are reported.
     */
    private fun File.deleteVerified() {
        if (exists() && (!deleteRecursively() || exists())) {
            throw IOException("部分本机内容未能删除，尚未完成清空。请关闭键盘后重试。")
        }
    }

    private fun write(root: JSONObject) {
        // Snapshots are removed before writing so no reader can see a snapshot stamped for the old
        // file once the new one is in place.
        val removedSnapshots = dictionaryCacheKeys.mapValues { dictionarySnapshots.remove(it.value) }
        val reusableSnapshots = mutableMapOf<DictionaryKind, DictionarySnapshot>()
        val tmp = File(dir, "content.tmp")
        try {
            val beforeWrite = dictionaryStamp()
            // If a removed snapshot no longer matches the file as it stands, the file changed
            // outside this store and all snapshots are dropped; otherwise the untouched kinds are
            // kept for re-stamping after the write.
            if (removedSnapshots.values.any { it != null && it.stamp != beforeWrite }) {
                invalidateDictionarySnapshots()
            } else {
                removedSnapshots.forEach { (kind, snapshot) -> snapshot?.let { reusableSnapshots[kind] = it } }
            }

            dir.mkdirs()
            // The data is flushed and fsynced to the temporary file before the rename, so the
            // renamed file is complete even if the device loses power right after.
            FileOutputStream(tmp).use { output ->
                val writer = JsonWriter(BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8), 8192))
                writer.writeJson(root)
                writer.flush()
                output.fd.sync()
            }
            // If the rename fails the old content.json stays as it was and the temporary file is
            // removed.
            if (!tmp.renameTo(file)) {
                tmp.delete()
                throw IllegalStateException("无法保存本机内容")
            }
            // After a save only content.json is left in the content directory; any other file or
            // subdirectory there is deleted and must go, or the write fails.
            filesIn(dir).forEach { legacyFile ->
                if (legacyFile != file) legacyFile.deleteVerified()
            }

            // Kinds whose rows were not edited keep their cached rows under the new stamp.
            // Example: adding a phrase rewrites the file, and both dictionary snapshots are
            // re-stamped instead of being reloaded on the next dictionary call.
            if (reusableSnapshots.isNotEmpty()) {
                val stamp = dictionaryStamp()
                reusableSnapshots.forEach { (kind, snapshot) ->
                    dictionarySnapshots[dictionaryCacheKeys.getValue(kind)] = snapshot.copy(stamp = stamp)
                }
            }
        } catch (error: Exception) {
            // runCatching keeps a failing cleanup from hiding the original error, which is
            // rethrown after all snapshots are dropped.
            runCatching { cleanupTemporaryFiles() }
            invalidateDictionarySnapshots()
            throw error
        }
    }

    /**
     * Streams the org.json tree recursively through JsonWriter instead of building one large
     * string; object keys follow the object's own iteration order, and any value type other than
     * null, object, array, string, boolean or number aborts the write.
     */
    private fun JsonWriter.writeJson(value: Any?) {
        when (value) {
            null, JSONObject.NULL -> nullValue()
            is JSONObject -> {
                beginObject()
                value.keys().forEach { key -> name(key); writeJson(value.get(key)) }
                endObject()
            }
            is JSONArray -> {
                beginArray()
                repeat(value.length(), { index -> writeJson(value.get(index)) })
                endArray()
            }
            is String -> this.value(value)
            is Boolean -> this.value(value)
            is Number -> this.value(value)
            else -> error("Unsupported content value")
        }
    }
    /**
     * A missing key yields a new empty array that is not attached to root.
     */
    private fun array(root: JSONObject, key: String) = root.optJSONArray(key) ?: JSONArray()
    private fun objects(key: String) = synchronized(lock) { array(read(), key).objects() }

    /**
     * Edits one array in place: the lambda changes the list, then the limits below are checked and
     * the whole tree is written back, so a rejected edit saves nothing.
     */
    private fun mutate(key: String, operation: (MutableList<JSONObject>) -> Unit) {
        synchronized(lock) {
            // The edited kind's snapshot is dropped and its revision bumped before reading, so
            // even a failed edit never leaves stale rows in the cache.
            DictionaryKind.entries.firstOrNull { it.storageKey == key }?.let(::invalidateDictionarySnapshot)
            val root = read()
            val values = array(root, key).objects().toMutableList()
            // Duplicates are collapsed before the edit so clipboard operations can assume each
            // text appears once.
            if (key == "clipboard") deduplicateClipboard(values)
            val previousCharacters = contentCharacters(values)
            val previousCount = values.size
            operation(values)
            // Limits compare against the larger of the cap and what was already stored, so an
            // over-limit store can still be edited or shrunk but not grown. Example: phrases
            // totalling 999,990 characters plus a new 20-character phrase gives 1,000,010, above
            // 1,000,000, and the edit is refused. Dictionaries use the 4,000,000-character cap;
            // clipboard size is handled in addClipboard.
            require(key != "phrases" || values.size <= maxOf(MAX_PHRASE_ENTRIES, previousCount)) { "常用语最多保存 $MAX_PHRASE_ENTRIES 条，请删除部分条目后重试。" }
            require(key == "clipboard" || contentCharacters(values) <= maxOf(
                (if (DictionaryKind.entries.any { it.storageKey == key }) MAX_DICTIONARY_CHARACTERS else MAX_PHRASE_CHARACTERS).toLong(),
                previousCharacters
            )) { "本类内容已达到字符容量上限，请缩短内容或删除部分条目后重试。此次操作未保存。" }
            root.put(key, JSONArray(values))
            write(root)
        }
    }

    /**
     * Counts characters by item shape: name plus prompt for presets, text for clipboard and
     * phrases, otherwise word plus reading; sums are Long. Example: word "你好" with reading "nihao"
     * counts 2 + 5 = 7.
     */
    private fun contentCharacters(values: List<JSONObject>) = values.sumOf { item ->
        when {
            item.has("prompt") -> item.getString("name").length.toLong() + item.getString("prompt").length
            item.has("text") -> item.getString("text").length.toLong()
            else -> item.getString("word").length.toLong() + item.getString("reading").length
        }
    }

    fun clipboard(): List<ClipboardItem> {
        // Duplicates are also collapsed on read, so the list returned never repeats a text even if
        // the file does; nothing is written back here.
        return objects("clipboard").toMutableList().also(::deduplicateClipboard).map { ClipboardItem(it.getString("id"), it.getString("text"), it.optBoolean("pinned")) }
    }

    /**
     * Keeps the last occurrence of each text at that later position and carries a pinned flag
     * forward from an earlier copy. Example: [A pinned, B, A] becomes [B, A pinned].
     */
    private fun deduplicateClipboard(values: MutableList<JSONObject>) {
        val byText = linkedMapOf<String, JSONObject>()
        values.forEach { item ->
            val text = item.getString("text")
            val existing = byText.remove(text)
            if (existing?.optBoolean("pinned") == true) item.put("pinned", true)
            byText[text] = item
        }
        values.clear()
        values.addAll(byText.values)
    }
    // Stored order is oldest first; display shows newest first with pinned items on top.
    fun clipboardForDisplay(): List<ClipboardItem> = clipboard().asReversed().sortedByDescending { it.pinned }
    /**
     * An unknown id changes nothing, but the file is still rewritten.
     */
    fun setClipboardPinned(id: String, pinned: Boolean) = mutate("clipboard") { items ->
        items.firstOrNull { it.optString("id") == id }?.put("pinned", pinned)
    }

    /**
     * Callers read this before an asynchronous capture and pass it as expectedGeneration;
     * deleteClipboard, clearClipboard and clearAll advance it so that capture is refused.
     */
    fun clipboardGeneration() = clipboardEpoch.get()

    fun captureClipboard(
        text: String,
        copyToken: Long,
        newCopyEvent: Boolean = false,
        expectedGeneration: Long? = null
    ): Boolean = synchronized(lock) {
        // A capture needs a current generation, non-empty text within the per-item cap, and either
        // a positive clip token or an explicit new copy event.
        if ((expectedGeneration == null || expectedGeneration == clipboardEpoch.get()) &&
            text.isNotEmpty() &&
            text.length <= MAX_CLIPBOARD_ITEM_CHARACTERS &&
            (copyToken > 0 || newCopyEvent)
        ) {
            // A positive token equal to the last recorded one means this clip was already stored,
            // so nothing is added. The token is saved only after addClipboard returns, so a failed
            // save lets the same clip be captured again. Example: token 1234 recorded, 1234
            // arrives again, result false.
            if (copyToken <= 0 || copyToken != settings.lastClipboardToken) {
                addClipboard(text)
                settings.lastClipboardToken = copyToken
                true
            } else false
        } else false
    }

    fun addClipboard(text: String) {
        require(text.length <= MAX_CLIPBOARD_ITEM_CHARACTERS) {
            "剪贴板单条最多保存 $MAX_CLIPBOARD_ITEM_CHARACTERS 个字符，原文仍可从系统剪贴板粘贴。"
        }
        if (text.isEmpty()) return
        // An existing item with the same text is taken out and re-added at the end, keeping its id
        // and pinned flag. Eviction then runs until the count is below clipboardLimit and the new
        // text fits within MAX_CLIPBOARD_CHARACTERS. Example: limit 3 with [a, b, c] unpinned;
        // adding d evicts a and gives [b, c, d]. The loop stops on an empty list, so the new item
        // is always stored.
        mutate("clipboard") { items ->
            val existing = items.firstOrNull { it.getString("text") == text }?.also { items.remove(it) }
            var occupied = items.fold(0L) { total, item -> total + item.getString("text").length }
            while (items.isNotEmpty() && (items.size >= settings.clipboardLimit || occupied + text.length > MAX_CLIPBOARD_CHARACTERS)) {
                occupied -= evictOldestClipboard(items).getString("text").length
            }
            items += existing ?: item(text)
        }
    }

    /**
     * Used after the count limit drops; unpinned items go first, oldest first.
     */
    fun trimClipboard() = mutate("clipboard") { items ->
        while (items.size > settings.clipboardLimit) evictOldestClipboard(items)
    }
    /**
     * Removes the oldest unpinned item, or the oldest item when every one is pinned, and returns
     * the item removed.
     */
    private fun evictOldestClipboard(items: MutableList<JSONObject>) =
        items.indexOfFirst { !it.optBoolean("pinned") }.let { if (it >= 0) items.removeAt(it) else items.removeAt(0) }
    /**
     * The generation moves first so a capture started before the delete cannot bring the item
     * back; the nested synchronized in mutate re-enters the same monitor.
     */
    fun deleteClipboard(id: String) = synchronized(lock) {
        clipboardEpoch.incrementAndGet()
        mutate("clipboard") { items -> items.removeAll { it.optString("id") == id } }
    }
    fun clearClipboard() = synchronized(lock) {
        clipboardEpoch.incrementAndGet()
        // Marks the clip still on the system clipboard as seen before the history is removed, so
        // it is not captured again right after clearing.
        suppressCurrentClipboard()
        removeCategory("clipboard")
    }

    /**
     * The clip description's timestamp serves as its token; a missing description, a zero value or
     * any exception leaves the recorded token unchanged.
     */
    private fun suppressCurrentClipboard() {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val currentToken = try {
            clipboard.primaryClipDescription?.timestamp ?: 0L
        } catch (error: Exception) {
            0L
        }
        if (currentToken > 0) settings.lastClipboardToken = currentToken
    }

    fun phrases(): List<Phrase> = objects("phrases").map {
        Phrase(it.getString("id"), it.getString("text"), it.optBoolean("pinned"))
    }
    /**
     * The stable sort puts pinned phrases first and keeps stored order inside each group.
     */
    fun phrasesForDisplay() = phrases().sortedByDescending { it.pinned }
    fun setPhrasePinned(id: String, pinned: Boolean) = mutate("phrases") { items ->
        items.firstOrNull { it.optString("id") == id }?.put("pinned", pinned)
    }
    fun addPhrase(text: String) { if (text.isNotBlank()) mutate("phrases") { it += item(text) } }
    fun updatePhrase(id: String, text: String) = mutate("phrases") { items ->
        items.firstOrNull { it.optString("id") == id }?.put("text", text)
    }
    fun deletePhrase(id: String) = mutate("phrases") { items -> items.removeAll { it.optString("id") == id } }

    /**
     * The target index is clamped after removal. Example: with 5 phrases, moving the second to
     * index 10 clamps to 4, the last slot; an unknown id does nothing.
     */
    fun movePhrase(id: String, newIndex: Int) = mutate("phrases") { items ->
        val oldIndex = items.indexOfFirst { it.optString("id") == id }
        if (oldIndex >= 0) {
            val moved = items.removeAt(oldIndex)
            items.add(newIndex.coerceIn(0, items.size), moved)
        }
    }

    /**
     * Returns cached rows only when the snapshot's revision and file stamp both match; otherwise
     * it reads the file, builds an unmodifiable list and caches it.
     */
    fun dictionary(kind: DictionaryKind = DictionaryKind.CHINESE): List<DictionaryEntry> = synchronized(lock) {
        try {
            val stamp = dictionaryStamp()
            // Any replacement of content.json invalidates all cached categories.
            if (dictionaryCacheKeys.values.any { cached -> dictionarySnapshots[cached]?.let { it.stamp != stamp } == true }) {
                invalidateDictionarySnapshots()
            }
            val cacheKey = dictionaryCacheKeys.getValue(kind)
            val cached = dictionarySnapshots[cacheKey]
            val revision = dictionaryRevision(kind)
            if (cached != null && cached.revision == revision && cached.stamp == stamp) return cached.rows
            // A stale snapshot is invalidated, which also bumps the revision, so the revision
            // stored below is read again rather than reusing the value captured above.
            if (cached != null) invalidateDictionarySnapshot(kind)
            val values = array(read(), kind.storageKey).let { array ->
                (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    DictionaryEntry(item.getString("id"), item.getString("word"), item.getString("reading"))
                }
            }
            // A stamp taken after reading must equal the one taken before; otherwise the file
            // changed mid-read and the rows are not cached or returned.
            if (stamp != dictionaryStamp()) throw ContentReadException(IOException("Content changed while reading"))
            Collections.unmodifiableList(values).also {
                dictionarySnapshots[cacheKey] = DictionarySnapshot(dictionaryRevision(kind), stamp, it)
            }
        } catch (error: Exception) {
            // Any failure clears every snapshot so no half-checked rows stay cached.
            invalidateDictionarySnapshots()
            throw error
        }
    }

    fun addDictionary(
        word: String,
        reading: String,
        kind: DictionaryKind = DictionaryKind.CHINESE
    ) {
        // Entries are validated before taking the lock; the count limit is checked inside mutate
        // against the stored list, and mutate adds the character limit.
        kind.validateEntry(word, reading)
        mutate(kind.storageKey) { values ->
            require(values.size < MAX_DICTIONARY_ENTRIES) { DICTIONARY_LIMIT_MESSAGE }
            values += dictionaryItem(word, reading)
        }
    }

    fun updateDictionary(
        id: String,
        word: String,
        reading: String,
        kind: DictionaryKind = DictionaryKind.CHINESE
    ) {
        kind.validateEntry(word, reading)
        // An unknown id changes nothing, but the kind's revision is bumped and the file rewritten.
        mutate(kind.storageKey) { values ->
            values.firstOrNull { it.optString("id") == id }?.put("word", word)?.put("reading", reading)
        }
    }

    fun deleteDictionary(id: String, kind: DictionaryKind = DictionaryKind.CHINESE) = synchronized(lock) {
        // Advancing the epoch first makes an import that captured the earlier epoch fail its
        // check.
        advanceDictionaryEpoch(kind)
        mutate(kind.storageKey) { values -> values.removeAll { it.optString("id") == id } }
    }

    /**
     * Meant to be read before a slow import starts and passed to importDictionary as
     * expectedEpoch.
     */
    fun captureDictionaryEpoch(kind: DictionaryKind = DictionaryKind.CHINESE) = synchronized(lock) {
        dictionaryEpoch(kind)
    }

    fun importDictionary(
        tsv: String,
        expectedEpoch: Long? = null,
        kind: DictionaryKind = DictionaryKind.CHINESE
    ): Int {
        // Parsing runs outside the lock. A leading byte-order mark is stripped and blank lines,
        // including lone "\r", are skipped; the header is skipped only when it is the first
        // non-blank line. A trailing "\r" is trimmed so CRLF files parse.
        var sourceLineCount = 0
        val parsedEntries = tsv.removePrefix("\uFEFF").lineSequence().filter(String::isNotBlank).mapIndexedNotNull { index, line ->
            if (index == 0 && line.trimEnd('\r') == "word\treading") return@mapIndexedNotNull null
            sourceLineCount++
            require(sourceLineCount <= MAX_DICTIONARY_ENTRIES) { DICTIONARY_LIMIT_MESSAGE }
            val parts = line.trimEnd('\r').split('\t')
            require(parts.size == 2) { "每行应为「词语 + 制表符 + 拼音／编码」" }
            kind.validateEntry(parts[0], parts[1])
            dictionaryItem(parts[0], parts[1])
        }.toList()
        // The epoch check and the combined size check run under the lock against the current list.
        // Example: a header plus 3 lines into a 9,998-entry dictionary gives 10,001 entries and
        // nothing is saved.
        mutate(kind.storageKey) { values ->
            expectedEpoch?.let {
                check(it == dictionaryEpoch(kind)) { "词库已被删除或清空，本次导入已取消。请重新选择文件后重试。" }
            }
            require(values.size + parsedEntries.size <= MAX_DICTIONARY_ENTRIES) { DICTIONARY_LIMIT_MESSAGE }
            values += parsedEntries
        }
        // Returns how many entries were added, counting header-free lines only.
        return parsedEntries.size
    }

    /**
     * Writes the header that importDictionary skips, then one line per entry with no trailing
     * newline; an empty dictionary exports the header line alone.
     */
    fun exportDictionary(kind: DictionaryKind = DictionaryKind.CHINESE) = "word\treading\n" +
        dictionary(kind).joinToString("\n") { "${it.word}\t${it.reading}" }

    /**
     * Only the two dictionaries, phrases and AI presets are exported; clipboard and emoji stay on
     * the device. The writer is flushed but not closed, so the caller still owns and closes
     * output.
     */
    fun writeBackup(output: OutputStream) = synchronized(lock) {
        val root = read()
        val data = JSONObject()
        BACKUP_KEYS.forEach { data.put(it, array(root, it)) }
        val backup = JSONObject()
            .put("format", "skey-content-backup")
            .put("version", 1)
            .put("data", data)
        val writer = JsonWriter(BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8), 8192))
        writer.writeJson(backup)
        writer.flush()
    }

    fun restoreBackup(input: InputStream) {
        val backup = ContentBackupReader.read(input)
        // Only the format tag and version 1 that writeBackup produces are accepted.
        require(backup.getString("format") == "skey-content-backup" && backup.getInt("version") == 1)
        val source = backup.getJSONObject("data")

        // Validate and normalize the complete backup before the live store is
        // replaced, so a failure leaves the existing content untouched.
        val normalized = JSONObject()
        BACKUP_KEYS.forEach { key ->
            val values = source.getJSONArray(key)
            val dictionary = DictionaryKind.entries.firstOrNull { it.storageKey == key }
            // At most 100 presets; every other category may hold up to MAX_DICTIONARY_ENTRIES
            // rows.
            require(values.length() <= (if (key == "aiPresets") 100 else MAX_DICTIONARY_ENTRIES))
            val identities = hashSetOf<String>()
            val presetNames = hashSetOf<String>()
            var characterTotal = 0L
            val rows = JSONArray()
            for (index in 0 until values.length()) {
                val item = values.getJSONObject(index)
                val id = item.restoreBackupString("id")
                // Ids must be non-blank, at most 128 characters and unique within their category.
                require(id.isNotBlank() && id.length <= 128 && identities.add(id))
                // Each row is rebuilt from its known fields only, so extra fields in the backup
                // are dropped.
                rows.put(JSONObject().put("id", id))
                if (dictionary != null) {
                    val word = item.restoreBackupString("word")
                    val reading = item.restoreBackupString("reading")
                    dictionary.validateEntry(word, reading)
                    rows.getJSONObject(index).put("word", word).put("reading", reading)
                    characterTotal += word.length + reading.length
                } else if (key == "aiPresets") {
                    val name = item.restoreBackupString("name")
                    val prompt = item.restoreBackupString("prompt")
                    require(name.isNotBlank() && name.length <= 40)
                    require(prompt.isNotBlank() && prompt.length <= 2000)
                    // Preset names must be unique ignoring case, as saveAiPreset requires; a
                    // missing reasoning effort becomes an empty value that must still pass
                    // AiReasoning.valid.
                    require(presetNames.add(name.lowercase()))
                    val effort = if (item.has("reasoningEffort")) item.restoreBackupString("reasoningEffort") else ""
                    require(AiReasoning.valid(effort))
                    rows.getJSONObject(index).put("name", name).put("prompt", prompt).put("reasoningEffort", effort)
                    characterTotal += name.length + prompt.length
                } else {
                    val text = item.restoreBackupString("text")
                    require(text.isNotBlank())
                    if (item.has("pinned")) require(item.get("pinned") is Boolean)
                    // Phrases always get an explicit pinned value, false when absent.
                    rows.getJSONObject(index).put("text", text).put("pinned", item.optBoolean("pinned"))
                    characterTotal += text.length
                }
                val limit = if (dictionary != null) MAX_DICTIONARY_CHARACTERS else MAX_PHRASE_CHARACTERS
                // The running total is checked after each row, so the first row that passes the
                // cap stops the restore.
                require(characterTotal <= limit)
            }
            normalized.put(key, rows)
        }

        // Only the backup categories are replaced; clipboard history and recent emoji stay. The AI
        // conversation is cleared and all dictionary epochs advance before the write, which
        // cancels any import still holding an earlier epoch.
        synchronized(lock) {
            val root = read()
            BACKUP_KEYS.forEach { key -> root.put(key, normalized.getJSONArray(key)) }
            AiConversationStore(app).clear()
            DictionaryKind.entries.forEach(::advanceDictionaryEpoch)
            invalidateDictionarySnapshots()
            aiPresetEpoch.incrementAndGet()
            write(root)
            settings.lastCustomAiPresetId = null
        }
    }

    /**
     * Accepts only real JSON strings, so a number or boolean in the backup is rejected rather than
     * read as text.
     */
    private fun JSONObject.restoreBackupString(key: String): String {
        require(get(key) is String)
        return getString(key)
    }

    /**
     * Advanced by restoreBackup and clearAll, letting callers notice that the preset list was
     * replaced or emptied.
     */
    fun customAiEpoch(): Long = aiPresetEpoch.get()

    /**
     * A missing or invalid reasoning effort reads back as an empty value.
     */
    fun aiPresets(): List<AiPreset> = objects("aiPresets").map {
        AiPreset(
            it.getString("id"),
            it.getString("name"),
            it.getString("prompt"),
            it.optString("reasoningEffort", "").takeIf(AiReasoning::valid) ?: ""
        )
    }

    /**
     * Name and prompt are trimmed before checks; reasoningEffort is checked as given. A null id
     * creates a preset with a new UUID, up to 100; otherwise the existing preset must still be
     * there.
     */
    fun saveAiPreset(id: String?, name: String, prompt: String, reasoningEffort: String = "") = mutate("aiPresets") { values ->
        val cleanName = name.trim()
        val cleanPrompt = prompt.trim()
        require(AiReasoning.valid(reasoningEffort)) { "" }
        require(cleanName.isNotBlank() && cleanName.length <= 40) { "名称需为 1–40 个字符" }
        require(cleanPrompt.isNotBlank() && cleanPrompt.length <= 2000) { "提示词需为 1–2000 个字符" }
        // Names are compared ignoring case against every other preset; with a null id every stored
        // preset is compared.
        require(values.none { it.getString("id") != id && it.getString("name").equals(cleanName, true) }) { "已有同名自定义 AI，请换个名称" }
        if (id != null) {
            val existing = values.firstOrNull { it.getString("id") == id }
                ?: throw IllegalArgumentException("此自定义 AI 已删除，请重新添加")
            // A rename alone keeps the open conversation; only a changed prompt or reasoning
            // effort clears it.
            val behaviourChanged = existing.getString("prompt") != cleanPrompt ||
                existing.optString("reasoningEffort", "") != reasoningEffort
            if (behaviourChanged) {
                // Drop the active conversation of this preset when its prompt or reasoning effort changes.
                val conversationStore = AiConversationStore(app)
                if (conversationStore.load()?.type == "custom:$id") conversationStore.clear()
            }
            existing.put("name", cleanName).put("prompt", cleanPrompt).put("reasoningEffort", reasoningEffort)
        } else {
            require(values.size < 100) { "最多保存 100 个自定义 AI" }
            values += JSONObject().put("id", UUID.randomUUID().toString()).put("name", cleanName).put("prompt", cleanPrompt).put("reasoningEffort", reasoningEffort)
        }
    }

    /**
     * The open conversation is cleared if it belongs to this preset; an unknown id removes nothing
     * but the file is still rewritten.
     */
    fun deleteAiPreset(id: String) = mutate("aiPresets") { values ->
        // Drop the active conversation of the deleted preset.
        val conversationStore = AiConversationStore(app)
        if (conversationStore.load()?.type == "custom:$id") conversationStore.clear()
        values.removeAll { it.getString("id") == id }
    }

    /** Adds a copy of a preset under the first free name "name 2", "name 3", ... that saveAiPreset accepts. */
    fun copyPreset(id: String) {
        val preset = aiPresets().firstOrNull { it.id == id } ?: throw IllegalArgumentException("此自定义 AI 已删除，请重新添加")
        val names = aiPresets().map { it.name.lowercase() }.toSet()
        // Tries suffixes " 2" to " 101" and shortens the base so the whole name stays within 40
        // characters. Example: a 39-character name with " 2" keeps 38 characters plus the suffix,
        // 40 in total.
        val name = (2..101).map { " $it" }.map { preset.name.take(40 - it.length) + it }.first { it.lowercase() !in names }
        saveAiPreset(null, name, preset.prompt, preset.reasoningEffort)
    }

    /**
     * Only offsets of -1 and 1 act, swapping with the neighbour; at either end the clamp leaves
     * the order unchanged.
     */
    fun moveAiPreset(id: String, offset: Int) = mutate("aiPresets") { values ->
        val from = values.indexOfFirst { it.getString("id") == id }
        if (from >= 0 && offset in listOf(-1, 1)) {
            val to = (from + offset).coerceIn(0, values.lastIndex)
            if (from != to) Collections.swap(values, from, to)
        }
    }

    /**
     * Recent emoji are stored most recent first as plain strings.
     */
    fun recentEmoji() = synchronized(lock) { array(read(), "").let { array -> (0 until array.length()).map { array.getString(it) } } }
    /**
     * The chosen emoji moves to the front with no duplicate and the list keeps 50 entries.
     * Example: [a, b, c] after using b becomes [b, a, c].
     */
    fun useEmoji(emoji: String) = synchronized(lock) {
        val root = read()
        val recent = array(root, "").let { array -> (0 until array.length()).map { array.getString(it) } }
            .filter { it != emoji }.toMutableList()
        recent.add(0, emoji)
        root.put("", JSONArray(recent.take(50)))
        write(root)
    }

    /**
     * Drops one category from the file, then empties the app's cache directories.
     */
    private fun removeCategory(key: String) = synchronized(lock) {
        DictionaryKind.entries.firstOrNull { it.storageKey == key }?.let(::invalidateDictionarySnapshot)
        val root = read()
        root.remove(key)
        write(root)
        purgeCaches()
    }
    fun clearPhrases() = removeCategory("phrases")
    fun clearDictionary(kind: DictionaryKind = DictionaryKind.CHINESE) =
        synchronized(lock) {
            // The epoch moves first so a pending import into this kind fails its check.
            advanceDictionaryEpoch(kind)
            removeCategory(kind.storageKey)
        }
    fun clearEmoji() = removeCategory("")
    /**
     * Deletes every file in the content directory without reading content.json, so it still works
     * when the content is unreadable. Every epoch advances first, cached dictionaries and the AI
     * conversation are dropped, and the current system clip is marked as seen so it is not
     * captured again.
     */
    fun clearAll() = synchronized(lock) {
        clipboardEpoch.incrementAndGet()
        aiPresetEpoch.incrementAndGet()
        AiConversationStore(app).clear()
        settings.lastCustomAiPresetId = null
        DictionaryKind.entries.forEach(::advanceDictionaryEpoch)
        invalidateDictionarySnapshots()
        suppressCurrentClipboard()
        filesIn(dir).forEach { it.deleteVerified() }; purgeCaches()
    }

    /**
     * Empties the internal cache directory and each external one; null entries for unavailable
     * storage are skipped, and any file that cannot be deleted raises an error.
     */
    private fun purgeCaches() {
        filesIn(app.cacheDir).forEach { it.deleteVerified() }
        app.externalCacheDirs.filterNotNull().forEach { directory ->
            filesIn(directory).forEach { it.deleteVerified() }
        }
    }

    private fun item(text: String) = JSONObject().put("id", UUID.randomUUID().toString()).put("text", text)
    private fun dictionaryItem(word: String, reading: String) =
        JSONObject().put("id", UUID.randomUUID().toString()).put("word", word).put("reading", reading)
    /**
     * Each element must be an object; any other value throws from getJSONObject.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    data class ClipboardItem(val id: String, val text: String, val pinned: Boolean = false)
    data class Phrase(val id: String, val text: String, val pinned: Boolean = false)
    data class AiPreset(
        val id: String,
        val name: String,
        val prompt: String,
        val reasoningEffort: String = ""
    )
    data class DictionaryEntry(val id: String, val word: String, val reading: String)
    /**
     * The canonical path is part of the key, so stores on different files never share snapshots,
     * epochs or revisions.
     */
    private data class DictionaryCacheKey(val path: String, val kind: DictionaryKind)
    /**
     * Data-class equality compares all four fields, so a change in size, modification time or file
     * identity makes a cached snapshot stale.
     */
    private data class DictionaryStamp(
        val exists: Boolean,
        val size: Long,
        val modified: String,
        val identity: String?
    )
    private data class DictionarySnapshot(
        val revision: Long,
        val stamp: DictionaryStamp,
        val rows: List<DictionaryEntry>
    )

    /**
     * Process-wide state shared by every instance; one lock guards all paths.
     */
    companion object {
        const val MAX_CLIPBOARD_CHARACTERS = 1_000_000
        const val MAX_CLIPBOARD_ITEM_CHARACTERS = 65_536
        const val MAX_PHRASE_CHARACTERS = 1_000_000
        const val MAX_DICTIONARY_CHARACTERS = 4_000_000
        const val MAX_PHRASE_ENTRIES = 10_000
        const val MAX_DICTIONARY_ENTRIES = 10_000
        private const val DICTIONARY_LIMIT_MESSAGE = ""
        /**
         * Categories copied by writeBackup and replaced by restoreBackup.
         */
        private val BACKUP_KEYS = listOf("dictionary", "englishDictionary", "phrases", "aiPresets")
        private val aiPresetEpochs = ConcurrentHashMap<String, AtomicLong>()
        private val lock = Any()
        /**
         * A single clipboard generation for the process, not one per file.
         */
        private val clipboardEpoch = AtomicLong()
        /**
         * These plain maps are used only while lock is held.
         */
        private val dictionaryEpochs = linkedMapOf<DictionaryCacheKey, Long>()
        private val dictionarySnapshots = linkedMapOf<DictionaryCacheKey, DictionarySnapshot>()
        /**
         * Concurrent because dictionaryRevision reads it without taking the lock.
         */
        private val dictionaryRevisions = ConcurrentHashMap<DictionaryCacheKey, AtomicLong>()
    }

    /**
     * An IllegalStateException that wraps the underlying read or check failure as its cause.
     */
    class ContentReadException(cause: Exception) : IllegalStateException(
        "本机内容无法读取，已停止保存以免覆盖原数据。请重试；如需重新使用，可在设置中明确清空全部用户内容。布局与设置不会受影响。",
        cause
    )
}
