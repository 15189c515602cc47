/*
 * Builds one dictionary list row: the entry's word above its reading on a rounded surface,
 * followed by edit and delete targets that hand the same entry back through onEdit and onDelete.
 * The text column takes the width left after the two fixed 48dp targets. The public view fields
 * let callers reach each part directly.
 */
package io.secure.keyboard.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.secure.keyboard.data.ContentStore

internal class DictionaryEntryRow(
    context: Context,
    entry: ContentStore.DictionaryEntry,
    textColor: Int,
    codeColor: Int,
    surfaceColor: Int,
    editColor: Int,
    deleteColor: Int,
    onEdit: (ContentStore.DictionaryEntry) -> Unit,
    onDelete: (ContentStore.DictionaryEntry) -> Unit
) : LinearLayout(context) {

    val codeView: TextView
    val wordView: TextView
    val editAction: View
    val deleteAction: View

    init {
        orientation = HORIZONTAL
        // Forced left to right so the text column stays on the left and the actions on the right
        // under right-to-left locales.
        layoutDirection = LAYOUT_DIRECTION_LTR
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(56)
        // No end padding, so the last action target sits flush with the row edge.
        setPadding(dp(4), dp(4), 0, dp(4))
        background = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            setColor(surfaceColor)
        }

        // Shared setup for both text lines: single line, ellipsized at the end, with 8dp right
        // padding keeping text clear of the actions.
        fun preview(value: String, color: Int): TextView = TextView(context).apply {
            text = value
            textSize = 15f
            includeFontPadding = false
            setTextColor(color)
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER_VERTICAL
            minWidth = 0
            setPadding(0, 0, dp(8), 0)
        }
        // The reading is smaller, monospace and laid out left to right whatever its characters.
        codeView = preview(entry.reading, codeColor).apply {
            textSize = 12f
            typeface = Typeface.MONOSPACE
            textDirection = View.TEXT_DIRECTION_LTR
        }
        wordView = preview(entry.word, textColor).also(CandidateFont::apply)

        // The column gets zero width with weight 1, so it fills what the two 48dp targets leave
        // and long text ellipsizes instead of pushing them off.
        addView(
            LinearLayout(context).apply {
                orientation = VERTICAL
                addView(wordView, LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                ))
                addView(codeView, LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(3) })
            },
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        )

        val edit = ActionTarget(context, "edit", "编辑词条", editColor).apply {
            setOnClickListener { onEdit(entry) }
        }
        val delete = ActionTarget(context, "delete", "删除词条", deleteColor).apply {
            setOnClickListener { onDelete(entry) }
        }
        editAction = edit
        deleteAction = delete
        addView(edit, LayoutParams(dp(48), dp(48)))
        addView(delete, LayoutParams(dp(48), dp(48)))
    }

    /**
     * Truncates toward zero, so fractional results round down.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * A clickable, focusable box holding one icon; the label becomes its content description, and
     * the icon is hidden from accessibility so only the label is announced.
     */
    private class ActionTarget(context: Context, kind: String, label: String, color: Int) : FrameLayout(context) {
        init {
            isClickable = true
            isFocusable = true
            contentDescription = label
            // The rounded white drawable is the ripple mask, limiting the ripple to 12dp corners;
            // with no content layer only the ripple is drawn.
            background = RippleDrawable(
                ColorStateList.valueOf(0x1F2B2B2B),
                null,
                GradientDrawable().apply {
                    setColor(0xFFFFFFFF.toInt())
                    cornerRadius = 12f * resources.displayMetrics.density
                }
            )
            addView(
                ToolIcon(context, kind, color, 20f).apply {
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }

        override fun onInitializeAccessibilityNodeInfo(
            info: AccessibilityNodeInfo
        ) {
            super.onInitializeAccessibilityNodeInfo(info)
            // Reported as a Button so accessibility services announce the target as a button.
            info.className = Button::class.java.name
        }
    }
}
