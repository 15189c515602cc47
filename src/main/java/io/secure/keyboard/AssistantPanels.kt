/*
 * Builds the keyboard's assistant tools as plain Android views on OfflineKeyboardService: an AI
 * writing strip and a translation strip shown above the keys, and a quick-edit panel shown instead
 * of them. Opening a tool first calls closeAssistant, which runs the strip's assistantClose hook,
 * bumps assistantGeneration and detaches the strip. AI runs are numbered by aiRequest. Before a
 * result is shown or applied, it is checked on the main thread against that number, the generation
 * and the field text held in aiTarget. Network work runs on daemon threads and comes back through
 * main.post.
 */
package io.secure.keyboard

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
import io.secure.keyboard.translation.GoogleTranslation
import io.secure.keyboard.translation.TranslationSession
import kotlin.jvm.internal.Ref

/**
 * Opens an assistant panel: "ai" or "translate" as a strip above the keys, whose editor then takes the typed keys,
 * or "quickedit" instead of the keys. Opening the one already shown closes it.
 */
internal fun OfflineKeyboardService.openAssistantPanel(tool: String) {
    // The open tool is read before anything is closed. While an assistant connection exists, it is
    // the strip's tag without "assistant_"; otherwise it is the body panel's name, for example
    // "quickedit".
    val shown = if (assistantConnection != null) assistantStrip?.tag.toString().removePrefix("assistant_") else currentPanel
    closeAssistant()
    // Quick edit replaces the keys, so it goes through showPanel. Tapping quickedit while it shows
    // skips this step, so the next steps bring the keys back and stop.
    if (tool == "quickedit" && shown != tool) return showPanel(tool, quickEditPanel())
    // Any body panel gives way to the keys, because the strips sit above them.
    if (currentPanel != "") showKeys()
    // Tapping the same tool again leaves it closed. The candidates are refreshed for the field,
    // which takes the typed keys again now that the strip is gone.
    if (shown == tool) return refreshCandidates()
    showAssistantStrip(tool, if (tool == "ai") aiPanel() else translatePanel())
}

