/*
 * Coalesces offered text so that at most one delivery is posted at a time, and it consumes only
 * the newest value.
 */
package io.secure.keyboard.ai

class LatestPreview(
    private val post: (Runnable) -> Unit,
    private val remove: (Runnable) -> Unit,
    private val consume: (String) -> Unit
) {
    private var value: String? = null
    private var queued = false
    private var closed = false

    private val delivery = Runnable {
        val drained = synchronized(this) {
            queued = false
            // Checking closed here covers a delivery already running when close removed it.
            if (closed) null else value.also { value = null }
        }
        // consume runs outside the lock, so it may call offer again without holding this monitor.
        drained?.let(consume)
    }

    @Synchronized
    fun offer(text: String) {
        if (closed) return
        value = text
        if (!queued) { queued = true; post(delivery) }
    }

    @Synchronized
    fun close() {
        // Clearing queued and removing delivery lets nothing further reach consume.
        closed = true
        value = null
        queued = false
        remove(delivery)
    }
}
