/*
 * Shows the candidate strings in a scrolling grid whose column count depends on the width, with
 * the first candidate in its own color. The adapter reads the displayed list at call time, and
 * recycled Cell views are rebound from it. Each cell records the candidate version and its binding
 * counter when a press starts. A click commits the candidate only if both are unchanged and the
 * list still holds the same string at that position, so a stale press never selects a different
 * word. releasePresentation clears all of this and detaches the adapter.
 */
package io.secure.keyboard.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.TextView
import kotlin.math.max
import kotlin.math.roundToInt

class CandidateGrid(
    context: Context,
    private val candidateColor: Int,
    private val selectedColor: Int,
    private val cellColor: Int,
    private val candidateVersion: () -> Int? = { 0 },
    private val feedback: () -> KeyboardPressFeedback = { KeyboardPressFeedback() },
    private val textSizeSp: Float = 18f,
    private val chooseWithFeedback: ((String, () -> Unit) -> Unit)? = null,
    private val choose: (String) -> Unit
) : GridView(context) {
    private var displayed: List<String> = emptyList()
    private val cells = CandidateAdapter()

    init {
        KeyboardFeedback.disableAutomatic(this)
        contentDescription = "全部候选"
        numColumns = AUTO_FIT
        // Columns auto-fit to the width; larger configured text yields fewer,
        // wider columns.
        columnWidth = dp((80f * (textSizeSp / 18f).coerceAtLeast(1f)).roundToInt())
        stretchMode = STRETCH_COLUMN_WIDTH
        horizontalSpacing = dp(6)
        verticalSpacing = dp(6)
        setPadding(dp(2), dp(3), dp(2), dp(6))
        clipToPadding = false
        isVerticalScrollBarEnabled = true
        scrollBarStyle = SCROLLBARS_INSIDE_OVERLAY
        selector = ColorDrawable(Color.TRANSPARENT)
        adapter = cells
    }

    fun updateCandidates(values: List<String>) {
        // An equal list is skipped so the visible cells are not rebound.
        if (displayed == values) return
        // Copied so that a later change to the caller's list cannot alter what the adapter shows
        // or the equality check above.
        displayed = values.toList()
        cells.notifyDataSetChanged()
        // Resets the scroll position when the grid becomes empty.
        if (values.isEmpty()) setSelection(0)
    }

    /** Drops bound strings and pending cell input and detaches the adapter. */
    fun releasePresentation() {
        cancelPendingInputEvents()
        displayed = emptyList()
        for (index in 0 until childCount) {
            val cell = getChildAt(index) as? Cell ?: continue
            cell.releasePresentation()
        }
        adapter = null
    }

    private inner class CandidateAdapter : BaseAdapter() {
        override fun getCount() = displayed.size
        override fun getItem(position: Int) = displayed[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled views are reused only when they are Cells; anything else is replaced with a
            // new Cell.
            val cell = convertView as? Cell ?: Cell()
            cell.bind(position, displayed[position])
            return cell
        }
    }

    private inner class Cell : TextView(context) {
        private var position = -1
        private var value = ""
        // A bind advances this version before it recolors a recycled cell. A delayed
        // commit captured before scrolling therefore cannot import a later label.
        private var binding = 0
        private var pressedVersion: Int? = null
        private var pressedBinding = -1
        private var touched = false
        private val pressFeedback = feedback()
        init {
            // Sizes are in sp and are clamped to the range 12 to 32, whatever was configured.
            textSize = textSizeSp.coerceIn(12f, 32f)
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(8), dp(6), dp(8), dp(6))
            // Tall enough for two lines of the real paint, and never under 56dp.
            val metrics = paint.fontMetrics
            // The full top-to-bottom line height is doubled to fit two lines; for example, top -20
            // and bottom 5 give 50px, plus 12dp of padding.
            val textHeight = kotlin.math.ceil(((metrics.bottom - metrics.top) * 2).toDouble()).toInt()
            layoutParams = AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                max(dp(56), textHeight + dp(12))
            )
            val content = GradientDrawable().apply {
                setColor(cellColor)
                cornerRadius = dp(10).toFloat()
            }
            background = RippleDrawable(
                ColorStateList.valueOf(
                    candidateColor and 0x00ffffff or 0x18000000
                ),
                content,
                null
            )
            KeyboardFeedback.disableAutomatic(this)
            setOnTouchListener { cell, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        touched = true
                        pressedVersion = candidateVersion()
                        pressedBinding = binding
                        // With no current version, the down event is consumed so the view never
                        // enters the pressed state or clicks.
                        pressedVersion ?: return@setOnTouchListener true
                        pressFeedback.onTouch(event)
                    }
                    // A stale press is consumed on release, so no click fires, and the pressed
                    // highlight is cleared by hand.
                    MotionEvent.ACTION_UP -> if (!validTouch()) {
                        pressFeedback.cancel()
                        touched = false
                        cancelPendingInputEvents()
                        cell.setPressed(false)
                        return@setOnTouchListener true
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        pressFeedback.onTouch(event)
                        touched = false
                        pressedVersion = null
                        cancelPendingInputEvents()
                    }
                    else -> Unit
                }
                // Leave the rest of the handling, including the click, to the view.
                false
            }
            setOnClickListener {
                // touched is false when the click did not come from a touch, such as an
                // accessibility action, and then only the version and list checks apply.
                val active = isAttachedToWindow && isShown
                    && candidateVersion() != null
                    && (!touched || validTouch())
                    && displayed.getOrNull(position) == value
                touched = false
                if (active) {
                    // takeClick is evaluated only when chooseWithFeedback is set; because invoke
                    // returns Unit, the fallback runs only when chooseWithFeedback is null.
                    chooseWithFeedback?.invoke(value, pressFeedback.takeClick())
                        ?: run {
                            pressFeedback.click()
                            choose(value)
                        }
                } else {
                    pressFeedback.cancel()
                }
            }
        }

        private fun validTouch(): Boolean {
            val version = pressedVersion
            // All three must hold: a version was captured at the press, it is still current, and
            // the cell has not been rebound since.
            return version != null
                && version == candidateVersion()
                && pressedBinding == binding
        }

        override fun onDetachedFromWindow() {
            pressFeedback.cancel()
            // Bumping the binding means a press that started before detaching cannot commit after
            // the view is attached again.
            binding++
            pressedVersion = null
            touched = false
            cancelPendingInputEvents()
            super.onDetachedFromWindow()
        }

        fun releasePresentation() {
            binding++
            position = -1
            value = ""
            text = ""
            pressedVersion = null
            touched = false
            cancelPendingInputEvents()
            // Removing the listeners leaves a released cell unable to commit anything, even if it
            // receives input later.
            setOnTouchListener(null)
            setOnClickListener(null)
        }

        fun bind(position: Int, value: String) {
            // Any rebind bumps the binding so a press started before it cannot
            // commit this reused cell's new label.
            if (this.position != position || this.value != value) {
                binding++
                // Recolor only when the first cell is involved or the cell is fresh.
                if (this.position == 0 || position == 0 || this.position < 0) {
                    setTextColor(if (position == 0) selectedColor else candidateColor)
                }
                this.position = position
            }
            if (this.value != value) {
                this.value = value
                text = value
                // Applied after the text is set so rare glyphs get fallback spans; this runs only
                // when the string changed, which keeps fonts from being restyled on every rebind.
                CandidateFont.apply(this)
            }
        }
    }

    // Rounds to the nearest pixel; at density 2.75, 6dp is 16.5, which becomes 17.
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
}