/** Shows strip (tagged with its tool) above the keys as the open assistant strip. */
internal fun OfflineKeyboardService.showAssistantStrip(tool: String, strip: View) {
    // openAssistantPanel reads this tag to tell which strip is open.
    strip.tag = "assistant_$tool"
    // The strip is inserted into body's parent at body's own index, so it lands between the top
    // bar and the keys.
    val keyboard = body.parent as ViewGroup
    keyboard.addView(strip, keyboard.indexOfChild(body), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    assistantStrip = strip
    // This refresh comes after attaching, because assistantConnection counts as set only once the
    // strip's parent is body's parent.
    refreshCandidates()
}

/** Ends the open assistant strip and what it has running. */
internal fun OfflineKeyboardService.closeAssistant() {
    // Each panel installs its own hook. Clearing the hook right after calling it keeps it from
    // running a second time.
    assistantClose?.invoke()
    assistantClose = null
    // Work that captured the old generation, such as an AI run finishing in runAiWriting, is
    // dropped when it returns.
    assistantGeneration++
    assistantStrip?.let { (it.parent as? ViewGroup)?.removeView(it) }
    assistantStrip = null
    // With no assistant connection, typed keys go to the field's currentInputConnection again.
    assistantConnection = null
}

/** The AI panel: presets, the command editor (typed into by the keyboard), the streaming preview, run and apply. */
private fun OfflineKeyboardService.aiPanel(): View {
    // User presets come after the built-in ones, so AiWriting.presets[0] is the default when no
    // saved custom id matches.
    val custom = content.aiPresets().map(AiWriting::custom)
    val choices = AiWriting.presets + custom
    // Only a custom preset is remembered. The saved id is matched against the preset type
    // "custom:<id>".
    var chosen = custom.firstOrNull { it.type == "custom:${settings.lastCustomAiPresetId}" } ?: AiWriting.presets[0]
    val editor = assistantEditor("输入指令（可选），留空使用所选预设")
    val preview = label("选择预设后点击运行；有选中文字时只处理选中部分", 15f).apply { maxLines = 6 }
    // It becomes the live preview at once. endAiRun clears it, so a late finishAiWriting returns
    // early.
    aiPreview = preview
    aiApply = null
    val chips = LinearLayout(this)
    // Chip i belongs to choice i, because the chips are added in choices order below.
    fun paintChips() = choices.forEachIndexed { i, choice -> chips.getChildAt(i).setBackgroundColor(if (choice == chosen) accent else keyBg) }
    choices.forEach { choice ->
        chips.addView(button(choice.name) {
            chosen = choice
            // takeIf keeps the id only when removePrefix changed the type. Choosing a built-in
            // preset therefore stores null, and choosing "custom:7" stores "7".
            settings.lastCustomAiPresetId = choice.type.removePrefix("custom:").takeIf { choice.type != it }
            paintChips()
        })
    }
    paintChips()
    // Closing the strip ends any run and drops its result.
    assistantClose = { endAiRun() }
    return column(
        HorizontalScrollView(this).apply { addView(chips) },
        row(editor, button("语音") { startVoiceInput(held = false) }),
        preview,
        row(button("运行") { runAi(chosen, editor.text.toString(), preview) }, button("应用") {
            // Until a run has finished, aiApply is null and the tap only shows a toast.
            aiApply?.invoke() ?: toast("暂无可应用的结果")
        }, button("关闭") { openAssistantPanel("ai") }),
    )
}

/** Drops the AI run in progress and its result: a late answer no longer matches aiRequest. */
private fun OfflineKeyboardService.endAiRun() {
    // After this increment, request != aiRequest holds for every run started before, so
    // runAiWriting skips their results.
    aiRequest++
    aiTarget.revoke()
    aiApply = null
    aiPreview = null
}

/** Starts an AI run over the field's selection, or its whole text when nothing is selected. */
private fun OfflineKeyboardService.runAi(preset: AiWriting.Instruction, command: String, preview: TextView) {
    val connection = currentInputConnection ?: return
    val field = connection.getExtractedText(ExtractedTextRequest(), 0) ?: return toast("无法读取输入框文字")
    val all = field.text?.toString().orEmpty()
    // The ends are ordered, because a selection made backwards has its start after its end.
    val selStart = minOf(field.selectionStart, field.selectionEnd)
    val selEnd = maxOf(field.selectionStart, field.selectionEnd)
    // The selection is used only when it is non-empty and lies inside the text. Selection 3..7 of
    // a 10-character text gives 3 to 7. A bare cursor at 5 (5..5), or a start of -1, gives the
    // whole 0 to 10.
    val (from, to) = if (selStart in 0 until selEnd && selEnd <= all.length) selStart to selEnd else 0 to all.length
    val text = all.substring(from, to)
    // A typed command replaces the preset. A blank or spaces-only command keeps the chosen preset.
    val instruction = if (command.isBlank()) preset else AiWriting.Instruction("command", "指令", command.trim())
    // The previous hook cancels a run that is still going before the new one starts.
    assistantClose?.invoke()
    aiPreview = preview
    // Prefix increment: request is the new number that later checks compare with aiRequest.
    val request = ++aiRequest
    // The whole field is the target: any change in it before applying makes the result stale.
    aiTarget.capture(all, request.toInt())
    val call = AiWriting.Call(instruction, AiConversationStore(this))
    // Shared with the worker. The close hook sets it so that a late result is not shown.
    val cancelled = Ref.BooleanRef()
    // A trailing … marks text still streaming.
    val latest = LatestPreview(main::post, main::removeCallbacks) { preview.text = "$it…" }
    assistantClose = { cancelled.element = true; call.cancel(); latest.close(); endAiRun() }
    preview.text = "${instruction.name}中…"
    // Identifies the field by its app's package and its field id. It is empty when there is no
    // editor info.
    val context = currentInputEditorInfo?.let { "${it.packageName}:${it.fieldId}" }.orEmpty()
    // Offsets become absolute by adding field.startOffset to the positions inside the extracted
    // text. The selected text is passed twice: once as the original for the later check, and once
    // as the text to rewrite.
    val task = runAiWritingTask(
        field.startOffset + from, connection, call, latest, Ref.BooleanRef(), cancelled, text, field.startOffset + to,
        text, request, instruction.type, content.customAiEpoch(), context, assistantGeneration,
    )
    // A daemon thread, so a pending request does not keep the process alive.
    Thread(task, "ai-writing").apply { isDaemon = true }.start()
}

/** Shows a finished run: its error, or its result, applied at once with aiAutoApply. */
internal fun OfflineKeyboardService.finishAiWriting(result: Result<String>, type: String, customEpoch: Long, apply: (String) -> Unit) {
    // A null preview means the panel has closed or another run has taken over, so the result is
    // dropped.
    val view = aiPreview ?: return
    // A failure shows its message, or a fixed fallback when it has none, and leaves nothing to
    // apply.
    val output = result.getOrElse { view.text = it.message ?: "AI 写作失败，请稍后重试"; return }
    // Restoring a backup or clearing all content meanwhile replaces the custom presets.
    if (type.startsWith("custom:") && customEpoch != content.customAiEpoch()) {
        view.text = "自定义 AI 已更改，请重新运行"
        return
    }
    view.text = output
    // Kept so that 应用 can apply the result later. applyAiResult clears it.
    aiApply = { apply(output) }
    if (settings.aiAutoApply) apply(output)
}

/** Replaces start..end of the field with output if that range still holds the text the run was given. */
internal fun OfflineKeyboardService.applyAiResult(connection: InputConnection, start: Int, end: Int, original: String, request: Long, output: String) {
    // Only the current field's connection is read. For any other connection, field is null and the
    // apply is refused.
    val field = connection.takeIf { it === currentInputConnection }?.getExtractedText(ExtractedTextRequest(), 0)
    val text = field?.text?.toString()
    // start and end are absolute, so they are shifted into the extracted text. For example,
    // startOffset 100 and start 105 give from 5.
    val from = start - (field?.startOffset ?: 0)
    // current is null when the range no longer fits, for example after the text got shorter. A
    // null current also fails the check below.
    val current = text?.takeIf { from >= 0 && from + end - start <= it.length }?.substring(from, from + end - start)
    aiApply = null
    // The apply needs three things: a readable field, a range that still holds the original, and
    // an aiTarget that still matches the whole text captured for this request.
    if (text == null || current != original || !aiTarget.matches(text, request.toInt())) {
        toast("原文已改变，请重新运行")
        return
    }
    aiTarget.revoke()
    // The batch edit groups the selection and the replacement into one change. commitText replaces
    // the selection and puts the cursor after the new text.
    connection.beginBatchEdit()
    connection.setSelection(start, end)
    connection.commitText(output, 1)
    connection.endBatchEdit()
    aiPreview?.text = "已应用"
}

/** The translation panel: source typed into the assistant editor, translated on tap, the result committed on tap. */
private fun OfflineKeyboardService.translatePanel(): View {
    // The languages come from settings. The session keeps the text, the result, the status and the
    // latest request token.
    val session = TranslationSession().apply {
        source = settings.translationSource
        target = settings.translationTarget
        enabled = true
    }
    // The source text is capped at 5000 characters.
    val editor = assistantEditor("输入要翻译的原文").apply { filters = arrayOf(InputFilter.LengthFilter(5000)) }
    val result = label(session.status, 16f).apply { maxLines = 6 }
    // Shows the result once there is one, and the session's status until then.
    fun render() { result.text = session.result.ifEmpty { session.status } }
    editor.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        // Every edit goes into the session, so session.text is what 翻译 sends.
        override fun afterTextChanged(s: Editable) { session.edit(s.toString()); render() }
    })
    result.setOnClickListener {
        // A tap commits the result into the field, not into the editor, and only when the result
        // is finished.
        if (session.result.isNotEmpty() && !session.busy) currentInputConnection?.commitText(session.result, 1)
    }
    val translate = button("翻译") {
        val text = session.text
        // begin returns the token for this request, and render then shows the session's status.
        val token = session.begin()
        render()
        // A result whose token is no longer the session's latest is dropped by complete().
        Thread({
            // text is the copy taken at tap time. The API configuration, source and target are
            // read inside the thread.
            val outcome = runCatching { GoogleTranslation.translate(ApiConfigurationStore(this).load(), text, session.source, session.target) }
            main.post {
                // A failure's message becomes the outcome text, with the failure flag set.
                session.complete(token, outcome.getOrElse { it.message ?: "翻译失败，请稍后重试" }, outcome.isFailure)
                render()
            }
        }, "translation").apply { isDaemon = true }.start()
    }
    // Closing the strip closes the translation session.
    assistantClose = { session.close() }
    return column(
        row(label("${session.source} → ${session.target}", 13f), button("关闭") { openAssistantPanel("translate") }),
        row(editor, translate),
        result,
    )
}

