/*
 * Hosts the keyboard service for tests. Construction builds an activity holding an EditText,
 * creates OfflineKeyboardService and runs startInput. startInput connects the field, builds a new
 * input view and starts it. idle drains the service's worker and the main looper, and moves the
 * service root under the activity layout whenever the root has been replaced. Lookups walk that
 * root for views by tag or text. touch converts a view's centre into root-relative coordinates,
 * sends down, move and up events to the root, and then idles, so every helper leaves the keyboard
 * settled.
 */
package io.secure.keyboard.keyboard

import android.app.Activity
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import io.secure.keyboard.OfflineKeyboardService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the keyboard as Android does (service create, the input-method interface's startInput with an EditText's
 * connection, onCreateInputView, onStartInputView) and hosts its view in an activity window so it is laid out and
 * can be touched. Keys and tools are found by their tag: a letter or symbol ("a", "1", "，"), "shift", "backspace",
 * "symbols", "globe", "space", "enter", or a tool id ("more", "clipboard", ...).
 */
class ImeHarness(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = 0) {
    /**
     * setup() brings the activity to resumed, so its window exists before content is set.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val editText = EditText(activity).apply {
        this.inputType = inputType
        this.imeOptions = imeOptions
    }
    /**
     * A vertical host: the field on top, and the keyboard root added below it by idle.
     */
    private val host = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val service: OfflineKeyboardService = Robolectric.buildService(OfflineKeyboardService::class.java).create().get()
    /**
     * Replaced on every startInput; the private setter keeps callers from swapping it.
     */
    var info = EditorInfo()
        private set

    init {
        host.addView(editText)
        activity.setContentView(host)
        editText.requestFocus()
        startInput()
    }

    /** (Re)starts the field: startInput, a fresh input view, onStartInputView. */
    fun startInput() {
        // A fresh EditorInfo, which onCreateInputConnection fills from the field's inputType and
        // imeOptions.
        info = EditorInfo()
        val connection = editText.onCreateInputConnection(info)
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        // Each start builds a new input view, so state held only in the old view does not carry
        // over.
        service.setInputView(service.onCreateInputView())
        service.onStartInputView(info, false)
        idle()
    }

    /** Lets the keyboard's worker and the main looper run until both are quiet; re-hosts a rebuilt input view. */
    fun idle(ms: Long = 20) {
        // Each round waits for an empty worker task and then runs main-looper work due within ms.
        // Three rounds cover work that hops between the worker and the main looper a few times.
        repeat(3) {
            service.worker.submit {}.get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        }
        val root = service.root
        // A root not yet in host is taken from any other parent first, because a view can have
        // only one parent. It is then added at full width, so it gets laid out and can be touched.
        if (root.parent !== host) {
            (root.parent as? ViewGroup)?.removeView(root)
            host.addView(root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // One more idle lets the newly hosted root be measured and laid out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        }
    }

    val text: String get() = editText.text.toString()

    /** The shown view tagged [tag] (key or tool). */
    fun key(tag: String): View = find(service.root) { it.tag == tag && it.isShown } ?: error("no key $tag")

    fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        // Depth-first in child order, so the first match in that order wins.
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    /** The shown text view reading [text], or null. */
    fun shown(text: String): View? = find(service.root) { it is TextView && it.isShown && it.text.toString() == text }

    /** Texts of the candidate strip, in order. */
    fun candidates(): List<String> {
        // The strip is matched by its simple class name; its first child is the row of candidate
        // text views.
        val strip = find(service.root) { it.javaClass.simpleName == "CandidateStrip" } as ViewGroup
        // A hidden strip counts as having no candidates.
        if (!strip.isShown) return emptyList()
        val row = strip.getChildAt(0) as ViewGroup
        return (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
    }

    /** The strip candidate showing [word]. */
    fun candidate(word: String): View =
        find(service.root) { it is TextView && it.parent?.parent?.javaClass?.simpleName == "CandidateStrip" && it.text.toString() == word }
            ?: error("no candidate $word in ${candidates()}")

    /** Touches [view] through the keyboard root: down, optional hold, moves, optional rest (no fling), up. */
    fun touch(view: View, holdMs: Long = 0, dx: Float = 0f, dy: Float = 0f, steps: Int = 1, restMs: Long = 0) {
        // Coordinates are relative to root, because root is where the events are dispatched.
        val (x, y) = center(view)
        // All events of the gesture share this down time.
        val down = SystemClock.uptimeMillis()
        send(down, MotionEvent.ACTION_DOWN, x, y)
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        // The offset is split into equal steps. For example, dx 40 with 4 steps sends x+10, x+20,
        // x+30 and x+40. With no offset, no moves are sent.
        for (i in 1..steps) if (dx != 0f || dy != 0f) send(down, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps)
        // Resting and then repeating the final position leaves no recent motion before up, so the
        // gesture does not end as a fling.
        if (restMs > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(restMs))
            send(down, MotionEvent.ACTION_MOVE, x + dx, y + dy)
        }
        send(down, MotionEvent.ACTION_UP, x + dx, y + dy)
        // Lets work triggered by the gesture finish before the caller checks results.
        idle()
    }

    fun tap(tag: String) = touch(key(tag))

    /** Taps the keys of [keys] one by one (letters, digits, symbols of the current layer). */
    fun type(keys: String) = keys.forEach { tap(it.toString()) }

    /** Sends one [action] (down or up) at the centre of [view], for a press held across real-time waits. */
    fun press(view: View, action: Int) {
        val (x, y) = center(view)
        // No idle follows, so the caller controls the time between down and up.
        send(SystemClock.uptimeMillis(), action, x, y)
    }

    private fun center(view: View): Pair<Float, Float> {
        // Both positions are in window coordinates, so their difference is the view's offset
        // inside root.
        val at = IntArray(2).also(view::getLocationInWindow)
        val base = IntArray(2).also(service.root::getLocationInWindow)
        // For example, a 100×60 view at 20,30 inside root gives a centre of 70,60.
        return (at[0] - base[0] + view.width / 2f) to (at[1] - base[1] + view.height / 2f)
    }

    private fun send(down: Long, action: Int, x: Float, y: Float) {
        // Meta state 0; the event is recycled once dispatch has returned.
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        service.root.dispatchTouchEvent(event)
        event.recycle()
    }

    /**
     * px multiplies by the density and truncates: 10 dp at density 2.75 gives 27.
     */
    companion object {
        /** The dp size [px] stands for on the service's display. */
        fun InputMethodService.px(dp: Int) = (dp * resources.displayMetrics.density).toInt()
    }
}
