/*
 * Base class for the settings tests. It builds a SettingsActivity with Robolectric and then
 * settles: it loops the main looper and the Compose layout until the activity's model has been
 * idle for several rounds. click and type find Compose semantics nodes by text, in tree order, and
 * invoke their actions, while dialog, fields and press work on the latest AlertDialog. Each helper
 * settles after acting, so the next lookup sees the redrawn page. finish tears the activity down
 * after every test.
 */
package io.secure.keyboard.settings

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import io.secure.keyboard.SettingsActivity
import java.time.Duration
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.junit.After
import org.robolectric.shadows.ShadowAlertDialog

/** Starts a settings activity and works its composed pages and dialogs as a user would. */
abstract class PrefsProbe {
    /**
     * Null until start is called; only this class assigns it.
     */
    var controller: ActivityController<out SettingsActivity>? = null
        private set
    /** The controller's current activity (a new one after recreate). */
    val activity: SettingsActivity get() = controller!!.get()

    fun start(type: Class<out SettingsActivity>) {
        // The lifecycle library keeps one AndroidViewModelFactory per process, holding the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // setup() takes the activity through create, start and resume, so it is visible before the
        // first settle.
        controller = Robolectric.buildActivity(type).setup()
        settle()
    }

    /** Ends the activity and lets its last frame run, so no frame is left pending for the next test. */
    @After
    fun finish() {
        // The safe calls let finish do nothing when a test never called start.
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * Runs the main looper and the composed layout (lazy lists compose there; Robolectric's legacy graphics skips it)
     * until the model has been idle for a few rounds and [done] holds (or 10 s pass).
     */
    fun settle(done: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 10_000
        var quiet = 0
        // Stops after four rounds in a row with the model not busy, with done() holding at the
        // end; any busy round resets the count. At the 10 s deadline the loop simply returns, and
        // the caller's own assertions catch the failure.
        while ((quiet < 4 || !done()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Forces Compose to measure and lay out, which lazy lists need before their items
            // exist.
            @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class) root()?.measureAndLayoutForTest()
            Thread.sleep(10)
            quiet = if (activity.model.busy) 0 else quiet + 1
        }
    }

    /**
     * Returns the first view found depth-first that implements ViewRootForTest, which is the
     * Compose host; it returns null if there is none.
     */
    private fun root(v: View = activity.window.decorView): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) root(v.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * A pre-order walk of the unmerged semantics tree, so list positions follow tree order, which
     * click's after relies on.
     */
    fun nodes(n: SemanticsNode = root()!!.semanticsOwner.unmergedRootSemanticsNode): List<SemanticsNode> =
        listOf(n) + n.children.flatMap { nodes(it) }

    /**
     * Joins a node's Text values with the default ", " separator; a node without text gives "".
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }
    fun texts() = nodes().map { it.text() }.filter { it.isNotEmpty() }

    /** Clicks the first node showing [label] (or described by it) that comes after the node showing [after] (if given). */
    fun click(label: String, after: String? = null) {
        val all = nodes()
        // Starts the search at the first node whose text equals after and fails if there is none;
        // without after the search starts at 0.
        val from = after?.let { a -> all.indexOfFirst { it.text() == a }.also { assertTrue("$a in ${texts()}", it >= 0) } } ?: 0
        var node = all.drop(from)
            .firstOrNull { it.text() == label || it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true }
        assertNotNull("$label in ${texts()}", node)
        // Climbs to the nearest ancestor that has OnClick, since the matching text is often a
        // child of the clickable node.
        while (node != null && !node.config.contains(SemanticsActions.OnClick)) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val all = nodes()
        // Takes the first node from the label onward that accepts SetText. The label must be
        // present: otherwise indexOfFirst gives -1 and drop throws.
        val field = all.drop(all.indexOfFirst { it.text() == label }).first { it.config.contains(SemanticsActions.SetText) }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    /**
     * Returns the most recent AlertDialog shown; the cast fails if that dialog is not an
     * android.app.AlertDialog.
     */
    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun fields(): List<EditText> {
        // Collects the dialog's EditTexts depth-first in layout order, so the first field is at
        // index 0.
        fun walk(v: View): List<EditText> = if (v is EditText) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } }.orEmpty()
        return walk(dialog().window!!.decorView)
    }

    /** Presses the latest dialog's button [which] (DialogInterface.BUTTON_*). */
    fun press(which: Int) {
        dialog().getButton(which).performClick()
        settle()
    }

    /**
     * Matches substrings, unlike click, which needs the exact text.
     */
    fun assertShown(text: String) = assertTrue("$text in ${texts()}", texts().any { it.contains(text) })
}
