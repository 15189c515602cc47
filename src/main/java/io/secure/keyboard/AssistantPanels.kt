package io.secure.keyboard

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import io.secure.keyboard.ai.AiWriting
import io.secure.keyboard.ai.LatestPreview
import io.secure.keyboard.data.AiConversationStore
import io.secure.keyboard.data.ApiConfigurationStore
import io.secure.keyboard.data.SettingsStore
import io.secure.keyboard.translation.GoogleTranslation
import io.secure.keyboard.translation.TranslationSession
import kotlin.jvm.internal.Ref

/** Opens an assistant panel: "ai", "translate" or "quickedit". */
internal fun OfflineKeyboardService.openAssistantPanel(tool: String) {
    assistantClose?.invoke()
    assistantClose = null
    assistantGeneration++
    when (tool) {
        "ai" -> showPanel(tool, aiPanel())
        "translate" -> showPanel(tool, translatePanel())
        "quickedit" -> showPanel(tool, quickEditPanel())
    }
}

/** The AI panel: presets, the command editor (typed into by the keyboard), the streaming preview, run and apply. */
private fun OfflineKeyboardService.aiPanel(): View {
    val settings = SettingsStore(this)
    val custom = content.aiPresets().map(AiWriting::custom)
    val choices = AiWriting.presets + custom
    var chosen = custom.firstOrNull { it.type == "custom:${settings.lastCustomAiPresetId}" } ?: AiWriting.presets[0]
    val editor = assistantEditor("输入指令（可选），留空使用所选预设")
    val preview = label("选择预设后点击运行；有选中文字时只处理选中部分", 15f).apply { maxLines = 6 }
    aiPreview = preview
    aiApply = null
    val chips = LinearLayout(this)
    fun paintChips() = choices.forEachIndexed { i, choice -> chips.getChildAt(i).setBackgroundColor(if (choice == chosen) accent else keyBg) }
    choices.forEach { choice ->
        chips.addView(button(choice.name) {
            chosen = choice
            settings.lastCustomAiPresetId = choice.type.removePrefix("custom:").takeIf { choice.type != it }
            paintChips()
        })
    }
    paintChips()
    assistantClose = { aiRequest++; aiTarget.revoke(); aiApply = null; aiPreview = null }
    return column(
        HorizontalScrollView(this).apply { addView(chips) },
        row(editor, button("语音") { startVoiceInput(held = false) }),
        preview,
        row(button("运行") { runAi(chosen, editor.text.toString(), preview) }, button("应用") {
            aiApply?.invoke() ?: toast("暂无可应用的结果")
        }),
    )
}

/** Starts an AI run over the field's selection, or its whole text when nothing is selected. */
private fun OfflineKeyboardService.runAi(preset: AiWriting.Instruction, command: String, preview: TextView) {
    val connection = currentInputConnection ?: return
    val field = connection.getExtractedText(ExtractedTextRequest(), 0) ?: return toast("无法读取输入框文字")
    val all = field.text?.toString().orEmpty()
    val selStart = minOf(field.selectionStart, field.selectionEnd)
    val selEnd = maxOf(field.selectionStart, field.selectionEnd)
    val (from, to) = if (selStart in 0 until selEnd && selEnd <= all.length) selStart to selEnd else 0 to all.length
    val text = all.substring(from, to)
    val instruction = if (command.isBlank()) preset else AiWriting.Instruction("command", "指令", command.trim())
    assistantClose?.invoke()
    aiPreview = preview
    val request = ++aiRequest
    aiTarget.capture(text, request.toInt())
    val call = AiWriting.Call(instruction, AiConversationStore(this))
    val cancelled = Ref.BooleanRef()
    val main = Handler(Looper.getMainLooper())
    val latest = LatestPreview(main::post, main::removeCallbacks) { preview.text = it }
    assistantClose = { cancelled.element = true; call.cancel(); latest.close(); aiRequest++; aiTarget.revoke(); aiApply = null; aiPreview = null }
    preview.text = "${instruction.name}中…"
    val context = currentInputEditorInfo?.let { "${it.packageName}:${it.fieldId}" }.orEmpty()
    val task = runAiWritingTask(
        field.startOffset + from, connection, call, latest, Ref.BooleanRef(), cancelled, text, field.startOffset + to,
        text, request, instruction.type, content.customAiEpoch(), context, assistantGeneration,
    )
    Thread(task, "ai-writing").apply { isDaemon = true }.start()
}

/** Shows a finished run: its error, or its result, applied at once with aiAutoApply. */
internal fun OfflineKeyboardService.finishAiWriting(result: Result<String>, type: String, customEpoch: Long, apply: (String) -> Unit) {
    val view = aiPreview ?: return
    val output = result.getOrElse { view.text = it.message ?: "AI 写作失败，请稍后重试"; return }
    // Restoring a backup or clearing all content meanwhile replaces the custom presets.
    if (type.startsWith("custom:") && customEpoch != content.customAiEpoch()) {
        view.text = "自定义 AI 已更改，请重新运行"
        return
    }
    view.text = output
    aiApply = { apply(output) }
    if (SettingsStore(this).aiAutoApply) apply(output)
}

