/*
 * Runs the keyboard as an InputMethodService. It builds the key views in code, keeps the Chinese
 * code being typed, looks up candidates on one worker thread and commits text through
 * inputConnection(). The panel stacks a top bar (the toolbar or the candidate bar), body (the keys
 * or a panel) and a floating bar, and assistant strips are inserted above body. Worker results
 * return through main.post and are checked against counters such as candidateSession and
 * aiRequest, so stale ones are dropped. Sizes and position come from a per-screen layout profile
 * in settings.
 */
package io.secure.keyboard

import android.content.ClipboardManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.StateListDrawable
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import io.secure.keyboard.ai.AiSelectionTarget
import io.secure.keyboard.ai.AiWriting
import io.secure.keyboard.ai.LatestPreview
import io.secure.keyboard.data.ApiConfigurationStore
import io.secure.keyboard.data.ContentStore
import io.secure.keyboard.data.DictionaryKind
import io.secure.keyboard.data.SettingsStore
import io.secure.keyboard.engine.CustomCandidateRanking
import io.secure.keyboard.engine.EnglishCustomCandidateRanking
import io.secure.keyboard.engine.OfflineEngine
import io.secure.keyboard.ui.BottomRowGeometry
import io.secure.keyboard.ui.CandidateFont
import io.secure.keyboard.ui.CandidateGrid
import io.secure.keyboard.ui.CandidateStrip
import io.secure.keyboard.ui.FloatingResize
import io.secure.keyboard.ui.IndentedKeyRow
import io.secure.keyboard.ui.KeyContainer
import io.secure.keyboard.ui.KeyTouchRouter
import io.secure.keyboard.ui.KeyboardFeedback
import io.secure.keyboard.ui.KeyboardPressFeedback
import io.secure.keyboard.ui.ToolIcon
import io.secure.keyboard.voice.VoiceCommitGuard
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt

/** The input method Android starts for typing. */
class OfflineKeyboardService : InputMethodService() {
    // ---- typing, keys, toolbar, layout ----
    lateinit var content: ContentStore
    lateinit var root: FrameLayout
    lateinit var body: LinearLayout
    /**
     * True from onStartInputView until a finish callback. The engine load and the candidate
     * version lambdas check it.
     */
    var active = false
    /**
     * The current language. In Chinese, letters build a code; in English, they are committed
     * directly.
     */
    var chinese = true
    /**
     * Theme colours, set by applyTheme before any view is built.
     */
    var fg = 0
    var keyBg = 0
    var toolbarColor = 0
    var accent = 0
    var danger = 0
    /**
     * The theme's dark flag at the last build. onStartInputView rebuilds the view when settings
     * now give another value.
     */
    var dark = false

    /** Name of the panel shown in body instead of the keys, or "" while the keys show. */
    var currentPanel = ""

    internal lateinit var settings: SettingsStore
    internal lateinit var engine: OfflineEngine

    /** One worker thread for dictionary loads and candidate lookups; results come back on main. */
    internal val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * A handler on the main looper, used by the worker and other threads to get back to the main
     * thread.
     */
    internal val main = Handler(Looper.getMainLooper())
    private lateinit var tokens: SettingsStore.ThemeTokens
    private lateinit var panel: LinearLayout
    private lateinit var toolbar: LinearLayout
    private lateinit var candidateBar: LinearLayout
    private lateinit var floatingBar: LinearLayout
    private lateinit var preedit: EditText
    private lateinit var strip: CandidateStrip
    /**
     * Non-null only while the expanded candidate grid shows.
     */
    private var grid: CandidateGrid? = null
    /**
     * The letter key labels. showKeys fills the list again, and relabel changes their case.
     */
    private val letterLabels = ArrayList<TextView>()
    private var candidates: List<String> = emptyList()
    /**
     * Bumped only when the candidate list's content changes. The strip and the grid read it
     * through a lambda that gives null while no field is active.
     */
    private var candidateVersion = 0
    /**
     * Numbers the lookups. Only the latest lookup's result is shown.
     */
    private var candidateSession = 0L
    /**
     * Chinese letters typed but not yet committed, shown in preedit.
     */
    private var code = ""
    private var symbols = false
    private var secret = false
    /**
     * 0 is off, 1 is shift for the next letter only, and 2 is caps lock.
     */
    private var shift = 0
    private var lastShiftTap = 0L

    /** Where typed keys go: the assistant editor's connection while one is active, else the field's. */
    fun inputConnection(): InputConnection? = assistantConnection ?: currentInputConnection

    override fun onCreate() {
        super.onCreate()
        settings = SettingsStore(this)
        content = ContentStore(this)
        engine = OfflineEngine(this)
        // The engine starts loading as soon as the service exists.
        loadEngine()
        // The clipboard listener stays registered for the whole life of the service.
        startClipboardCapture()
    }

