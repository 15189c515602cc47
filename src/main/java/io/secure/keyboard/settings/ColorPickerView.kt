/*
 * Draws one of two HSV picker surfaces and turns touch, D-pad keys and accessibility actions into
 * hue, saturation and value updates. The HUE variant is a horizontal rainbow strip whose marker
 * sits at hue over 360. The SATURATION_VALUE variant is a rectangle where x is saturation and y is
 * value inverted, tinted by the current hue. Input goes through updateAt, or through direct field
 * edits followed by emit, which refreshes the spoken description, redraws and reports through
 * onChange with a finished flag. setSelection pushes state in without calling onChange, and close
 * or detaching drops the listener and shaders.
 */
package io.secure.keyboard.settings

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.roundToInt

class ColorPickerView(
    context: Context,
    val component: Component
) : View(context) {
    enum class Component { SATURATION_VALUE, HUE }

    /**
     * These three fields feed drawing, the description and callbacks. Touch and key paths clamp
     * saturation and value to 0..1 themselves, while setSelection routes them through
     * ColorPickerState.unit and hue through ColorPickerState.wrapHue.
     */
    private var hue = 0f
    private var saturation = 0f
    private var value = 0f
    /**
     * INVALID_POINTER_ID means no gesture is being tracked.
     */
    private var pointerId = MotionEvent.INVALID_POINTER_ID
    private val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()
    /**
     * The inset of dp(10) exceeds the outer marker radius of dp(9), so a marker at an edge of
     * bounds still lies inside the view.
     */
    private val inset = dp(10).toFloat()
    /**
     * gradient is recreated on every rebuildGradient call. shade, used only by SATURATION_VALUE,
     * is recreated only on a size change or when null, since it depends on bounds but not on hue.
     */
    private var gradient: LinearGradient? = null
    private var shade: LinearGradient? = null

    /**
     * Receives hue, saturation, value and finished. finished is false for intermediate drag
     * positions, and true when a gesture ends, a key moves the selection or an accessibility
     * action applies. It is never invoked by setSelection.
     */
    var onChange: ((Float, Float, Float, Boolean) -> Unit)? = null

    /**
     * Focusability lets onKeyDown receive D-pad keys and lets onDraw show the focus frame.
     */
    init {
        minimumWidth = dp(48)
        minimumHeight = dp(48)
        isFocusable = true
        isClickable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        updateDescription()
    }

    /**
     * Applies an external selection without firing onChange. The horizontal gradient is rebuilt
     * only for SATURATION_VALUE and only when the normalized hue differs, because its right-hand
     * colour is the pure hue; saturation and value changes just move the marker.
     */
    fun setSelection(hue: Float, saturation: Float, value: Float) {
        val normalizedHue = ColorPickerState.wrapHue(hue)
        val hueChanged = normalizedHue != this.hue
        this.hue = normalizedHue
        this.saturation = ColorPickerState.unit(saturation)
        this.value = ColorPickerState.unit(value)
        if (hueChanged && component == Component.SATURATION_VALUE) rebuildGradient()
        updateDescription()
        invalidate()
    }

    /**
     * Prefers 260 wide and 56 (HUE) or 204 (SATURATION_VALUE) tall, passed through dp; resolveSize
     * lets an exact or smaller parent constraint override these.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredHeight =
            if (component == Component.HUE) dp(56) else dp(204)
        setMeasuredDimension(
            resolveSize(dp(260), widthMeasureSpec),
            resolveSize(desiredHeight, heightMeasureSpec)
        )
    }

    /**
     * HUE bounds are a dp(24)-tall strip centred vertically and inset horizontally, while
     * SATURATION_VALUE fills the view minus the inset on all sides. The gradients use absolute
     * bounds coordinates, so they are rebuilt here with sizeChanged, which also refreshes shade.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val centerY = h / 2f
        if (component == Component.HUE) {
            bounds.set(inset, centerY - dp(12), w - inset, centerY + dp(12))
        } else {
            bounds.set(inset, inset, w - inset, h - inset)
        }
        rebuildGradient(sizeChanged = true)
    }

    private fun rebuildGradient(sizeChanged: Boolean = false) {
        // Before the first layout, or when the view is narrower than twice the inset, bounds are
        // empty and no shaders are made.
        if (bounds.width() <= 0f || bounds.height() <= 0f) return
        gradient = if (component == Component.HUE) {
            LinearGradient(
                bounds.left,
                0f,
                bounds.right,
                0f,
                intArrayOf(
                    Color.RED,
                    Color.YELLOW,
                    Color.GREEN,
                    Color.CYAN,
                    Color.BLUE,
                    Color.MAGENTA,
                    Color.RED
                ),
                null,
                Shader.TileMode.CLAMP
            )
        } else {
            // Runs from white at the left edge (saturation 0) to the hue at full saturation and
            // value on the right; shade then darkens it toward the bottom.
            LinearGradient(
                bounds.left,
                0f,
                bounds.right,
                0f,
                Color.WHITE,
                ColorPickerState.hsvToColor(hue, 1f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        // Transparent at the top to black at the bottom, drawn over the horizontal gradient, so
        // value runs from 1 at the top to 0 at the bottom.
        if (component == Component.SATURATION_VALUE && (sizeChanged || shade == null)) {
            shade = LinearGradient(
                0f,
                bounds.top,
                0f,
                bounds.bottom,
                Color.TRANSPARENT,
                Color.BLACK,
                Shader.TileMode.CLAMP
            )
        }
        gradientPaint.shader = gradient
        shadePaint.shader = shade
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (bounds.isEmpty) return
        canvas.drawRect(bounds, gradientPaint)
        if (component == Component.SATURATION_VALUE) canvas.drawRect(bounds, shadePaint)
        // markerPaint is shared by the outline, the rings and the focus frame, so style, width and
        // colour are set before each use.
        markerPaint.style = Paint.Style.STROKE
        markerPaint.strokeWidth = dp(1).toFloat()
        markerPaint.color = SettingsPalette.outline
        canvas.drawRect(bounds, markerPaint)
        // Example: bounds.left 10, width 240 and hue 90 give x = 10 + 240 * 0.25 = 70. For
        // SATURATION_VALUE, top 10, height 100 and value 0.25 give y = 10 + 100 * 0.75 = 85, since
        // value 1 sits at the top.
        val x = bounds.left + bounds.width() * if (component == Component.HUE) hue / 360f else saturation
        val y = if (component == Component.HUE) bounds.centerY() else bounds.top + bounds.height() * (1f - value)
        markerPaint.strokeWidth = dp(3).toFloat()
        markerPaint.color = Color.WHITE
        // Layers a thick white ring of radius dp(7) between two thin ink rings of radii dp(9) and
        // dp(5).
        canvas.drawCircle(x, y, dp(7).toFloat(), markerPaint)
        markerPaint.strokeWidth = dp(1).toFloat()
        markerPaint.color = SettingsPalette.ink
        canvas.drawCircle(x, y, dp(9).toFloat(), markerPaint)
        canvas.drawCircle(x, y, dp(5).toFloat(), markerPaint)
        // The focus frame hugs the view edges, outside bounds.
        if (hasFocus()) {
            markerPaint.strokeWidth = dp(2).toFloat()
            markerPaint.color = SettingsPalette.ink
            canvas.drawRect(1f, 1f, width - 1f, height - 1f, markerPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returns false when disabled or before layout, so the event is not consumed. Otherwise
        // every event returns true, so the rest of the gesture stream arrives here.
        if (!isEnabled || bounds.width() <= 0f || bounds.height() <= 0f) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only the first finger is tracked. Blocking parent interception keeps a scrolling
                // container from taking over the drag, and requesting focus lets keys and the
                // focus frame follow.
                pointerId = event.getPointerId(0)
                parent?.requestDisallowInterceptTouchEvent(true)
                isPressed = true
                requestFocus()
                updateAt(event.x, event.y, false)
            }
            MotionEvent.ACTION_MOVE -> {
                // A missing tracked pointer, for example after POINTER_UP reset pointerId, ends
                // the gesture with no further emit.
                val index = event.findPointerIndex(pointerId)
                if (index < 0) {
                    endGesture(false)
                } else {
                    updateAt(event.getX(index), event.getY(index), false)
                }
            }
            // The final position is sent as unfinished, then endGesture re-emits the same values
            // with finished true if a pointer was still tracked. If POINTER_UP already ended the
            // gesture, no second finished event follows.
            MotionEvent.ACTION_UP -> {
                val index = event.findPointerIndex(pointerId)
                if (index >= 0) {
                    updateAt(event.getX(index), event.getY(index), false)
                }
                endGesture(true)
                performClick()
            }
            // Lifting the tracked finger while others stay down commits the gesture; lifting any
            // other finger is ignored.
            MotionEvent.ACTION_POINTER_UP -> {
                if (event.getPointerId(event.actionIndex) == pointerId) {
                    endGesture(true)
                }
            }
            MotionEvent.ACTION_CANCEL -> endGesture(false)
        }
        return true
    }

    /**
     * Positions are clamped to bounds, so dragging outside pins the selection to an edge. Example:
     * left 10, width 240 and x 130 give (130 - 10) / 240 = 0.5, hence hue 180; a y at bounds.top
     * gives value 1.
     */
    private fun updateAt(x: Float, y: Float, finished: Boolean) {
        if (component == Component.HUE) {
            hue = ColorPickerState.wrapHue(
                ((x - bounds.left) / bounds.width()).coerceIn(0f, 1f) * 360f
            )
        } else {
            saturation = ((x - bounds.left) / bounds.width()).coerceIn(0f, 1f)
            value = 1f - ((y - bounds.top) / bounds.height()).coerceIn(0f, 1f)
        }
        emit(finished)
    }

    /**
     * Shared tail of the touch, key and accessibility paths. The description is announced only for
     * finished changes, so intermediate drag updates are not spoken.
     */
    private fun emit(finished: Boolean) {
        updateDescription()
        invalidate()
        onChange?.invoke(hue, saturation, value, finished)
        if (finished) announceForAccessibility(contentDescription)
    }

    /**
     * Commit emits only while a gesture is active, so a repeated call or a cancel reports no
     * finished change. Press state and parent interception are reset in every case.
     */
    private fun endGesture(commit: Boolean) {
        if (pointerId != MotionEvent.INVALID_POINTER_ID && commit) emit(true)
        pointerId = MotionEvent.INVALID_POINTER_ID
        isPressed = false
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    /**
     * super.performClick sends the click accessibility event and runs any click listener; the
     * click is reported as handled regardless.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Shift makes the step ten times larger: 1 or 10 degrees of hue, or 0.01 or 0.1 of
        // saturation or value.
        val step = if (event.isShiftPressed) 10f else 1f
        // HUE accepts only left and right, counts them as handled and emits even when wrapHue
        // yields the same hue.
        val handled = if (component == Component.HUE) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    hue = ColorPickerState.wrapHue(hue - step)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    hue = ColorPickerState.wrapHue(hue + step)
                    true
                }
                else -> false
            }
        } else {
            // SATURATION_VALUE clamps at 0 and 1, so a press at a limit changes nothing and falls
            // through to super.onKeyDown without an emit. Keys other than the four arrows return
            // super directly from inside the when.
            val previousSaturation = saturation
            val previousValue = value
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> saturation = (saturation - step / 100f).coerceAtLeast(0f)
                KeyEvent.KEYCODE_DPAD_RIGHT -> saturation = (saturation + step / 100f).coerceAtMost(1f)
                KeyEvent.KEYCODE_DPAD_UP -> value = (value + step / 100f).coerceAtMost(1f)
                KeyEvent.KEYCODE_DPAD_DOWN -> value = (value - step / 100f).coerceAtLeast(0f)
                else -> return super.onKeyDown(keyCode, event)
            }
            saturation != previousSaturation || value != previousValue
        }
        if (!handled) return super.onKeyDown(keyCode, event)
        emit(true)
        return true
    }

    /**
     * For HUE, exposes a float seekbar from 0 to 359. The reported current value is capped at 359
     * so it stays within the declared maximum.
     */
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        if (component == Component.HUE) {
            info.className = "android.widget.SeekBar"
            info.rangeInfo = AccessibilityNodeInfo.RangeInfo.obtain(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
                0f,
                359f,
                hue.coerceAtMost(359f)
            )
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS)
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
        }
    }

    /**
     * Scroll actions step one degree, and set-progress reads the float argument, returning false
     * when arguments is null; a bundle without the key yields 0f from getFloat. Each accepted
     * action goes through wrapHue and is emitted as finished.
     */
    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        if (component != Component.HUE || !isEnabled) return super.performAccessibilityAction(action, arguments)
        val next = when (action) {
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> hue + 1f
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> hue - 1f
            AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.id -> {
                arguments?.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)
                    ?: return false
            }
            else -> return super.performAccessibilityAction(action, arguments)
        }
        hue = ColorPickerState.wrapHue(next)
        emit(true)
        return true
    }

    /**
     * The description embeds hue rounded to whole degrees, or saturation and value as rounded
     * percentages; emit announces it after finished changes.
     */
    private fun updateDescription() {
        contentDescription = if (component == Component.HUE) {
            "色相 ${hue.roundToInt()} 度，可拖动或按方向键调整"
        } else {
            "饱和度 ${(saturation * 100).roundToInt()}%，明度 ${(value * 100).roundToInt()}%。" +
                "横向调整饱和度，纵向调整明度；也可使用下方精确调整或 HEX 输入"
        }
    }

    /**
     * Ends any gesture without a finished emit, drops the listener and clears the shaders. Until
     * the next rebuildGradient (a resize, or a hue change via setSelection for SATURATION_VALUE),
     * the paints draw with no gradient.
     */
    fun close() {
        endGesture(false)
        onChange = null
        gradientPaint.shader = null
        shadePaint.shader = null
        gradient = null
        shade = null
    }

    override fun onDetachedFromWindow() {
        close()
        super.onDetachedFromWindow()
    }

    private fun dp(value: Int): Int = SettingsPalette.dp(context, value)
}