/** Replaces start..end of the field with output if that range still holds the text the run was given. */
internal fun OfflineKeyboardService.applyAiResult(connection: InputConnection, start: Int, end: Int, original: String, request: Long, output: String) {
    val field = connection.takeIf { it === currentInputConnection }?.getExtractedText(ExtractedTextRequest(), 0)
    val text = field?.text?.toString()
    val from = start - (field?.startOffset ?: 0)
    val current = text?.takeIf { from >= 0 && from + end - start <= it.length }?.substring(from, from + end - start)
    aiApply = null
    if (current == null || current != original || !aiTarget.matches(current, request.toInt())) {
        toast("原文已改变，请重新运行")
        return
    }
    aiTarget.revoke()
    connection.beginBatchEdit()
    connection.setSelection(start, end)
    connection.commitText(output, 1)
    connection.endBatchEdit()
    aiPreview?.text = "已应用"
}

/** The translation panel: source typed into the assistant editor, translated on tap, the result committed on tap. */
private fun OfflineKeyboardService.translatePanel(): View {
    val settings = SettingsStore(this)
    var call: GoogleTranslation.Call? = null
    val session = TranslationSession { call?.cancel(); call = null }.apply {
        source = settings.translationSource
        target = settings.translationTarget
        enabled = true
    }
    val editor = assistantEditor("输入要翻译的原文").apply { filters = arrayOf(InputFilter.LengthFilter(5000)) }
    val result = label(session.status, 16f).apply { maxLines = 6 }
    fun render() { result.text = session.result.ifEmpty { session.status } }
    editor.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable) { session.edit(s.toString()); render() }
    })
    result.setOnClickListener {
        if (session.result.isNotEmpty() && !session.busy) currentInputConnection?.commitText(session.result, 1)
    }
    val translate = button("翻译") {
        val text = session.text
        val token = session.begin()
        render()
        val running = GoogleTranslation.Call().also { call = it }
        val main = Handler(Looper.getMainLooper())
        Thread({
            val outcome = runCatching { running.execute(ApiConfigurationStore(this).load(), text, session.source, session.target) }
            main.post {
                session.complete(token, outcome.getOrElse { it.message ?: "翻译失败，请稍后重试" }, outcome.isFailure)
                render()
            }
        }, "translation").apply { isDaemon = true }.start()
    }
    assistantClose = { session.close() }
    return column(label("${session.source} → ${session.target}", 13f), row(editor, translate), result)
}

/** The quick edit panel: cursor keys (extending the selection while 选择 is on) and the edit actions, on the field. */
private fun OfflineKeyboardService.quickEditPanel(): View {
    var selecting = false
    fun key(code: Int) {
        val connection = currentInputConnection ?: return
        val meta = if (selecting) KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON else 0
        val now = SystemClock.uptimeMillis()
        connection.sendKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta))
        connection.sendKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta))
    }
    fun action(id: Int) { currentInputConnection?.performContextMenuAction(id) }
    lateinit var select: TextView
    select = button("选择") {
        selecting = !selecting
        select.setBackgroundColor(if (selecting) accent else keyBg)
    }
    return column(
        row(button("↑") { key(KeyEvent.KEYCODE_DPAD_UP) }),
        row(button("←") { key(KeyEvent.KEYCODE_DPAD_LEFT) }, select, button("→") { key(KeyEvent.KEYCODE_DPAD_RIGHT) }),
        row(button("↓") { key(KeyEvent.KEYCODE_DPAD_DOWN) }),
        row(
            button("全选") { action(android.R.id.selectAll) }, button("复制") { action(android.R.id.copy) },
            button("剪切") { action(android.R.id.cut) }, button("粘贴") { action(android.R.id.paste) },
        ),
    )
}

/** A fresh assistant editor that takes the keyboard's keys through its quick-edit connection. */
private fun OfflineKeyboardService.assistantEditor(hint: String): EditText =
    createAssistantEditor().apply {
        this.hint = hint
        textSize = 16f
        maxLines = 3
        setTextColor(fg)
        setHintTextColor(fg and 0x00FFFFFF or 0x80000000.toInt())
        setBackgroundColor(keyBg)
        showSoftInputOnFocus = false
        requestFocus()
        assistantEditor = this
        assistantConnection = createQuickEditConnection(this)
    }

private fun OfflineKeyboardService.button(text: String, action: () -> Unit): TextView =
    label(text, 15f).apply {
        gravity = Gravity.CENTER
        setBackgroundColor(keyBg)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        setOnClickListener { pressFeedback(); action() }
    }

private fun OfflineKeyboardService.row(vararg views: View): LinearLayout =
    LinearLayout(this).apply {
        gravity = Gravity.CENTER
        views.forEach { addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, if (it is EditText) 3f else 1f).apply { setMargins(dp(2), dp(2), dp(2), dp(2)) }) }
    }

private fun OfflineKeyboardService.column(vararg views: View): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(6), dp(4), dp(6), dp(4))
        views.forEach { addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
    }