    /** Loads the packaged dictionaries off the main thread; a failed load is retried on the next field. */
    private fun loadEngine() {
        if (engine.isLoaded) return
        worker.execute {
            try {
                engine.load()
                // Candidates are refreshed only if a field is still active when loading ends.
                main.post { if (active) refreshCandidates() }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Never fullscreen, so the app stays visible above the keys.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false

    override fun onCreateInputView(): View {
        // The colours must be set before any view that uses them is made.
        applyTheme()
        root = createRootTouchLayout()
        // As tall as its rows: the keys' profile height, plus a strip while one shows above them.
        panel = object : LinearLayout(this) {
            // The height spec is replaced by UNSPECIFIED, so the panel takes the height its rows
            // ask for and the parent's height does not limit it.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        }.apply { orientation = LinearLayout.VERTICAL }
        toolbar = LinearLayout(this)
        preedit = EditText(this).apply {
            background = null
            isFocusable = false
            isCursorVisible = false
            showSoftInputOnFocus = false
            textSize = 13f
            setTextColor(color(tokens.preedit))
            setPadding(dp(8), 0, dp(4), 0)
        }
        // The strip is given the candidate version, or null while no field is active, and calls
        // choose when a candidate is tapped.
        strip = CandidateStrip(
            this, color(tokens.candidate), color(tokens.candidateSelected), { if (active) candidateVersion else null },
            ::feedback, settings.candidateTextSize.toFloat(), choose = ::choose,
        )
        candidateBar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(preedit, LinearLayout.LayoutParams(WRAP, MATCH))
            addView(strip, LinearLayout.LayoutParams(0, MATCH, 1f))
            addView(tool("expand", "arrow_down", "全部候选") { toggleGrid() }, LinearLayout.LayoutParams(dp(44), MATCH))
        }
        // The toolbar and the candidate bar overlap in one frame, and updateTopBar shows one of
        // them.
        val top = FrameLayout(this).apply {
            addView(toolbar, FrameLayout.LayoutParams(MATCH, MATCH))
            addView(candidateBar, FrameLayout.LayoutParams(MATCH, MATCH))
        }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        floatingBar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tool("floating_exit", "floating_exit", "退出悬浮") { runTool("floating_exit") }, LinearLayout.LayoutParams(dp(40), MATCH))
            // The move and resize handles have empty click actions; they work only through their
            // touch listeners.
            addView(tool("drag_handle", "drag_handle", "移动键盘") {}.apply { setOnTouchListener(floatingTouch(false)) }, LinearLayout.LayoutParams(0, MATCH, 1f))
            addView(tool("resize", "resize", "调整大小") {}.apply { setOnTouchListener(floatingTouch(true)) }, LinearLayout.LayoutParams(dp(40), MATCH))
        }
        // The top bar is fixed at TOP_BAR_DP. Body takes what is left, and applyLiveLayout later
        // gives it a fixed height.
        panel.addView(top, LinearLayout.LayoutParams(MATCH, dp(TOP_BAR_DP)))
        panel.addView(body, LinearLayout.LayoutParams(MATCH, 0, 1f))
        panel.addView(floatingBar, LinearLayout.LayoutParams(MATCH, dp(FLOATING_BAR_DP)))
        root.addView(panel)
        buildToolbar()
        // The layout is applied before the keys are added, so body already has its height.
        applyLiveLayout()
        showKeys()
        updateTopBar()
        return root
    }

    override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // The policy chooses the language, the symbol layer and the secret flag from the field's
        // type. secret turns off English completion, Chinese auto spacing and saving the language
        // choice.
        val entry = EditorEntryPolicy.resolve(attribute.inputType, attribute.imeOptions, settings.lastChineseLanguage)
        chinese = entry.chinese
        symbols = entry.symbols
        secret = entry.secret
        // A new field starts with no code and shift off.
        code = ""
        shift = 0
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        active = true
        loadEngine()
        // A dark flag that differs from settings needs a full rebuild. Otherwise the toolbar,
        // layout and keys are rebuilt, since settings may have changed.
        if (!::root.isInitialized || settings.isDark(systemDark()) != dark) {
            setInputView(onCreateInputView())
        } else {
            buildToolbar()
            applyLiveLayout()
            showKeys()
        }
        updatePreedit()
        refreshCandidates()
    }

    override fun onUpdateSelection(
        oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int,
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // The code is kept in the keyboard, so a moved cursor means the user left the word being typed.
        if (code.isNotEmpty() && (newSelStart != oldSelStart || newSelEnd != oldSelEnd)) {
            code = ""
            updatePreedit()
        }
        // While an assistant editor takes the keys, cursor moves in the field do not refresh
        // candidates.
        if (active && assistantConnection == null) refreshCandidates()
        voiceSelectionChanged(oldSelStart, oldSelEnd, newSelStart, newSelEnd)
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        // Only the view has gone; the code is kept until onFinishInput.
        active = false
    }

    override fun onFinishInput() {
        super.onFinishInput()
        active = false
        code = ""
        stopVoiceInput()
    }

    override fun onWindowHidden() {
        super.onWindowHidden()
        stopVoiceInput()
    }

