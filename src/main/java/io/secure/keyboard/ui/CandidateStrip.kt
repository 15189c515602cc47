/*
 * Shows a horizontally scrolling row of tappable word candidates and passes the tapped word to
 * chooseWithFeedback or choose. updateCandidates binds at most the first 40 entries and reuses
 * existing text views. Scroll and layout callbacks post a runnable that appends further batches of
 * 40 once the view nears the row's end. Each tap is checked against candidateVersion and against
 * the text seen at touch-down. releasePresentation and detaching cancel any pending append.
 */
package io.secure.keyboard.ui

import android.content.Context
import android.text.TextPaint
import android.view.Gravity
import android.view.MotionEvent
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

internal class CandidateStrip(
    context: Context,
    private val candidateColor: Int,
    private val selectedColor: Int,
    private val candidateVersion: () -> Int? = { 0 },
    private val feedback: () -> KeyboardPressFeedback = { KeyboardPressFeedback() },
    private val textSizeSp: Float = 20f,
    private val chooseWithFeedback: ((String, () -> Unit) -> Unit)? = null,
    private val choose: (String) -> Unit
) : HorizontalScrollView(context) {
    private val row = LinearLayout(context).also { addView(it) }
    private var displayed: List<String> = emptyList()
    // Keeps scroll and layout callbacks from posting appendNearEnd more than once at a time.
    private var appendScheduled = false
    private val appendNearEnd = Runnable {
        appendScheduled = false
        // Runs only when widths are settled and the unseen content to the right of the viewport is
        // at most one view width. For example, view 1000, row 2500 and scrollX 600 leave 900, so
        // the next batch is bound, and the layout that follows posts the runnable again.
        if (row.childCount < displayed.size && width > 0 && row.width > 0 &&
            !isLayoutRequested && !row.isLayoutRequested &&
            row.width - scrollX - width <= width) {
            bindRange(minOf(displayed.size, row.childCount + BATCH_SIZE), displayed, row.childCount)
        }
    }
    // Taken from a throwaway TextView so the paint carries the same clamped text size as the
    // candidates.
    private val normalPaint = TextPaint(TextView(context).also {
        it.textSize = textSizeSp.coerceIn(12f, 32f)
    }.paint)

    init {
        isHorizontalScrollBarEnabled = false
    }

    fun normalPaintSnapshot(): TextPaint = TextPaint(normalPaint)

    fun releasePresentation() {
        removeCallbacks(appendNearEnd)
        appendScheduled = false
        cancelPendingInputEvents()
        displayed = emptyList()
        // Each child loses its listeners and text before removal, so removed views can no longer
        // call choose.
        for (index in 0 until row.childCount) {
            val candidate = row.getChildAt(index) as TextView
            candidate.cancelPendingInputEvents()
            candidate.setOnTouchListener(null)
            candidate.setOnClickListener(null)
            candidate.text = ""
        }
        row.removeAllViews()
        scrollTo(0, 0)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scheduleAppendNearEnd()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        scheduleAppendNearEnd()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(appendNearEnd)
        appendScheduled = false
        super.onDetachedFromWindow()
    }

    private fun bindRange(count: Int, previous: List<String>, start: Int = 0) {
        // Reuses the child at each existing index and creates one past the end; only a child
        // created at index 0 gets selectedColor.
        for (index in start until count) {
            val candidate = displayed[index]
            val created = index >= row.childCount
            val child = if (!created) row.getChildAt(index) as TextView else {
                TextView(context).apply {
                    KeyboardFeedback.disableAutomatic(this)
                    textSize = textSizeSp.coerceIn(12f, 32f)
                    setTextColor(if (index == 0) selectedColor else candidateColor)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    val pad = (16 * resources.displayMetrics.density).roundToInt()
                    setPadding(pad, 0, pad, (4 * resources.displayMetrics.density).roundToInt())
                    val pressFeedback = feedback()
                    var pressed = false
                    var version: Int? = null
                    var pressedText = ""
                    // A null version at touch-down consumes the gesture, so no click follows. At
                    // release, a changed version or text consumes the up event and clears the
                    // press, so the stale word is not chosen.
                    setOnTouchListener { pressedView, event ->
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            pressed = true
                            version = candidateVersion()
                            pressedText = text.toString()
                            if (version == null) {
                                true
                            } else {
                                pressFeedback.onTouch(event)
                                false
                            }
                        }
                        MotionEvent.ACTION_UP -> {
                            if (version == null || version != candidateVersion() ||
                                pressedText != text.toString()) {
                                pressFeedback.cancel()
                                pressed = false
                                pressedView.cancelPendingInputEvents()
                                pressedView.isPressed = false
                                true
                            } else false
                        }
                        MotionEvent.ACTION_CANCEL -> { pressFeedback.onTouch(event); pressed = false; false }
                        else -> false
                    }
                }
                    setOnClickListener {
                    // Repeats the staleness check for touch clicks; clicks without a touch-down
                    // leave pressed false and are never treated as canceled.
                    val canceled = pressed && (
                        version == null || version != candidateVersion() || pressedText != text.toString()
                    )
                    pressed = false
                    if (!canceled) {
                        val word = text.toString()
                        // When chooseWithFeedback is set, it gets the word and the deferred click
                        // feedback; otherwise feedback plays now and choose runs.
                        chooseWithFeedback?.invoke(word, pressFeedback.takeClick())
                            ?: run { pressFeedback.click(); choose(word) }
                    } else {
                        pressFeedback.cancel()
                    }
                }
                    row.addView(this, LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.MATCH_PARENT
                    ))
                }
            }
            // Text is rewritten only for new slots or for words that differ from the previous
            // list.
            if (created || index >= previous.size || previous[index] != candidate) {
                child.text = candidate
                CandidateFont.apply(child)
            }
        }
    }

    fun updateCandidates(values: List<String>) {
        // Equal contents skip all work; the copy keeps later edits to the caller's list out of
        // displayed.
        if (displayed == values) return
        val previous = displayed
        displayed = values.toList()
        val initial = minOf(BATCH_SIZE, values.size)
        bindRange(initial, previous)
        // Children past the first batch are removed; later batches are rebuilt lazily by
        // appendNearEnd.
        if (row.childCount > initial) row.removeViews(initial, row.childCount - initial)
        if (values.isEmpty()) scrollTo(0, 0)
        scheduleAppendNearEnd()
    }

    private fun scheduleAppendNearEnd() {
        if (appendScheduled || row.childCount >= displayed.size) return
        appendScheduled = true
        postOnAnimation(appendNearEnd)
    }

    private companion object { const val BATCH_SIZE = 40 }
}
