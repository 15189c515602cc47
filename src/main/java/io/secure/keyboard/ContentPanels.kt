/*
 * Builds the keyboard's content panels inside body: clipboard history, saved phrases, emoji, and
 * the user's Chinese and English dictionaries. Each panel is a column that fillContentPanel fills
 * from ContentStore. Changes go through changeContent, which runs them on the worker thread and
 * refills the column only if the same panel still shows. Clipboard text is stored from a system
 * clipboard listener and again whenever the clipboard panel opens. Editing a dictionary word swaps
 * the panel for a strip with two assistant editors above the keys.
 */
package io.secure.keyboard

import android.content.ClipboardManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import io.secure.keyboard.data.ContentStore
import io.secure.keyboard.data.DictionaryKind
import io.secure.keyboard.ui.DictionaryEntryRow
import io.secure.keyboard.ui.EmojiGrid
import kotlin.jvm.internal.Ref

/** Web links the clipboard panel can open. */
private val WEB_LINK = Regex("""https?://[\w\-.~:/?#\[\]@!$&'()*+,;=%]+""")

/** Emoji categories after "最近" (recent emoji), each a space-separated list. */
private val EMOJI_CATEGORIES = listOf(
    "笑脸" to "😀 😃 😄 😁 😆 😅 😂 🤣 😊 😇 🙂 😉 😌 😍 🥰 😘 😋 😜 🤪 😎 🤩 🥳 😏 😒 😞 😔 😟 😕 🙁 😣 😖 😫 😩 🥺 😢 😭 😤 😠 😡 🤯 😳 😱 😨 😰 🤔 🤭 🤫 😶 😐 😑 😬 🙄 😯 😴 🤤 😪 😵 🤐 🤢 🤧 😷 🤒",
    "手势" to "👍 👎 👌 ✌️ 🤞 🤟 🤘 🤙 👈 👉 👆 👇 ☝️ ✋ 🤚 🖐️ 🖖 👋 👏 🙌 👐 🤲 🤝 🙏 ✍️ 💪 👀 👂 👃 🧠 👶 🧒 👦 👧 🧑 👨 👩 🧓 👴 👵",
    "爱心" to "❤️ 🧡 💛 💚 💙 💜 🖤 🤍 🤎 💔 ❣️ 💕 💞 💓 💗 💖 💘 💝 💟 💯 💢 💥 💫 💦 💨 💤 🔥 ✨ ⭐ 🌟 🎉 🎊",
    "动物" to "🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🙈 🙉 🙊 🐔 🐧 🐦 🐤 🦆 🦅 🦉 🐺 🐴 🦄 🐝 🦋 🐌 🐞 🐢 🐍 🐙 🦀 🐠 🐟 🐬 🐳 🌸 🌹 🌻 🌲 🍀 🍁",
    "食物" to "🍎 🍐 🍊 🍋 🍌 🍉 🍇 🍓 🍒 🍑 🥭 🍍 🥝 🍅 🥑 🥦 🌽 🥕 🍞 🧀 🥚 🍳 🍔 🍟 🍕 🌭 🍜 🍝 🍣 🍱 🥟 🍚 🍙 🍘 🍰 🎂 🍦 🍩 🍪 🍫 🍬 ☕ 🍵 🧋 🍺 🍷",
    "活动" to "⚽ 🏀 🏈 ⚾ 🎾 🏐 🏓 🏸 🥊 🏊 🚴 🎮 🎲 🎯 🎵 🎶 🎤 🎧 🎸 🎹 🎬 📷 📱 💻 ⌚ 🎁 🎈 🚗 🚕 🚌 🚄 ✈️ 🚀 🏠 🏫 🏥 ⏰ ☀️ 🌙 ☁️ ⛅ 🌧️ ❄️ 🌈",
    "符号" to "✅ ❌ ⭕ ❗ ❓ ⚠️ 🚫 ➕ ➖ ✖️ ➗ 🆗 🆕 🔝 🔴 🟢 🔵 ⚪ ⚫ ⬆️ ⬇️ ⬅️ ➡️ 🔄 ©️ ®️ ™️ 💬 💡 📌 📎 🔒 🔑 📅 💰 🧧 🀄",
)

/**
 * Opens a content panel: "clipboard", "phrases", "emoji", "dictionary" or "english_dictionary"; the tool of the
 * open panel brings the keys back.
 */