    override fun onDestroy() {
        stopVoiceInput()
        clipboardListener?.let { getSystemService(ClipboardManager::class.java)?.removePrimaryClipChangedListener(it) }
        // No new lookups run after shutdown, and pending main callbacks are removed.
        worker.shutdown()
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onComputeInsets(outInsets: Insets) {
        super.onComputeInsets(outInsets)
        // Only a floating keyboard in an attached view changes the insets; a docked one keeps the
        // default.
        if (!::root.isInitialized || !root.isAttachedToWindow || !profile().floating) return
        // A floating keyboard leaves the app its whole height and takes touches only on itself.
        val at = IntArray(2).also(panel::getLocationInWindow)
        // Top insets at the full window height keep the app from being resized or moved for the
        // keyboard.
        outInsets.contentTopInsets = root.rootView.height
        outInsets.visibleTopInsets = root.rootView.height
        outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION
        // The touchable region is the panel's rectangle in window coordinates, so touches outside
        // it reach the app.
        outInsets.touchableRegion.set(at[0], at[1], at[0] + panel.width, at[1] + panel.height)
    }

    /** Replaces the keys inside body with a panel. */
    fun showPanel(name: String, view: View) {
        // The grid is released before its view leaves body.
        grid?.releasePresentation()
        grid = null
        body.removeAllViews()
        body.addView(view, LinearLayout.LayoutParams(MATCH, MATCH))
        currentPanel = name
    }

    /** Brings the keys back into body. */
    fun showKeys() {
        grid?.releasePresentation()
        grid = null
        body.removeAllViews()
        currentPanel = ""
        letterLabels.clear()
        // -1 means no split. A split profile puts a gap of splitGapDp into every row.
        val split = profile().let { if (it.split) dp(it.splitGapDp) else -1 }
        val rows = if (symbols) SYMBOL_ROWS else LETTER_ROWS
        rows.forEachIndexed { index, keys ->
            val row = IndentedKeyRow(this).apply { weightSum = 10f; gravity = Gravity.CENTER_HORIZONTAL }
            // Shift sits at the left of the third letter row; the symbol layer has no shift.
            if (index == 2 && !symbols) row.addView(key("shift", 1.5f))
            keys.forEachIndexed { position, ch ->
                if (split >= 0 && position == (keys.length + 1) / 2) row.addView(View(this), LinearLayout.LayoutParams(split, MATCH))
                row.addView(key(ch.toString(), 1f))
            }
            // Every third row adds up to weightSum 10: 1.5 + 7 + 1.5 for letters, and 8 + 2 for
            // symbols.
            if (index == 2) row.addView(key("backspace", if (symbols) 2f else 1.5f))
            body.addView(row, LinearLayout.LayoutParams(MATCH, 0, 1f))
        }
        val bottom = object : LinearLayout(this) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // BottomRowGeometry turns the measured width into a pixel width for each of the
                // five keys, which are created with weight 0.
                val widths = BottomRowGeometry.widths(MeasureSpec.getSize(widthMeasureSpec))
                for (index in 0 until childCount) getChildAt(index).layoutParams.width = widths[index]
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
        // The punctuation key follows the language: full-width "，" in Chinese, "." in English.
        listOf("symbols", "globe", "space", if (chinese) "，" else ".", "enter").forEach {
            // The space key view is handed to spaceHoldTouch.
            bottom.addView(key(it, 0f).also { view -> if (it == "space") spaceHoldTouch.spaceKey = view })
        }
        body.addView(bottom, LinearLayout.LayoutParams(MATCH, 0, 1f))
        // New letter labels take the current shift case.
        relabel()
    }

    fun refreshCandidates() {
        if (!::root.isInitialized) return
        val connection = inputConnection()
        // Bumped before any early return, so an empty result also outdates lookups still running.
        val session = ++candidateSession
        // In English, the letters before the cursor are looked up instead of code.
        val text = if (chinese) code else englishPrefix(connection)
        val enabled = chinese || !secret && settings.englishCompletion
        val kind = if (chinese) DictionaryKind.CHINESE else DictionaryKind.ENGLISH
        if (connection == null || text.isEmpty() || !enabled) {
            showCandidates(emptyList())
            return
        }
        // The paint and the preedit view are captured on the main thread before the work moves to
        // the worker.
        val paint = strip.normalPaintSnapshot()
        val target = preedit
        // mode records the language and the layer, and it is checked when the result comes back.
        val mode = layerMode()
        worker.execute {
            val words = try {
                candidateWords(text, kind)
            } catch (e: Exception) {
                emptyList()
            }
            CandidateFont.prepare(this, words, paint)
            main.post(applyDictionaryWordsTask(mode, enabled, connection, target, session, kind, words, text))
        }
    }

    /** Engine candidates for the code (Chinese) or word prefix (English), merged with the user's dictionary. */
    private fun candidateWords(text: String, kind: DictionaryKind): List<String> {
        val custom = content.dictionary(kind)
        val words = if (kind == DictionaryKind.CHINESE) {
            // At most CANDIDATE_LIMIT engine results, using the fuzzy pinyin settings.
            val baseline = engine.candidates(text, settings.fuzzyPinyin, CANDIDATE_LIMIT, settings.fuzzyPairs).map { it.text }
            // User words are merged in by matching their reading against the code.
            CustomCandidateRanking.merge(text, baseline, custom, { it.reading }, { it.word })
        } else {
            EnglishCustomCandidateRanking.merge(text, engine.completeEnglish(text).map { it.text }, custom, { it.reading }, { it.word })
        }
        return engine.appendEmoji(words)
    }

    internal fun applyDictionaryWords(
        mode: Int, enabled: Boolean, connection: InputConnection, target: EditText, sessionId: Long,
        kind: DictionaryKind, words: List<String>, text: String,
    ) {
        // A newer lookup, another field, a rebuilt keyboard or a changed code makes this result stale.
        if (sessionId != candidateSession || connection !== inputConnection() || target !== preedit ||
            mode != layerMode() || kind == DictionaryKind.CHINESE && text != code) return
        showCandidates(if (enabled) words else emptyList())
    }

    /**
     * Gives a value from 0 to 3: English letters 0, Chinese letters 1, English symbols 2, Chinese
     * symbols 3.
     */
    private fun layerMode() = (if (chinese) 1 else 0) + (if (symbols) 2 else 0)

    private fun showCandidates(words: List<String>) {
        // The version changes only when the list's content differs, so an identical refresh keeps
        // it.
        if (words != candidates) candidateVersion++
        candidates = words
        strip.updateCandidates(words)
        grid?.updateCandidates(words)
        // An empty list closes the expanded candidate grid.
        if (words.isEmpty() && currentPanel == "candidates") showKeys()
        updateTopBar()
    }

    private fun updateTopBar() {
        // The candidate bar shows while there is a code or any candidate; otherwise the toolbar
        // shows.
        val typing = code.isNotEmpty() || candidates.isNotEmpty()
        candidateBar.visibility = if (typing) View.VISIBLE else View.GONE
        toolbar.visibility = if (typing) View.GONE else View.VISIBLE
    }

    private fun updatePreedit() {
        if (!::root.isInitialized) return
        preedit.setText(code)
        preedit.visibility = if (code.isEmpty()) View.GONE else View.VISIBLE
        updateTopBar()
    }

    private fun toggleGrid() {
        // A second tap on expand closes the grid.
        if (currentPanel == "candidates") return showKeys()
        val view = CandidateGrid(
            this, color(tokens.candidate), color(tokens.candidateSelected), keyBg, { if (active) candidateVersion else null },
            ::feedback, settings.expandedCandidateTextSize.toFloat(), choose = ::choose,
        )
        showPanel("candidates", view)
        view.updateCandidates(candidates)
        grid = view
    }

    /** The English letters just before the cursor: the word being typed. */
    private fun englishPrefix(connection: InputConnection?) =
        connection?.getTextBeforeCursor(MAX_WORD, 0)?.toString().orEmpty().takeLastWhile { it in 'a'..'z' || it in 'A'..'Z' }

    /** A tapped candidate: replaces the Chinese code, or the English word before the cursor. */
    private fun choose(word: String) {
        // Choosing from the grid returns to the keys first.
        if (currentPanel == "candidates") showKeys()
        if (!chinese) {
            val connection = inputConnection() ?: return
            // The typed prefix is deleted, and the whole word replaces it.
            connection.deleteSurroundingText(englishPrefix(connection).length, 0)
            // A word that starts with a letter gets a trailing space: prefix "wor" with candidate
            // "world" commits "world ".
            return commit(if (word.first().isLetter()) "$word " else word)
        }
        commit(word)
    }

    fun commit(text: String) {
        val connection = inputConnection() ?: return
        code = ""
        // Auto spacing looks at two characters before the cursor and one after it to format text.
        val value = if (settings.autoChineseSpacing && !secret) {
            val before = connection.getTextBeforeCursor(2, 0)?.toString().orEmpty()
            ChineseSpacing.format(text, before, connection.getTextAfterCursor(1, 0)?.toString().orEmpty()).text
        } else text
        connection.commitText(value, 1)
        updatePreedit()
        refreshCandidates()
    }

    /** One key action, from a tap, an overlapping tap or an auto-repeat step. */
    private fun press(key: String) {
        when (key) {
            "shift" -> {
                val now = SystemClock.uptimeMillis()
                // A tap from 0 gives 1. A second tap within CAPS_TAP_MS turns 1 into caps lock 2.
                // A slower tap from 1, or any tap from 2, gives 0.
                shift = if (shift == 1 && now - lastShiftTap < CAPS_TAP_MS) 2 else if (shift == 0) 1 else 0
                lastShiftTap = now
                relabel()
            }
            "backspace" -> backspace()
            "symbols" -> {
                symbols = !symbols
                showKeys()
                refreshCandidates()
            }
            "globe" -> {
                // A pending code is committed as typed before the language switches.
                if (code.isNotEmpty()) commit(code)
                chinese = !chinese
                if (!secret) settings.lastChineseLanguage = chinese
                showKeys()
                refreshCandidates()
            }
            "space" -> commit(if (code.isNotEmpty()) candidates.firstOrNull() ?: code else " ")
            "enter" -> enter()
            else -> type(key)
        }
    }

    private fun type(key: String) {
        val letter = key.length == 1 && key[0] in 'a'..'z'
        // Only lowercase letters, with shift off and in the letter layer, add to a Chinese code.
        if (chinese && letter && shift == 0 && !symbols) {
            code += key
            // Four-code auto-commit takes a Wubi code's only exact word at once.
            if (settings.fourCodeAutoCommit && code.length == 4) {
                // Asking for up to 2 matches tells a single exact match apart from several;
                // several matches keep typing.
                engine.exactWubi(code, 2).singleOrNull()?.let { return commit(it.text) }
            }
            updatePreedit()
            return refreshCandidates()
        }
        // Punctuation or a digit ends a Chinese code with its first candidate.
        val pending = if (code.isNotEmpty()) candidates.firstOrNull() ?: code else ""
        // Uppercase while shift or caps lock is on.
        val text = if (letter && shift > 0) key.uppercase() else key
        // One-shot shift clears after a letter; caps lock stays on.
        if (shift == 1 && letter) {
            shift = 0
            relabel()
        }
        // With a code pending, its first candidate C and key "1" commit C1. Without candidates,
        // the raw code is committed in front of the key.
        commit(pending + text)
    }

    /** Deletes the last code letter, the selection or the character before the cursor; false when nothing is left. */
    private fun backspace(): Boolean {
        if (code.isNotEmpty()) {
            code = code.dropLast(1)
            updatePreedit()
            refreshCandidates()
            return true
        }
        val connection = inputConnection() ?: return false
        // A selection is removed by committing empty text over it.
        if (!connection.getSelectedText(0).isNullOrEmpty()) {
            connection.commitText("", 1)
        } else {
            val before = connection.getTextBeforeCursor(2, 0)?.toString().orEmpty()
            if (before.isEmpty()) return false
            // Two chars are deleted when they form a surrogate pair, so an emoji outside the BMP
            // goes with one press.
            connection.deleteSurroundingText(if (before.length == 2 && Character.isSurrogatePair(before[0], before[1])) 2 else 1, 0)
        }
        refreshCandidates()
        return true
    }

    private fun enter() {
        if (code.isNotEmpty()) return commit(code)
        val connection = inputConnection() ?: return
        val options = currentInputEditorInfo?.imeOptions ?: 0
        val action = options and EditorInfo.IME_MASK_ACTION
        // The editor action runs only for the field itself, and only when it declares an action
        // without IME_FLAG_NO_ENTER_ACTION. Otherwise a newline is committed.
        if (assistantConnection == null && action > EditorInfo.IME_ACTION_NONE && options and EditorInfo.IME_FLAG_NO_ENTER_ACTION == 0) {
            connection.performEditorAction(action)
        } else {
            commit("\n")
        }
    }

    /** Letter labels follow shift and caps. */
    private fun relabel() {
        // Each label's tag holds its lowercase letter.
        letterLabels.forEach { it.text = if (shift > 0) (it.tag as String).uppercase() else it.tag as String }
        // The shift key's background and icon show its state, with the caps icon at 2.
        body.findViewWithTag<View>("shift")?.let { key ->
            key.background = keyBackground(if (shift > 0) color(tokens.selectedKeyBackground) else color(tokens.specialKeyBackground))
            ((key as ViewGroup).getChildAt(0) as? ToolIcon)?.let { key.removeViewAt(0); key.addView(icon(if (shift == 2) "caps" else "shift", fg), 0) }
        }
    }

    /** One key: a label (and symbol hint) or icon in a KeyContainer, with its touch handling. */
    private fun key(key: String, weight: Float): KeyContainer {
        val container = KeyContainer(this)
        container.tag = key
        KeyboardFeedback.disableAutomatic(container)
        // Names longer than one character are function keys.
        val special = key.length > 1
        val enterKey = key == "enter"
        container.background = keyBackground(
            if (enterKey) accent else if (special || key in "，.") color(tokens.specialKeyBackground) else keyBg,
        )
        val text = when (key) {
            "symbols" -> if (symbols) (if (chinese) "拼音" else "ABC") else "123"
            "globe" -> if (chinese) "中/英" else "英/中"
            "space" -> if (chinese) "中文" else "English"
            else -> key
        }
        container.contentDescription = SPECIAL_NAMES[key] ?: key
        if (key in ICON_KEYS) {
            container.addView(icon(key, if (enterKey) color(tokens.enterText) else fg))
        } else {
            container.addView(label(text, if (special) 15f else 22f).apply {
                // Only lowercase letter keys join letterLabels, tagged with their letter.
                if (key.length == 1 && key[0] in 'a'..'z') letterLabels.add(also { it.tag = key })
                if (special) setTextColor(color(tokens.specialKeyText))
            }, FrameLayout.LayoutParams(MATCH, MATCH))
        }
        val long = LONG_PRESS[key]
        val hint = settings.symbolHints
        // Hints show only outside the symbol layer. "all" shows every hint, and "digits" shows
        // only hints that start with a digit.
        if (long != null && !symbols && (hint == "all" || hint == "digits" && long[0].isDigit())) {
            container.addView(TextView(this).apply {
                this.text = long
                textSize = 10f
                setTextColor(color(tokens.hint))
                setPadding(0, dp(5), dp(7), 0)
            }, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.END))
        }
        bindKey(container, key, long)
        container.layoutParams = LinearLayout.LayoutParams(0, MATCH, weight)
        return container
    }

