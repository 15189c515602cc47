/*
 * Holds the state of one translation panel: languages, source text, result, busy flag, status and
 * a revision counter. begin bumps the revision and returns it as a token. partial and complete act
 * only if that token still matches and the session is enabled, so results from older requests are
 * dropped.
 */
package io.secure.keyboard.translation

/**
 * 翻译会话状态：原文、译文、状态提示，以及用于丢弃过期结果的 revision。
 */
class TranslationSession(private val onInvalidate: () -> Unit = {}) {
    /** 源语言默认 auto（自动检测）。 */
    var source = "auto"
    var target = "en"
    var text = ""
        private set
    var result = ""
        private set
    /** 是否有翻译请求在进行中。 */
    var busy = false
        private set
    var status = "输入原文后点击翻译"
        private set
    var revision = 0
        private set

    /** 编辑原文并使旧译文失效；超过 5000 字符时拒绝。 */
    fun edit(value: String): Boolean {
        // Longer input is rejected, and the text, result and revision stay unchanged.
        if (value.length > 5000) return false
        text = value; invalidate(); return true
    }
    /** 仅更新原文，不使旧译文失效；超过 5000 字符时拒绝。 */
    fun editDraft(value: String): Boolean {
        if (value.length > 5000) return false
        text = value; return true
    }
    // onInvalidate runs first. Bumping the revision makes every outstanding token stale.
    fun invalidate() { onInvalidate(); revision++; result = ""; busy = false; status = "输入原文后点击翻译" }
    // For example, if the revision is 3, begin returns 4, and a late complete tagged 3 is ignored.
    fun begin(): Int { invalidate(); busy = true; status = "正在翻译…"; return revision }
    // Also requires busy, so once complete has run for a token, later partials for that token are
    // dropped.
    fun partial(token: Int, value: String) { if (enabled && busy && token == revision) result = value }
    fun complete(token: Int, value: String, error: Boolean = false) {
        // With error set, value is shown as the status and any partial result is cleared.
        if (!enabled || token != revision) return; busy = false
        if (error) { status = value; result = "" } else { result = value; status = "译文 · 点击插入" }
    }
    fun close() { enabled = false; text = ""; invalidate() }
    /** 删除原文末尾的一个码点。 */
    fun backspace() { if (text.isNotEmpty()) edit(text.substring(0, text.offsetByCodePoints(text.length, -1))) }
    /** 是否启用翻译；未启用时忽略 partial 与 complete 的结果。 */
    var enabled = false
}
