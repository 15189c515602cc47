package io.secure.keyboard.voice

/**
 * Runs the microphone admission check and start, and the stop, under one lock.
 */
class MicrophoneLifecycleGate {
    private val lock = Any()

    fun startIfAllowed(isAllowed: () -> Boolean, start: () -> Unit): Boolean =
        synchronized(lock) {
            // Check and start share the lock, so a stop can't land between them.
            if (!isAllowed()) return false
            start()
            true
        }

    fun stop(stop: () -> Unit) = synchronized(lock) { stop() }
}