/** The quick edit panel: cursor keys (extending the selection while 选择 is on) and the edit actions, on the field. */
private fun OfflineKeyboardService.quickEditPanel(): View {
    // Shared by the buttons below and toggled by 选择.
    var selecting = false
    // Up and down go as arrow keys, so the field moves between its own lines.
    fun key(code: Int) {
        val connection = currentInputConnection ?: return
        // With selecting on, shift meta makes the field extend its selection instead of moving the
        // cursor.
        val meta = if (selecting) KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON else 0
        val now = SystemClock.uptimeMillis()
        connection.sendKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta))
        connection.sendKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta))
    }
    // Left and right move the selection's end by one code point; the start stays while selecting.
    fun move(step: Int) {
        val connection = currentInputConnection ?: return
        // When the text can't be extracted, arrow key events are sent instead.
        val field = connection.getExtractedText(ExtractedTextRequest(), 0) ?: return key(if (step < 0) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT)
        val text = field.text ?: ""
        val at = field.selectionEnd.coerceIn(0, text.length)
        // offsetByCodePoints keeps surrogate pairs together, so an emoji just before a cursor at 4
        // moves it to 2. At either end of the text, the cursor stays where it is.
        val end = if (step < 0 && at > 0 || step > 0 && at < text.length) Character.offsetByCodePoints(text, at, step) else at
        // While selecting, the selection start stays as the anchor. Otherwise both ends collapse
        // to end, leaving a plain cursor.
        connection.setSelection(field.startOffset + if (selecting) field.selectionStart else end, field.startOffset + end)
    }
    // Context menu ids make the field run its own select all, copy, cut and paste.
    fun action(id: Int) { currentInputConnection?.performContextMenuAction(id) }
    // lateinit lets the click lambda refer to the button that owns it.
    lateinit var select: TextView
    select = button("选择") {
        selecting = !selecting
        select.setBackgroundColor(if (selecting) accent else keyBg)
    }
    return column(
        row(button("↑") { key(KeyEvent.KEYCODE_DPAD_UP) }),
        row(button("←") { move(-1) }, select, button("→") { move(1) }),
        row(button("↓") { key(KeyEvent.KEYCODE_DPAD_DOWN) }),
        row(
            button("全选") { action(android.R.id.selectAll) }, button("复制") { action(android.R.id.copy) },
            button("剪切") { action(android.R.id.cut) }, button("粘贴") { action(android.R.id.paste) },
        ),
    )
}

