/*
 * Routes touches on one key so that a second finger pressing while the first is still down turns
 * the gesture into separate taps. Until a second pointer lands, events go to singleTouch
 * unchanged. The first ACTION_POINTER_DOWN sends singleTouch a cancel and starts tracking pointers
 * in overlapping. After that, each tracked pointer release calls completeTap once, unless that
 * pointer was canceled, and the router resets when the last pointer lifts.
 */
package io.secure.keyboard.ui

import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * 处理同一按键上的多指重叠按压。
 *
 * 单指时事件直接交给 singleTouch；第二指按下后取消原单指手势，之后每个未被取消的
 * 手指抬起时各完成一次点击。
 */
class KeyTouchRouter(
    private val singleTouch: View.OnTouchListener,
    private val canCompleteOriginalTap: () -> Boolean,
    private val completeTap: (Long) -> Unit,
    private val horizontalCancelDistance: Float,
    private val verticalCancelSlop: Float,
    private val onAdditionalPress: () -> Unit = {},
) : View.OnTouchListener {
    // downX is the landing point, used as the anchor for horizontal drift; canceled means the
    // release must not produce a tap.
    private data class Tap(val downX: Float, var canceled: Boolean)
    private var overlapping: MutableMap<Int, Tap>? = null
    private var originalPointer = MotionEvent.INVALID_POINTER_ID
    private var originalX = 0f

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // A new gesture clears any leftover overlap state and remembers the first pointer, so it
        // can be tracked if a second finger arrives.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            overlapping = null
            originalPointer = event.getPointerId(0)
            originalX = event.x
            return singleTouch.onTouch(view, event)
        }
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            val map = overlapping ?: mutableMapOf<Int, Tap>().also { fresh ->
                if (originalPointer >= 0) {
                    // The first finger joins the tracked taps, already canceled unless
                    // canCompleteOriginalTap allows its release to count.
                    fresh[originalPointer] = Tap(originalX, !canCompleteOriginalTap())
                }
                overlapping = fresh
                // singleTouch gets a copy turned into ACTION_CANCEL, so the event passed in stays
                // unchanged; the copy is recycled even if the listener throws.
                MotionEvent.obtain(event).also {
                    try {
                        it.action = MotionEvent.ACTION_CANCEL
                        singleTouch.onTouch(view, it)
                    } finally {
                        it.recycle()
                    }
                }
            }
            val actionIndex = event.actionIndex
            val downX = event.getX(actionIndex)
            val downY = event.getY(actionIndex)
            // A pointer that lands off the view, for example at x = -3 or x equal to view.width,
            // is tracked but canceled and does not call onAdditionalPress.
            val landedOutside = !downX.isFinite() || !downY.isFinite() ||
                downX < 0f || downY < 0f ||
                downX >= view.width || downY >= view.height
            val pointer = event.getPointerId(actionIndex)
            map[pointer] = Tap(downX, landedOutside)
            if (!landedOutside) onAdditionalPress()
            view.alpha = 0.65f
            return true
        }
        // Outside overlap mode, events pass straight through; an UP or CANCEL ends the gesture, so
        // the stored first pointer is forgotten.
        val map = overlapping ?: run {
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                originalPointer = MotionEvent.INVALID_POINTER_ID
            }
            return singleTouch.onTouch(view, event)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                for (index in 0 until event.pointerCount) {
                    val tap = map[event.getPointerId(index)] ?: continue
                    val x = event.getX(index)
                    val y = event.getY(index)
                    // With horizontalCancelDistance 40 and downX 100, moving to x 145 cancels the
                    // tap. Vertically, the finger may go up to verticalCancelSlop past the top or
                    // bottom edge.
                    if (!x.isFinite() || !y.isFinite() ||
                        abs(x - tap.downX) > horizontalCancelDistance ||
                        y < -verticalCancelSlop || y > view.height + verticalCancelSlop
                    ) tap.canceled = true
                }
            }
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                val actionIndex = event.actionIndex
                val tap = map.remove(event.getPointerId(actionIndex))
                val releaseX = event.getX(actionIndex)
                val releaseY = event.getY(actionIndex)
                if (tap != null && !tap.canceled && releaseX.isFinite() && releaseY.isFinite()) {
                    // Each still-valid pointer yields one completeTap, stamped with the time of
                    // its release event.
                    completeTap(event.eventTime)
                }
                if (map.isEmpty()) {
                    overlapping = null
                    originalPointer = MotionEvent.INVALID_POINTER_ID
                    view.alpha = 1f
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                overlapping = null
                originalPointer = MotionEvent.INVALID_POINTER_ID
                view.alpha = 1f
                // singleTouch already got a synthetic cancel when overlap began, and now receives
                // this one as well.
                return singleTouch.onTouch(view, event)
            }
        }
        return true
    }
}
