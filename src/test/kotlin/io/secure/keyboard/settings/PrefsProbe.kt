package io.secure.keyboard.settings

import android.app.AlertDialog
import android.content.DialogInterface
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
    lateinit var activity: SettingsActivity
    private var controller: ActivityController<out SettingsActivity>? = null

    fun start(type: Class<out SettingsActivity>) {
        // The lifecycle library keeps one AndroidViewModelFactory per process, holding the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        controller = Robolectric.buildActivity(type).setup()
        activity = controller!!.get()
        settle()
    }

    /** Ends the activity and lets its last frame run, so no frame is left pending for the next test. */
    @After
    fun finish() {
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Runs the main looper and the composed layout (lazy lists compose there) until the model is idle and [done] holds (or 10 s pass). */
    fun settle(done: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class) root()?.measureAndLayoutForTest()
            Thread.sleep(5)
        } while ((activity.model.busy || !done()) && System.currentTimeMillis() < deadline)
    }

    private fun root(v: View = activity.window.decorView): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) root(v.getChildAt(i))?.let { return it }
        return null
    }

    fun nodes(n: SemanticsNode = root()!!.semanticsOwner.unmergedRootSemanticsNode): List<SemanticsNode> =
        listOf(n) + n.children.flatMap { nodes(it) }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }
    fun texts() = nodes().map { it.text() }.filter { it.isNotEmpty() }

    private fun invoke(node: SemanticsNode?, what: String) {
        var n = node
        assertNotNull("$what in ${texts()}", n)
        while (n != null && !n.config.contains(SemanticsActions.OnClick)) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Clicks the [index]th node showing [label] (or described by it). */
    fun click(label: String, index: Int = 0) = invoke(
        nodes().filter { it.text() == label || it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true }
            .getOrNull(index),
        label,
    )

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val all = nodes()
        val field = all.drop(all.indexOfFirst { it.text() == label }).first { it.config.contains(SemanticsActions.SetText) }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun fields(dialog: AlertDialog = dialog()): List<EditText> {
        fun walk(v: View): List<EditText> = if (v is EditText) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } }.orEmpty()
        return walk(dialog.window!!.decorView)
    }

    fun positive(dialog: AlertDialog = dialog()) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    fun assertShown(text: String) = assertTrue("$text in ${texts()}", texts().any { it.contains(text) })
}