/** A fresh assistant editor that takes the keyboard's keys through its quick-edit connection. */
internal fun OfflineKeyboardService.assistantEditor(hint: String): EditText =
    createAssistantEditor().apply {
        this.hint = hint
        textSize = 16f
        maxLines = 3
        setTextColor(fg)
        // Keeps fg's RGB and sets its alpha to 0x80, so the hint is half transparent.
        setHintTextColor(fg and 0x00FFFFFF or 0x80000000.toInt())
        setBackgroundColor(keyBg)
        // The system keyboard is never raised for this editor. This keyboard types into it through
        // the quick-edit connection.
        showSoftInputOnFocus = false
        requestFocus()
        // Registering the editor and creating its connection sends typed keys here once the strip
        // is attached.
        assistantEditor = this
        assistantConnection = createQuickEditConnection(this)
    }

internal fun OfflineKeyboardService.button(text: String, action: () -> Unit): TextView =
    label(text, 15f).apply {
        gravity = Gravity.CENTER
        setBackgroundColor(keyBg)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        // Feedback comes first, then the action.
        setOnClickListener { pressFeedback(); action() }
    }

internal fun OfflineKeyboardService.row(vararg views: View): LinearLayout =
    LinearLayout(this).apply {
        gravity = Gravity.CENTER
        // An editor is weighted 3 and each other view 1, so an editor and one button share the row
        // 3:1.
        views.forEach { addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, if (it is EditText) 3f else 1f).apply { setMargins(dp(2), dp(2), dp(2), dp(2)) }) }
    }

private fun OfflineKeyboardService.column(vararg views: View): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(6), dp(4), dp(6), dp(4))
        views.forEach { addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
    }
