/*
 * Runs one import at a time and reports state to at most one observer: start sets Running, hands
 * work to execute, and the worker posts Success or Failure through postToMain to complete. State
 * and observer are touched only after requireMainThread.
 */
package io.secure.keyboard.voice

/**
 * Holds the import state independently of any attached observer.
 * Work runs in [execute] and completion callbacks are delivered through
 * [postToMain].
 */
class ModelImportCoordinator(
    private val execute: (() -> Unit) -> Unit,
    private val postToMain: (() -> Unit) -> Unit,
    private val requireMainThread: () -> Unit,
) {
    sealed class State {
        object Idle : State()
        object Running : State()
        object Success : State()
        data class Failure(val message: String) : State()
    }

    private var current: State = State.Idle
    private var observer: ((State) -> Unit)? = null

    val state: State
        get() {
            requireMainThread()
            return current
        }

    fun attach(callback: (State) -> Unit) {
        requireMainThread()
        observer = callback
        // A newly attached observer gets the current state at once, so attaching mid-import shows
        // Running.
        callback(current)
    }

    fun detach(callback: (State) -> Unit) {
        requireMainThread()
        if (observer === callback) observer = null
    }

    fun start(work: () -> Unit): Boolean {
        requireMainThread()
        // A start while Running returns false and drops its work; after Success or Failure a new
        // start is allowed.
        if (current === State.Running) return false
        current = State.Running
        observer?.invoke(current)
        try {
            execute {
                val completion = runCatching(work).fold(
                    onSuccess = { State.Success },
                    onFailure = {
                        State.Failure(it.message ?: "模型导入失败，请重试")
                    },
                )
                postToMain { complete(completion) }
            }
        } catch (error: Exception) {
            complete(State.Failure(error.message ?: "模型导入失败，请重试"))
        }
        return true
    }

    private fun complete(completion: State) {
        requireMainThread()
        current = completion
        observer?.invoke(completion)
    }
}