internal fun OfflineKeyboardService.openContentPanel(tool: String, change: (() -> Unit)? = null) {
    // Tapping the open panel's tool again brings the keys back. A call that carries a change
    // always reopens the panel.
    if (currentPanel == tool && change == null) return showKeys()
    if (tool == "clipboard") {
        // Opening the clipboard panel also stores the current clip, with newCopyEvent false, and
        // then trims the stored history. A failing trim is ignored.
        captureClip(newCopyEvent = false)
        runCatching { content.trimClipboard() }
    }
    val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    // showPanel runs before filling so that currentPanel is already set, which changeContent
    // checks.
    showPanel(tool, column)
    fillContentPanel(tool, column)
    // A change made outside the panel (a word saved from the dictionary strip) is stored, then shown.
    change?.let { changeContent(Ref.BooleanRef(), column, tool, false, it) }
}

/** Starts capturing the primary clip into the content store; called from onCreate. */
internal fun OfflineKeyboardService.startClipboardCapture() {
    val listener = ClipboardManager.OnPrimaryClipChangedListener { captureClip(newCopyEvent = true) }
    // Kept in clipboardListener so that onDestroy can remove it.
    getSystemService(ClipboardManager::class.java)?.addPrimaryClipChangedListener(listener)
    clipboardListener = listener
}

/** Stores the primary clip's text; its timestamp is the token that keeps one copy from being stored twice. */
private fun OfflineKeyboardService.captureClip(newCopyEvent: Boolean) {
    // Read before the clip and passed on to captureClipboard.
    val generation = content.clipboardGeneration()
    runCatching {
        // return leaves captureClip, so a missing clip, an empty clip or an item without text
        // stores nothing.
        val clip = getSystemService(ClipboardManager::class.java)?.primaryClip ?: return
        if (clip.itemCount == 0) return
        // Only the first item of the clip is stored.
        val text = clip.getItemAt(0).coerceToText(this)?.toString() ?: return
        content.captureClipboard(text, clip.description.timestamp, newCopyEvent, generation)
    }
}

/** (Re)renders the panel's rows into column. */
internal fun OfflineKeyboardService.fillContentPanel(panel: String, column: LinearLayout) {
    column.removeAllViews()
    // An unreadable content store is reported in the panel instead of stopping the keyboard.
    runCatching {
        when (panel) {
            "clipboard", "phrases" -> {
                val isClipboard = panel == "clipboard"
                // Phrases are mapped to ClipboardItem so that both panels share one adapter.
                val entries = if (isClipboard) content.clipboardForDisplay()
                    else content.phrasesForDisplay().map { ContentStore.ClipboardItem(it.id, it.text, it.pinned) }
                val links = if (!isClipboard) emptyMap()
                    else entries.mapNotNull { entry -> WEB_LINK.find(entry.text)?.let { entry.id to it.value } }.toMap()
                if (entries.isEmpty()) {
                    column.addView(label(if (isClipboard) "暂无剪贴板记录" else "暂无常用语", 15f).apply { gravity = Gravity.CENTER }, fill())
                } else {
                    // A fresh changing flag for each fill allows one change at a time in this
                    // list.
                    column.addView(list(createContentEntryAdapter(entries, links, isClipboard, Ref.BooleanRef(), panel, column)), fill())
                }
            }
            "emoji" -> fillEmoji(column, emojiCategoryScroll?.first ?: 0)
            else -> fillDictionary(panel, column)
        }
    }.onFailure {
        // Rows added before the failure are removed, leaving only the message.
        column.removeAllViews()
        column.addView(label(it.message ?: "", 14f), fill())
    }
}

/**
 * Takes all the height left in a vertical column.
 */
private fun fill() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)

private fun OfflineKeyboardService.list(rows: BaseAdapter) = ListView(this).apply {
    // No divider is drawn, only a 4 dp gap.
    divider = null
    dividerHeight = dp(4)
    adapter = rows
}

