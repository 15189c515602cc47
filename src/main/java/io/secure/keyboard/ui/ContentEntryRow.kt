/*
 * Builds one horizontal row for a saved clipboard or phrase entry. The text view is child 0 and is
 * created only once. bind replaces its text, description and click, then removes and re-adds every
 * action icon, so a recycled row shows the right link and pin state. The text tap and each action
 * play feedback before their callback runs.
 */
package io.secure.keyboard.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One clipboard or phrase row of the keyboard's content panel: the text (tap to use it), then an
 * optional open-link action, the pin toggle and delete. bind() rebinds a recycled row.
 */
class ContentEntryRow(
    context: Context,
    initialText: String,
    initialPinned: Boolean,
    private val fg: Int,
    keyBg: Int,
    private val actionBg: Int,
    private val accent: Int,
    private val danger: Int,
    private val section: String,
    onSelect: (String) -> Unit,
    onTogglePinned: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onOpenUrl: (() -> Unit)?,
    private val feedback: () -> Unit,
) : LinearLayout(context) {
    private val textView = TextView(context).apply {
        textSize = 15f
        setTextColor(fg)
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12), 0, dp(8), 0)
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(2), dp(4), dp(2))
        background = GradientDrawable().apply {
            cornerRadius = dp(10).toFloat()
            setColor(keyBg)
        }
        // Zero width with weight 1 lets the text take whatever space the action icons leave.
        addView(textView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        bind(initialText, initialPinned, onSelect, onTogglePinned, onDelete, onOpenUrl)
    }

    fun bind(
        text: String, pinned: Boolean, onSelect: (String) -> Unit, onTogglePinned: (Boolean) -> Unit,
        onDelete: () -> Unit, onOpenUrl: (() -> Unit)?,
    ) {
        // Line breaks are shown as spaces so a row stays one line; the whole text is selected.
        textView.text = text.replace('\n', ' ')
        // The description keeps the original line breaks, unlike the text shown.
        textView.contentDescription = "$section：$text"
        // The callback gets the original text, not the copy with spaces in place of line breaks.
        textView.setOnClickListener { feedback(); onSelect(text) }
        // Actions are rebuilt, since the pin icon and the link action depend on the entry.
        removeViews(1, childCount - 1)
        if (onOpenUrl != null) action("open_link", "打开链接", fg, onOpenUrl)
        // The toggle passes the new state: a pinned row shows the unpin icon in accent and calls
        // onTogglePinned(false).
        action(if (pinned) "unpin" else "pin", if (pinned) "取消置顶$section" else "置顶$section",
            if (pinned) accent else fg) { onTogglePinned(!pinned) }
        action("delete", "删除$section", danger, onDelete)
    }

    /**
     * Each action is a 40 dp square with 4 dp before it, on a rounded actionBg background.
     */
    private fun action(kind: String, label: String, color: Int, onClick: () -> Unit) {
        addView(ToolIcon(context, kind, color, 20f).apply {
            contentDescription = label
            isClickable = true
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(actionBg)
            }
            setOnClickListener { feedback(); onClick() }
        }, LayoutParams(dp(40), dp(40)).apply { marginStart = dp(4) })
    }

    /**
     * The result is truncated: at density 2.75, dp(10) gives 27 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
