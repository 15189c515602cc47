/*
 * Loads OfflineEngine from the packaged assets and checks its lookups. These cover pinyin with and
 * without an apostrophe, exact and prefix Wubi codes, English completion that keeps the typed
 * capital, and emoji placed among matching words. Further tests check each fuzzy-pinyin pair on
 * its own, check that traditional-to-simplified voice text keeps a fixed phrase intact, and check
 * that CandidateFont spans only rare characters.
 */
package io.secure.keyboard.engine

import android.graphics.Paint
import android.text.Spanned
import android.text.style.MetricAffectingSpan
import io.secure.keyboard.ui.CandidateFont
import io.secure.keyboard.voice.VoiceChineseNormalizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The packaged assets as the keyboard loads them. */
@RunWith(RobolectricTestRunner::class)
class OfflineEngineTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use builds and loads a new engine and no state carries from one assertion
     * to the next.
     */
    private val engine get() = OfflineEngine(context).also { it.load() }

    /**
     * Candidate texts for the code with only the given fuzzy pairs passed in.
     */
    private fun words(code: String, pairs: Set<String>) = engine.candidates(code, fuzzyPairs = pairs).map { it.text }

    @Test
    fun packagedAssetsGivePinyinWubiEnglishAndEmoji() {
        assertEquals("你好", engine.candidates("nihao").first().text)
        assertEquals("中国", engine.candidates("zhong'guo").first().text)
        assertEquals(listOf("我们"), engine.exactWubi("trwu").map { it.text })
        assertEquals(listOf("工"), engine.exactWubi("a").map { it.text })
        assertEquals(listOf("式"), engine.exactWubi("aa").map { it.text })
        // One Wubi code can return several exact entries, in this order.
        assertEquals(listOf("去", "云"), engine.exactWubi("fcu").map { it.text })
        // One to three letters also list longer Wubi codes from the prefix index.
        assertTrue(engine.candidates("tr", fuzzyPinyin = false).any { it.text == "我" && it.code == "trnt" })
        val english = engine.completeEnglish("hel").map { it.text }
        assertTrue(english.containsAll(listOf("help", "hello")))
        // A capitalised prefix yields a capitalised completion first.
        assertEquals("Hello", engine.completeEnglish("Hell").first().text)
        // The emoji land after smile and before sad, inside the list rather than at its end.
        assertEquals(listOf("happy", "cake", "smile", "😀", "😊", "🍰", "🎂", "🥲", "sad"),
            engine.appendEmoji(listOf("happy", "cake", "smile", "sad")))
    }

    @Test
    fun fuzzyPairsFindTheirPartnerSyllables() {
        assertTrue("知" in words("zi", setOf("zh_z")))
        // With only other pairs enabled, zi must not reach 知.
        assertFalse("知" in words("zi", setOf("r_l", "en_eng", "in_ing")))
        assertTrue("蓝" in words("ran", setOf("r_l")))
        assertTrue("然" in words("lan", setOf("r_l")))
        // n_l must not turn lan into ran, so it stays separate from r_l.
        assertFalse("然" in words("lan", setOf("n_l")))
        assertTrue("平" in words("pin", setOf("in_ing")))
        assertFalse("平" in words("pin", setOf("zh_z")))
        // n_l changes an initial n only, never the final n of "nan".
        val nl = words("lan", setOf("n_l"))
        assertTrue("南" in nl && "浪" !in nl)
        assertTrue("你" in words("li", setOf("n_l")))
        assertTrue("很" in words("heng", setOf("en_eng")) && "黑" in words("fei", setOf("f_h")))
        assertTrue("是" in words("si", setOf("sh_s")) && "吃" in words("ci", setOf("ch_c")) && "伤" in words("shan", setOf("an_ang")))
    }

    @Test
    fun voiceTextIsSimplifiedLongestPhraseFirst() {
        assertEquals("我们说中文，头发干净", VoiceChineseNormalizer.simplify(context, "我們說中文，頭髮乾淨"))
        // 乾隆 keeps 乾, while 乾淨 above becomes 干净, so the longer phrase entry wins over the single
        // character.
        assertEquals("乾隆年间", VoiceChineseNormalizer.simplify(context, "乾隆年間"))
    }

    @Test
    fun rareCharactersGetTheFallbackFontPart() {
        val paint = Paint()
        // U+3400 is the first CJK Extension A code point, and U+20000 is the first Extension B
        // one, which needs a surrogate pair.
        for (rare in listOf("\u3400", String(Character.toChars(0x20000)))) {
            val styled = CandidateFont.styled(context, "中$rare", paint) as Spanned
            val span = styled.getSpans(0, styled.length, MetricAffectingSpan::class.java).single()
            // Only the rare character at index 1 is spanned, and the common 中 at index 0 is left
            // alone.
            assertEquals(1, styled.getSpanStart(span))
        }
        assertEquals("中文", CandidateFont.styled(context, "中文", paint).toString())
        // Text made only of common characters comes back plain, not as a Spanned.
        assertFalse(CandidateFont.styled(context, "中文", paint) is Spanned)
    }
}