    private fun bindKey(container: KeyContainer, key: String, long: String?) {
        var downX = 0f
        var longFired = false
        var swiped = 0
        // Each press gets its own held flag, so a released press's pending repeat step stays stopped.
        var held = Ref.BooleanRef()
        // A swipe sets stopped to halt the repeat. count holds the steps the repeat has done, and
        // a non-zero count blocks the tap on release.
        val stopped = Ref.BooleanRef()
        val count = Ref.IntRef()
        // A long press types the key's symbol and sets longFired, so the release does not also
        // tap.
        val longPress = Runnable {
            longFired = true
            pressFeedback()
            type(long ?: return@Runnable)
        }
        val single = View.OnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    view.isPressed = true
                    pressFeedback()
                    downX = event.x
                    longFired = false
                    swiped = 0
                    // Backspace starts repeating at once. Other keys with a symbol schedule the
                    // long press when it is turned on.
                    if (key == "backspace") startRepeat(container, key, Ref.BooleanRef().also { held = it }, stopped, count)
                    else if (long != null && settings.longPressSymbols) main.postDelayed(longPress, settings.longPressDelay.toLong())
                }
                MotionEvent.ACTION_MOVE -> if (key == "backspace" && settings.swipeDelete) {
                    // Swipe delete: every step sideways deletes one more character.
                    val steps = (abs(event.x - downX) / dp(SWIPE_STEP_DP)).toInt()
                    // Once swiping starts, the repeat stops.
                    if (steps > 0) stopped.element = true
                    // Catches up to steps and stops early when backspace finds nothing left.
                    // Moving 40 dp with 18 dp steps deletes 2 characters.
                    while (swiped < steps && backspace()) swiped++
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    view.isPressed = false
                    main.removeCallbacks(longPress)
                    held.element = false
                    // A release counts as a tap only if no long press, repeat step or swipe
                    // happened.
                    val tap = event.actionMasked == MotionEvent.ACTION_UP && !longFired && count.element == 0 && swiped == 0
                    if (tap) press(key)
                }
            }
            true
        }
        // KeyTouchRouter is given the single-key listener, a check that a tap is still possible,
        // the press action, two pixel distances and the feedback call.
        container.setOnTouchListener(KeyTouchRouter(
            single, { !longFired && count.element == 0 && swiped == 0 }, { press(key) },
            dp(24).toFloat(), dp(12).toFloat(), ::pressFeedback,
        ))
    }

    /** Backspace held past the long-press delay deletes again and again through repeatKeyStep. */
    private fun startRepeat(container: KeyContainer, key: String, held: Ref.BooleanRef, stopped: Ref.BooleanRef, count: Ref.IntRef) {
        held.element = true
        stopped.element = false
        count.element = 0
        val busy = Ref.BooleanRef()
        val time = Ref.LongRef()
        val done = Ref.BooleanRef()
        val steps = Ref.IntRef()
        // The field and editor info at press time; repeating stops if either changes.
        val startConnection = Ref.ObjectRef<InputConnection?>().apply { element = inputConnection() }
        val startEditorInfo = Ref.ObjectRef<EditorInfo?>().apply { element = currentInputEditorInfo }
        lateinit var repeat: Runnable
        // This runnable gives feedback on every step and reposts itself through repeat.
        repeat = repeatKeyStepTask(held, container, true, stopped, busy, count, time, done, "", true, Runnable { repeat.run() }, key, startConnection, startEditorInfo, steps)
        // The first step comes after longPressDelay without feedback, since the down event already
        // gave some.
        main.postDelayed(
            repeatKeyStepTask(held, container, false, stopped, busy, count, time, done, "", false, repeat, key, startConnection, startEditorInfo, steps),
            settings.longPressDelay.toLong(),
        )
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun pressFeedback() {
        if (::root.isInitialized) KeyboardFeedback.perform(root, settings.keySound, settings.vibration, settings.vibrationStrength)
    }

    private fun feedback() = KeyboardPressFeedback(::pressFeedback)

    /**
     * For example, 44 dp at density 2.75 gives 121 px.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    fun label(text: String, size: Float): TextView = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(fg)
        gravity = Gravity.CENTER
        includeFontPadding = false
    }

    private fun icon(kind: String, tint: Int) = ToolIcon(this, kind, tint, 22f).apply { KeyboardFeedback.disableAutomatic(this) }

    /** A toolbar-style icon button; tag is its tool id. */
    private fun tool(id: String, kind: String, name: String, action: () -> Unit) = icon(kind, color(tokens.toolbarIcon)).apply {
        tag = id
        contentDescription = name
        setOnClickListener {
            pressFeedback()
            action()
        }
    }

    private fun keyBackground(fill: Int): Drawable {
        fun round(color: Int) = GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(6).toFloat()
        }
        val states = StateListDrawable().apply {
            // The pressed state draws the selected colour. The empty state set matches every
            // state, so it is added last, after the pressed one.
            addState(intArrayOf(android.R.attr.state_pressed), round(color(tokens.selectedKeyBackground)))
            addState(intArrayOf(), round(fill))
        }
        // Insets of 3 dp at the sides and 4 dp at top and bottom leave gaps between keys.
        return InsetDrawable(states, dp(3), dp(4), dp(3), dp(4))
    }

    /**
     * Theme tokens are colour strings in a form Color.parseColor reads.
     */
    private fun color(hex: String) = Color.parseColor(hex)

    private fun systemDark() =
        resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    private fun applyTheme() {
        dark = settings.isDark(systemDark())
        tokens = settings.themeTokens(dark)
        fg = color(tokens.text)
        keyBg = color(tokens.normalKeyBackground)
        toolbarColor = color(tokens.specialKeyBackground)
        accent = color(tokens.accent)
        danger = if (dark) 0xffff7b83.toInt() else 0xffc94a54.toInt()
    }

    /** "more" + the pinned tools, scrolling when they don't fit + "hide". */
    private fun buildToolbar() {
        toolbar.removeAllViews()
        val pins = LinearLayout(this)
        // Each pinned tool gets a 44 dp button inside a scroll view that takes the width between
        // more and hide.
        settings.toolbarPins.forEach { pins.addView(toolButton(it), LinearLayout.LayoutParams(dp(44), MATCH)) }
        toolbar.addView(toolButton("more"), LinearLayout.LayoutParams(dp(44), MATCH))
        toolbar.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(pins) }, LinearLayout.LayoutParams(0, MATCH, 1f))
        toolbar.addView(toolButton("hide"), LinearLayout.LayoutParams(dp(44), MATCH))
    }

    private fun toolButton(id: String) =
        tool(id, if (id == "floating") (if (profile().floating) "floating_exit" else "floating_enter") else id, TOOL_NAMES[id] ?: id) { runTool(id) }

    /** Every tool of availablePins, as a grid of icons with names. */
    private fun moreTools(): View {
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Five tools per row.
        SettingsStore.availablePins.chunked(5).forEach { tools ->
            val row = LinearLayout(this).apply { weightSum = 5f }
            tools.forEach { id ->
                row.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    tag = id
                    contentDescription = TOOL_NAMES[id]
                    addView(icon(if (id == "floating") "floating_enter" else id, color(tokens.toolbarIcon)), LinearLayout.LayoutParams(MATCH, dp(32)))
                    addView(label(TOOL_NAMES[id] ?: id, 12f))
                    setOnClickListener {
                        pressFeedback()
                        // Layout tools bring the keys back first, because they change how the keys
                        // are laid out.
                        if (id in LAYOUT_TOOLS) showKeys()
                        runTool(id)
                    }
                }, LinearLayout.LayoutParams(0, dp(64), 1f))
            }
            column.addView(row)
        }
        return ScrollView(this).apply { addView(column) }
    }

    private fun runTool(id: String) {
        // more and layout toggle their own panels. The profile tools save a changed copy of the
        // current profile through changeProfile.
        when (id) {
            "more" -> if (currentPanel == "more") showKeys() else showPanel("more", moreTools())
            "hide" -> requestHideSelf(0)
            "clipboard", "phrases", "emoji", "dictionary", "english_dictionary" -> openContentPanel(id)
            "ai", "translate", "quickedit" -> openAssistantPanel(id)
            "voice" -> startVoiceInput(held = false)
            "layout" -> if (currentPanel == "layout") showKeys() else showPanel("layout", layoutPanel())
            "floating" -> changeProfile { it.copy(floating = !it.floating) }
            "floating_exit" -> changeProfile { it.copy(floating = false) }
            "split" -> changeProfile { it.copy(split = !it.split) }
            "theme" -> {
                // Switches to an explicit light or dark theme, then rebuilds the view, since
                // colours are read only while views are built.
                settings.theme = if (dark) "light" else "dark"
                setInputView(onCreateInputView())
                refreshCandidates()
            }
            "settings" -> startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    // ---- layout ----
    private fun outer() = resources.configuration.smallestScreenWidthDp < 600

    /**
     * With outer(), which is true below 600 dp smallest width, this picks one of four profiles.
     */
    private fun landscape() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** The layout profile of the current screen: outer/inner x portrait/landscape. */
    internal fun profile() = settings.profile(outer(), landscape())

    private fun saveProfile(profile: SettingsStore.LayoutProfile) = settings.saveProfile(outer(), landscape(), profile)

    private fun changeProfile(change: (SettingsStore.LayoutProfile) -> SettingsStore.LayoutProfile) {
        // Saves the changed profile, then rebuilds the toolbar and applies the layout, since the
        // floating icon and sizes may differ.
        saveProfile(change(profile()))
        buildToolbar()
        applyLiveLayout()
        // The keys are rebuilt only while they show; an open panel stays.
        if (currentPanel == "") showKeys()
    }

    fun applyLiveLayout() {
        if (!::root.isInitialized) return
        val profile = profile()
        val background = color(tokens.keyboardBackground)
        if (profile.floating) {
            root.background = null
            root.setPadding(0, 0, 0, 0)
            panel.background = GradientDrawable().apply {
                setColor(background)
                cornerRadius = dp(12).toFloat()
            }
            // Floating: the width comes from the profile, and the position is set as margins from
            // the bottom-left corner.
            panel.layoutParams = FrameLayout.LayoutParams(dp(profile.floatingWidthDp), WRAP, Gravity.BOTTOM or Gravity.START).apply {
                leftMargin = dp(profile.floatingXDp)
                bottomMargin = dp(profile.floatingYDp)
            }
        } else {
            root.setBackgroundColor(background)
            // Docked: full width, with the side and bottom gaps as padding.
            root.setPadding(dp(profile.sideGapDp), 0, dp(profile.sideGapDp), dp(profile.bottomGapDp))
            panel.background = null
            panel.layoutParams = FrameLayout.LayoutParams(MATCH, WRAP)
        }
        // The keys keep the profile's height with the top bar (and floating bar); a strip shown above them adds to it.
        val height = if (profile.floating) dp(profile.floatingHeightDp) - dp(FLOATING_BAR_DP) else dp(profile.heightDp)
        // heightDp 260 gives body 216 dp under the 44 dp top bar. A floating height of 300 gives
        // 300 - 24 - 44 = 232 dp.
        body.layoutParams = LinearLayout.LayoutParams(MATCH, height - dp(TOP_BAR_DP))
        floatingBar.visibility = if (profile.floating) View.VISIBLE else View.GONE
    }

    /** Sliders of the layout panel; each move is saved to the current profile and applied at once. */
    private fun layoutPanel(): View {
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(4), dp(12), dp(4))
        }
        val profile = profile()
        fun slider(id: String, name: String, min: Int, max: Int, value: Int, change: (SettingsStore.LayoutProfile, Int) -> SettingsStore.LayoutProfile) {
            val title = label("$name  $value", 13f).apply { gravity = Gravity.START }
            column.addView(title)
            column.addView(SeekBar(this).apply {
                tag = id
                // A SeekBar starts at 0, so progress is stored minus min: height 260 with min 200
                // is progress 60.
                this.max = max - min
                progress = value - min
                // Each change is applied to the profile read at that moment, not to the copy taken
                // when the panel opened.
                setOnSeekBarChangeListener(createSliderChangeListener(title, name, min) { saveProfile(change(profile(), it)) })
            })
        }
        if (profile.floating) {
            slider("height", "键盘高度", 200, 700, profile.floatingHeightDp) { p, v -> p.copy(floatingHeightDp = v) }
        } else {
            slider("height", "键盘高度", 200, 700, profile.heightDp) { p, v -> p.copy(heightDp = v) }
            slider("side_gap", "左右边距", 0, 300, profile.sideGapDp) { p, v -> p.copy(sideGapDp = v) }
            slider("bottom_gap", "底部边距", 0, 300, profile.bottomGapDp) { p, v -> p.copy(bottomGapDp = v) }
        }
        // Split gap is offered for floating and docked profiles alike.
        slider("split_gap", "分体间距", 0, 180, profile.splitGapDp) { p, v -> p.copy(splitGapDp = v) }
        return ScrollView(this).apply { addView(column) }
    }

    /** Drag handle (move) or resize handle of the floating keyboard, in dp within the screen. */
    private fun floatingTouch(resize: Boolean): View.OnTouchListener {
        var startX = 0f
        var startY = 0f
        var start = SettingsStore.LayoutProfile()
        return View.OnTouchListener { _, event ->
            val density = resources.displayMetrics.density
            // Screen size in dp.
            val screenWidth = (resources.displayMetrics.widthPixels / density).toInt()
            val screenHeight = (resources.displayMetrics.heightPixels / density).toInt()
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.rawX
                    startY = event.rawY
                    // The profile at drag start. Every move is computed from it, not from the
                    // previous move.
                    start = profile()
                }
                MotionEvent.ACTION_MOVE -> {
                    // Distance in dp from the touch start.
                    val dx = ((event.rawX - startX) / density).roundToInt()
                    val dy = ((event.rawY - startY) / density).roundToInt()
                    saveProfile(if (resize) {
                        // Height is limited to 700 dp, or the screen height if that is smaller.
                        val bounds = FloatingResize.resize(
                            FloatingResize.Bounds(start.floatingWidthDp, start.floatingHeightDp, start.floatingXDp, start.floatingYDp),
                            dx, dy, screenWidth, minOf(700, screenHeight), FloatingResize.maxBottom(screenHeight, start.floatingHeightDp),
                        )
                        start.copy(floatingWidthDp = bounds.width, floatingHeightDp = bounds.height, floatingXDp = bounds.left, floatingYDp = bounds.bottom)
                    } else {
                        // Y is measured up from the bottom, so dragging down (dy > 0) lowers the
                        // bottom margin. X stays within the screen width minus the keyboard width.
                        start.copy(
                            floatingXDp = (start.floatingXDp + dx).coerceIn(0, (screenWidth - start.floatingWidthDp).coerceAtLeast(0)),
                            floatingYDp = (start.floatingYDp - dy).coerceIn(0, FloatingResize.maxBottom(screenHeight, start.floatingHeightDp)),
                        )
                    })
                    // Each move is saved and applied at once.
                    applyLiveLayout()
                }
            }
            // All touches on the handles are consumed.
            true
        }
    }

    fun repeatKeyStep(
        held: Ref.BooleanRef, container: KeyContainer, repeating: Boolean, stopped: Ref.BooleanRef, busy: Ref.BooleanRef,
        count: Ref.IntRef, time: Ref.LongRef, done: Ref.BooleanRef, text: String, feedback: Boolean, repeat: Runnable,
        key: String, startConnection: Ref.ObjectRef<*>, startEditorInfo: Ref.ObjectRef<*>, steps: Ref.IntRef,
    ) {
        // A released key, a swipe, another field or a finished run ends the repeat; busy drops a re-entered step.
        if (!held.element || stopped.element || done.element || busy.element) return
        // Another field, another editor info or a detached key stops the repeat for good.
        if (startConnection.element !== inputConnection() || startEditorInfo.element !== currentInputEditorInfo || container.parent == null) {
            stopped.element = true
            return
        }
        // busy stays set while the step runs. finally clears it even if backspace or type throws.
        busy.element = true
        try {
            if (feedback) pressFeedback()
            // Backspace returns false when nothing is left, which ends the repeat. Any other key
            // types text and counts as done.
            val acted = if (text.isEmpty() && key == "backspace") backspace() else true.also { type(text) }
            if (acted) count.element++ else done.element = true
            time.element = SystemClock.uptimeMillis()
            // The delay after a step is 80 ms until steps passes REPEAT_FAST_AFTER. From the 9th
            // step on, it is 40 ms.
            steps.element++
        } finally {
            busy.element = false
        }
        // The first step waits the long-press delay; later ones speed up after a few characters.
        if (!done.element) main.postDelayed(repeat, if (repeating && steps.element > REPEAT_FAST_AFTER) 40L else 80L)
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        /**
         * Most engine candidates asked for per lookup.
         */
        const val CANDIDATE_LIMIT = 60
        /**
         * How many characters before the cursor are read when looking for the English prefix.
         */
        const val MAX_WORD = 40
        /**
         * Window for a second shift tap to turn on caps lock.
         */
        const val CAPS_TAP_MS = 350L
        /**
         * Sideways distance per deleted character during swipe delete.
         */
        const val SWIPE_STEP_DP = 18
        /**
         * Repeat steps before the delay shortens.
         */
        const val REPEAT_FAST_AFTER = 8
        const val TOP_BAR_DP = 44
        /**
         * The floating bar's height, subtracted from the floating height before body gets its
         * share.
         */
        const val FLOATING_BAR_DP = 24
        val LETTER_ROWS = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
        /**
         * Symbol rows of 10, 10 and 8 keys; the last row shares its space with a double-width
         * backspace.
         */
        val SYMBOL_ROWS = listOf("1234567890", "@#$%&-+()/", "*\"':;!?~")
        val ICON_KEYS = setOf("shift", "backspace", "enter")
        val LAYOUT_TOOLS = setOf("layout", "floating", "split", "theme")
        /**
         * Pairs keys with symbols in order: q gives 1 through p gives 0, then a gives @, and so
         * on. "，" gives "。" and "." gives ",".
         */
        val LONG_PRESS = "qwertyuiopasdfghjklzxcvbnm，.".zip("1234567890@#$%&-+()*\"':;!?。,").associate { (k, v) -> k.toString() to v.toString() }
        val SPECIAL_NAMES = mapOf(
            "shift" to "大写", "backspace" to "删除", "enter" to "换行", "space" to "空格", "symbols" to "符号", "globe" to "中英切换",
        )
        val TOOL_NAMES = mapOf(
            "more" to "更多", "hide" to "收起键盘", "ai" to "AI 写作", "translate" to "翻译", "clipboard" to "剪贴板",
            "phrases" to "常用语", "voice" to "语音输入", "quickedit" to "快捷编辑", "emoji" to "表情", "layout" to "键盘布局",
            "floating" to "悬浮键盘", "split" to "分体键盘", "theme" to "切换主题", "dictionary" to "中文词库",
            "english_dictionary" to "英文词库", "settings" to "设置",
        )
    }

    // ---- content panels ----
    var emojiCategoryScroll: Pair<Int, Int>? = null

    /** The primary-clip listener of startClipboardCapture, removed in onDestroy. */
    internal var clipboardListener: ClipboardManager.OnPrimaryClipChangedListener? = null

    /**
     * A panel counts as shown only while it is current and its column is still inside body.
     */
    fun contentPanelShown(expectedPanel: String, column: LinearLayout, isClipboard: Boolean): Boolean =
        currentPanel == expectedPanel && column.parent === body

    fun changeContent(
        changing: Ref.BooleanRef, column: LinearLayout, expectedPanel: String, isClipboard: Boolean, change: () -> Unit,
    ) {
        // One change at a time per flag, and none for a panel that is no longer shown.
        if (changing.element || !contentPanelShown(expectedPanel, column, isClipboard)) return
        changing.element = true
        worker.execute {
            // An exception becomes a toast instead of escaping on the worker thread.
            val error = runCatching(change).exceptionOrNull()
            main.post {
                // Cleared on the main thread before the refill, so the next change can start.
                changing.element = false
                error?.let { toast(it.message ?: "保存失败") }
                // The column is filled again only if the user has not moved on.
                if (contentPanelShown(expectedPanel, column, isClipboard)) fillContentPanel(expectedPanel, column)
            }
        }
    }

    // ---- AI writing, translation, quick edit ----
    var syncingAssistantEditor = false

    /** The quick-edit connection of the active assistant editor; null once its strip has left the keyboard. */
    var assistantConnection: InputConnection? = null
        get() = field?.takeIf { assistantStrip?.parent?.let { it === body.parent } == true }

    /** The AI or translation strip shown above the keys (tagged with its tool), and its assistant editor. */
    internal var assistantStrip: View? = null
    /**
     * The editor that typed keys go to while its strip is attached.
     */
    internal var assistantEditor: EditText? = null

    /** Bumped whenever an assistant panel opens, so work started from an older one is dropped. */
    internal var assistantGeneration = 0

    /** Ends what the open assistant panel has running (AI request, translation session). */
    internal var assistantClose: (() -> Unit)? = null

    /** Number of the latest AI run; the preview view and the pending apply of that run. */
    internal var aiRequest = 0L
    internal var aiPreview: TextView? = null
    internal var aiApply: (() -> Unit)? = null
    /**
     * Holds the field text and request number captured by runAi; applyAiResult checks that both
     * still match.
     */
    internal val aiTarget = AiSelectionTarget()

    /**
     * The editor counts only while its strip is attached, the same condition assistantConnection
     * uses.
     */
    fun activeAssistantEditor(): EditText? = assistantEditor?.takeIf { assistantConnection != null }

    /**
     * Worker body of AI run request (customAiEpoch: ContentStore.customAiEpoch() when it started): streams into
     * preview, then on the main thread offers the result for applying over start..end of the field, which held original.
     */
    fun runAiWriting(
        start: Int, connection: InputConnection, call: AiWriting.Call, preview: LatestPreview, done: Ref.BooleanRef,
        cancelled: Ref.BooleanRef, original: String, end: Int, text: String, request: Long, instructionType: String,
        customAiEpoch: Long, conversationContext: String, generation: Int,
    ) {
        // Runs on the worker thread. The configuration is loaded here, and any exception becomes a
        // failed Result.
        val result = runCatching { call.execute(ApiConfigurationStore(this).load(), text, conversationContext, requestAiResult(preview)) }
        main.post {
            // The preview is closed on the main thread every time, even when the result is
            // dropped.
            preview.close()
            // Only the latest request of the panel still open, and only if it was not cancelled,
            // is shown.
            if (!cancelled.element && request == aiRequest && generation == assistantGeneration) {
                done.element = true
                // apply captures the connection and range taken when the run started.
                finishAiWriting(result, instructionType, customAiEpoch) { applyAiResult(connection, start, end, original, request, it) }
            }
        }
    }

    // ---- voice ----
    val spaceHoldTouch = SpaceHoldTouch(this)
    /**
     * Bumped whenever voice for the AI command is cancelled, so results carrying an older epoch
     * fail assistantVoiceValid.
     */
    var aiCommandEpoch = 0

    /** The running voice session (field dictation or the AI command), or null. */
    internal var voice: VoiceRun? = null

    /** Field dictation: the guard of the current run, its number and its segments not yet committed. */
    internal var voiceGuard: VoiceCommitGuard? = null
    /**
     * The number of the current dictation run. Segments and guards from another run are ignored.
     */
    internal var voiceRun = 0
    /**
     * Segments kept in id order and removed as they are committed.
     */
    internal val voiceSegments = sortedMapOf<Long, String>()

    /** The voice strip laid over the AI panel while voice fills the command. */
    internal var voiceOverlay: View? = null

    /**
     * A voice result applies only if nothing has changed: the same epoch and panel generation, the
     * same editor and connection, and a range that still holds the text captured at the start.
     */
    fun assistantVoiceValid(
        epoch: Int, generation: Int, connection: InputConnection, target: EditText, start: Int, end: Int, original: String,
    ): Boolean =
        epoch == aiCommandEpoch && generation == assistantGeneration && connection === assistantConnection &&
            target === activeAssistantEditor() && end <= target.length() && target.text.substring(start, end) == original

    fun finishAssistantVoice(
        target: EditText, end: Int, start: Int, epoch: Int, generation: Int, connection: InputConnection,
        original: String, text: String,
    ) {
        if (!assistantVoiceValid(epoch, generation, connection, target, start, end, original)) return
        // Cancelling first removes the overlay and releases voice, even when the text is empty.
        cancelAiCommandVoice()
        if (text.isEmpty()) return
        // Set while the editor is changed from code, and cleared in finally even if replace
        // throws.
        syncingAssistantEditor = true
        try {
            target.text.replace(start, end, text)
            // The cursor goes after the inserted text: start 3 with 4 characters puts it at 7.
            target.setSelection(start + text.length)
        } finally {
            syncingAssistantEditor = false
        }
    }

    fun cancelAiCommandVoice() {
        // Bumping the epoch first outdates results still on their way, even when no overlay is
        // shown.
        aiCommandEpoch++
        val overlay = voiceOverlay ?: return
        voiceOverlay = null
        (overlay.parent as? ViewGroup)?.removeView(overlay)
        voice?.let { it.cancel(); it.release() }
        voice = null
    }

    /** Commits the held segment segmentId of voice run run. */
    internal fun guardedVoiceCommit(segmentId: Long, run: Int, connection: InputConnection, guard: VoiceCommitGuard) {
        // Nothing happens if the segment has already been taken.
        guardedVoiceCommitText(segmentId, run, connection, guard, segmentId, voiceSegments.remove(segmentId) ?: return)
    }

    /**
     * Commits text, the segments firstSegmentId..lastSegmentId of voice run run, if the guard finds the cursor where the
     * last commit left it; a moved cursor or another field stops the voice input instead.
     */
    internal fun guardedVoiceCommitText(
        firstSegmentId: Long, run: Int, connection: InputConnection, guard: VoiceCommitGuard, lastSegmentId: Long,
        text: String,
    ) {
        // A different guard or run means another dictation has started since.
        if (guard !== voiceGuard || run != voiceRun) return
        // Start and end are -1 when the connection is not the field's or its text can't be read,
        // and guard.reserve decides with those values.
        val field = if (connection === currentInputConnection) connection.getExtractedText(ExtractedTextRequest(), 0) else null
        val start = field?.let { it.startOffset + it.selectionStart } ?: -1
        val end = field?.let { it.startOffset + it.selectionEnd } ?: -1
        when (guard.reserve(lastSegmentId, text.length, voiceRun, start, end)) {
            VoiceCommitGuard.Decision.COMMIT -> connection.commitText(text, 1)
            VoiceCommitGuard.Decision.STOP -> {
                stopVoiceInput()
                toast("输入位置已改变，语音已停止")
            }
            VoiceCommitGuard.Decision.IGNORE -> Unit
        }
    }
}
