/*
 * Runs one start-up walk-through with native graphics. It starts and configures ApiStandIn, then
 * builds and shows the settings and voice setup activities. It then hosts the keyboard in an
 * ImeHarness, types a code and taps the first candidate. For each screen it prints the visible
 * texts and draws the decor view to a PNG under target/start. show advances the main looper before
 * reading, so that posted work has run. texts reads a Compose root through its semantics tree and
 * plain views through their children.
 */
package io.secure.keyboard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import io.secure.keyboard.keyboard.ImeHarness
import io.secure.keyboard.stubs.ApiStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The start: opens the settings app, the voice setup and the keyboard in their host, Robolectric. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    /**
     * Created when the test instance is built, so png can always write into it.
     */
    private val out = File("target/start").apply { mkdirs() }

    @Test
    fun start() {
        // use closes ApiStandIn when the block ends, including when a step throws.
        ApiStandIn().start().use { api ->
            api.configure(RuntimeEnvironment.getApplication(), key = "start-key", model = "grok-writer")
            show("settings", Robolectric.buildActivity(MainActivity::class.java).setup().get())
            show("voice-setup", Robolectric.buildActivity(VoiceSetupActivity::class.java).setup().get())
            val keyboard = ImeHarness()
            keyboard.type("nihao")
            println("[keyboard] candidates for nihao: ${keyboard.candidates()}")
            // candidates() is read again here, so the tap goes to whatever is first in the strip
            // at this moment.
            keyboard.touch(keyboard.candidate(keyboard.candidates().first()))
            println("[keyboard] field after a candidate tap: ${keyboard.text}")
            png("keyboard", keyboard.activity.window.decorView)
        }
    }

    private fun show(name: String, activity: Activity) {
        // Advances the main looper by 200 ms so work posted during setup has run before the tree
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val view = activity.window.decorView
        println("[$name] ${texts(view)}")
        png(name, view)
    }

    private fun texts(view: View): List<String> = when {
        // This branch comes first because the first matching branch of when wins, so a Compose
        // root is read through semantics rather than as plain children. Every node of the unmerged
        // tree is flattened, and all of its Text values are collected.
        view is ViewRootForTest -> nodes(view.semanticsOwner.unmergedRootSemanticsNode)
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun png(name: String, view: View) {
        // coerceAtLeast(1) avoids the exception createBitmap throws for a zero width or height
        // when a view has not been laid out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 has no effect; use closes the file stream after
        // compress.
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[$name] wrote ${File(out, "$name.png").path}")
    }
}
