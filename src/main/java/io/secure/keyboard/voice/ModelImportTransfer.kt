/*
 * Process-wide entry point that wires one coordinator to a background thread named model-import
 * and to the main looper, so import state outlives observers coming and going.
 */
package io.secure.keyboard.voice

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

object ModelImportTransfer {
    private val main = Handler(Looper.getMainLooper())
    private val coordinator = ModelImportCoordinator(
        execute = { work -> Thread(work, "model-import").start() },
        postToMain = { completion -> main.post(completion) },
        requireMainThread = {
            check(Looper.myLooper() == Looper.getMainLooper())
        },
    )

    val state: ModelImportCoordinator.State
        get() = coordinator.state
    fun attach(observer: (ModelImportCoordinator.State) -> Unit) = coordinator.attach(observer)
    fun detach(observer: (ModelImportCoordinator.State) -> Unit) = coordinator.detach(observer)

    fun start(context: Context, tree: Uri): Boolean {
        // The worker captures only the application context, so the import does not hold on to the
        // calling component.
        val applicationContext = context.applicationContext
        return coordinator.start { ModelRepository(applicationContext).importTree(tree) }
    }
}