/** Category tabs over the emoji grid; "最近" (recent emoji) comes first while it holds any. */
private fun OfflineKeyboardService.fillEmoji(column: LinearLayout, selected: Int) {
    column.removeAllViews()
    val recent = content.recentEmoji()
    // Index 0 is 最近. With no recent emoji, 0 or below falls to the first category, 1. Too large an
    // index is clamped to the last category: with 7 categories, 9 becomes 7.
    val index = if (selected <= 0 && recent.isEmpty()) 1 else selected.coerceAtMost(EMOJI_CATEGORIES.size)
    // Split on single spaces, the separator in the lists above.
    val items = if (index == 0) recent else EMOJI_CATEGORIES[index - 1].second.split(' ')
    val cats = LinearLayout(this)
    (listOf("最近") + EMOJI_CATEGORIES.map { it.first }).forEachIndexed { i, name ->
        cats.addView(label(name, 14f).apply {
            gravity = Gravity.CENTER
            setPadding(dp(14), 0, dp(14), 0)
            // The tab of the category shown is drawn in accent.
            setTextColor(if (i == index) accent else fg)
            // A tap rebuilds the whole panel with that category.
            setOnClickListener { pressFeedback(); fillEmoji(column, i) }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
    column.addView(createEmojiCategoryBar(emojiCategoryScroll, index, cats, column).apply {
        isHorizontalScrollBarEnabled = false
        addView(cats)
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)))
    column.addView(EmojiGrid(this).apply {
        numColumns = 8
        adapter = createEmojiAdapter(items)
        setOnItemClickListener { _, _, position, _ ->
            pressFeedback()
            // The emoji is committed on the main thread. Its use is recorded on the worker thread,
            // and any error there is ignored.
            commit(items[position])
            worker.execute { runCatching { content.useEmoji(items[position]) } }
        }
    }, fill())
}

/** Custom words of a dictionary with edit and delete, under 添加; adding or editing opens the word strip over the keys. */
private fun OfflineKeyboardService.fillDictionary(panel: String, column: LinearLayout) {
    // Every panel other than english_dictionary shows the Chinese dictionary.
    val kind = if (panel == "english_dictionary") DictionaryKind.ENGLISH else DictionaryKind.CHINESE
    // Shared by all rows, so only one delete runs at a time.
    val changing = Ref.BooleanRef()
    column.addView(label("添加", 15f).apply {
        gravity = Gravity.CENTER
        setTextColor(accent)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        setOnClickListener { pressFeedback(); editDictionaryWord(panel, kind, null) }
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    // Newest words first.
    val entries = content.dictionary(kind).asReversed()
    column.addView(list(object : BaseAdapter() {
        override fun getCount() = entries.size
        override fun getItem(position: Int) = entries[position]
        // Positions serve as ids, since the list is built again after every change.
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = DictionaryEntryRow(
            this@fillDictionary, entries[position], fg, fg and 0x00ffffff or 0x99000000.toInt(), keyBg, accent, danger,
            onEdit = { entry -> pressFeedback(); editDictionaryWord(panel, kind, entry) },
            onDelete = { entry ->
                pressFeedback()
                changeContent(changing, column, panel, false) { content.deleteDictionary(entry.id, kind) }
            },
        )
    }), fill())
}

/**
 * The keys come back under a strip with the word and reading editors, which take the typed keys (the tapped one);
 * 保存 stores a valid word (new, or entry changed) and returns to the dictionary panel, as does 取消.
 */
private fun OfflineKeyboardService.editDictionaryWord(panel: String, kind: DictionaryKind, entry: ContentStore.DictionaryEntry?) {
    // Any open strip is closed and the keys are shown, because the word strip sits above them.
    closeAssistant()
    showKeys()
    // Each editor becomes the typing target when it gains focus, so keys go to whichever of the
    // two was tapped last.
    fun editor(hint: String, text: String?) = assistantEditor(hint).apply {
        // Starts with the entry's text, or empty for a new word, with the cursor at the end.
        setText(text.orEmpty())
        setSelection(length())
        setOnFocusChangeListener { _, focused ->
            if (focused) {
                assistantEditor = this
                assistantConnection = createQuickEditConnection(this)
            }
        }
    }
    val zh = kind == DictionaryKind.CHINESE
    val reading = editor(if (zh) "拼音／编码" else "英文编码", entry?.reading)
    val word = editor(if (zh) "词语" else "英文词条", entry?.word)
    // The strip's editors leave their candidates behind: refreshed for the field, so the toolbar comes back.
    fun back(change: () -> Unit) { closeAssistant(); openContentPanel(panel, change); refreshCandidates() }
    showAssistantStrip(panel, row(word, reading, button("保存") {
        val text = word.text.toString()
        val code = reading.text.toString()
        // Bad input is refused here, with its message, before anything is stored.
        runCatching { kind.validateEntry(text, code) }.exceptionOrNull()?.let { return@button toast(it.message ?: "") }
        // A null entry means 添加 and adds a new word. Otherwise the entry with the same id is
        // updated.
        back { if (entry == null) content.addDictionary(text, code, kind) else content.updateDictionary(entry.id, text, code, kind) }
    }, button("取消") { back {} }))
    // word was created after reading, so it is already the typing target. Focusing it matches what
    // the editor shows.
    word.requestFocus()
}
