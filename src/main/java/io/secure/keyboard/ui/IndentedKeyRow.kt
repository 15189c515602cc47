/*
 * Lays out a horizontal row of keys and stretches the leftmost and rightmost keys out to the row's
 * padding edges, while their drawn background stays where it was. onMeasure records each
 * KeyContainer's measured size in a Cell. onLayout first restores every key to that recorded size
 * so LinearLayout positions it as measured, then extends the outer keys and lays them out again.
 * Each Cell keeps the key's original background and padding, so an extension is always applied
 * from that baseline and never stacks on an earlier one.
 */
package io.secure.keyboard.ui

import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.widget.LinearLayout
import java.util.IdentityHashMap

/**
 * 水平按键行：保持每个按键测得的尺寸，并把最左和最右按键向行的内边距边界扩展。
 *
 * 扩展部分通过增加按键的水平 padding 和 InsetDrawable 背景实现，因此按键的可见背景
 * 不变，只是触摸区域覆盖到行边缘。
 */
class IndentedKeyRow(context: Context) : LinearLayout(context) {
    /**
     * Keyed by view identity. Entries for views that are no longer attached to this row stay in
     * the map, and the parent checks in onLayout skip them.
     */
    private val cells = IdentityHashMap<KeyContainer, Cell>()

    init {
        orientation = HORIZONTAL
        // Lets different fingers be delivered to different keys, so overlapping presses on
        // neighbouring keys are handled separately.
        isMotionEventSplittingEnabled = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        for (index in 0 until childCount) {
            val view = getChildAt(index) as? KeyContainer ?: continue
            val cell = cells.getOrPut(view) { Cell(view) }
            cell.width = view.measuredWidth
            cell.height = view.measuredHeight
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (cell in cells.values) {
            if (cell.view.parent != this) {
                continue
            }
            if (cell.view.visibility == GONE) {
                continue
            }
            // Remeasuring at the recorded size strips any width added by the previous layout
            // before LinearLayout positions the key.
            measureCell(cell.view, cell.width, cell.height)
        }
        super.onLayout(changed, left, top, right, bottom)
        val firstKey = cells.values
            .filter { it.view.parent == this && it.view.visibility != GONE }
            .minByOrNull { it.view.left } ?: return
        val lastKey = cells.values
            .filter { it.view.parent == this && it.view.visibility != GONE }
            .maxByOrNull { it.view.right } ?: return
        for (cell in cells.values) {
            if (cell.view.parent != this) {
                continue
            }
            if (cell.view.visibility == GONE) {
                continue
            }
            val view = cell.view
            // For example, paddingLeft 8 and a first key whose left is 20 give an extension of 12;
            // a key already at or past the padding gets 0.
            val leftExtension = if (cell === firstKey) {
                (view.left - paddingLeft).coerceAtLeast(0)
            } else {
                0
            }
            val rightExtension = if (cell === lastKey) {
                (width - paddingRight - view.right).coerceAtLeast(0)
            } else {
                0
            }
            // Moving left by the extension keeps the key's original right edge, because the width
            // grows by the same amount.
            val cleanLeft = view.left - leftExtension
            val cleanTop = view.top
            cell.extend(leftExtension, rightExtension)
            measureCell(view, cell.width + leftExtension + rightExtension, cell.height)
            view.layout(
                cleanLeft,
                cleanTop,
                cleanLeft + view.measuredWidth,
                cleanTop + view.measuredHeight,
            )
        }
    }

    private fun measureCell(view: KeyContainer, width: Int, height: Int) {
        view.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
    }

    private class Cell(val view: KeyContainer) {
        val background = view.background
        val leftPadding = view.paddingLeft
        val topPadding = view.paddingTop
        val rightPadding = view.paddingRight
        val bottomPadding = view.paddingBottom
        var leftExtension = 0
        var rightExtension = 0
        var width = 0
        var height = 0

        /**
         * Returns early when nothing changed, so the background is not rewrapped on every layout;
         * zero on both sides restores the original drawable.
         */
        fun extend(left: Int, right: Int) {
            if (left == leftExtension && right == rightExtension) {
                return
            }
            view.background = if (left == 0 && right == 0) {
                background
            } else {
                background?.let { InsetDrawable(it, left, 0, right, 0) }
            }
            view.setPadding(leftPadding + left, topPadding, rightPadding + right, bottomPadding)
            leftExtension = left
            rightExtension = right
        }
    }
}
