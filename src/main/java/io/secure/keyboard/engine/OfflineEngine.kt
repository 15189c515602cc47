/*
 * Loads four packaged dictionary assets once per process into state shared by every OfflineEngine
 * instance, then sends each query to the loaded dictionary or emoji model. load() uses
 * double-checked locking on the volatile companion fields. Until load() completes, every query
 * returns an empty list, and appendEmoji returns its input unchanged.
 */
package io.secure.keyboard.engine

import android.content.Context
import android.content.res.AssetManager
import java.io.FileInputStream
import java.io.IOException
import java.nio.channels.FileChannel

/**
 * Idempotent loader for the packaged dictionary assets. Queries return empty
 * lists until the assets have been loaded.
 */
class OfflineEngine(context: Context) {
    private val assets: AssetManager = context.applicationContext.assets

    val isLoaded: Boolean get() = packagedDictionary != null

    @Throws(IOException::class)
    fun load() {
        // This lock-free fast path works because packagedDictionary is volatile and is assigned
        // only after everything else is built.
        if (packagedDictionary != null) return
        // Engine construction is expensive; serialize the one-time initializer.
        synchronized(initializationLock) {
            // Checked again under the lock, because another thread may have finished loading while
            // this one waited.
            if (packagedDictionary != null) return
            val table = assets.openFd(WUBI_ASSET).use { descriptor ->
                require(descriptor.length in 64L..Int.MAX_VALUE.toLong()) {
                    "Invalid Wubi asset size"
                }
                // The mapped buffer stays valid after the stream and descriptor are closed.
                FileInputStream(descriptor.fileDescriptor).use { stream ->
                    CompactWubiTable(stream.channel.map(FileChannel.MapMode.READ_ONLY, descriptor.startOffset, descriptor.length))
                }
            }
            val dictionary =
                assets.open(PINYIN_ASSET).reader(Charsets.UTF_8).use { pinyin ->
                    assets.open(ENGLISH_ASSET).reader(Charsets.UTF_8).use { english ->
                        DictionaryEngine(table, pinyin, EnglishLexicon(english))
                    }
                }
            // Emoji is assigned before the dictionary, so isLoaded is true only once both exist.
            // If any asset fails, nothing is published and load() can be retried.
            packagedEmoji = assets.open(EMOJI_ASSET).reader(Charsets.UTF_8).use(::EmojiLexicon)
            packagedDictionary = dictionary
        }
    }

    fun appendEmoji(words: List<String>): List<String> = packagedEmoji?.appendTo(words) ?: words

    fun exactWubi(code: String, limit: Int = 40): List<io.secure.keyboard.engine.Candidate> =
        packagedDictionary?.exactWubi(code, limit) ?: emptyList()

    fun candidates(
        code: String,
        fuzzyPinyin: Boolean = true,
        limit: Int = 40,
        fuzzyPairs: Set<String> = DictionaryEngine.DEFAULT_FUZZY_PAIRS,
    ): List<Candidate> =
        packagedDictionary?.candidates(code, fuzzyPinyin, limit, fuzzyPairs = fuzzyPairs) ?: emptyList()

    fun completeEnglish(prefix: String, limit: Int = 8): List<Candidate> =
        packagedDictionary?.completeEnglish(prefix, limit) ?: emptyList()

    companion object {
        private const val WUBI_ASSET = "dictionaries/compact-wubi.skwb"
        private const val PINYIN_ASSET = "dictionaries/pinyin_simp.dict.yaml"
        private const val ENGLISH_ASSET = "dictionaries/english_frequency.tsv"
        private const val EMOJI_ASSET = "dictionaries/emoji_keywords.tsv"
        private val initializationLock = Any()

        // These fields are in the companion object, so loading through one instance serves every
        // instance.
        @Volatile
        private var packagedEmoji: EmojiLexicon? = null

        @Volatile
        private var packagedDictionary: DictionaryEngine? = null
    }
}
