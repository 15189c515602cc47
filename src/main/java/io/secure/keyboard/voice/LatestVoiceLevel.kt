/*
 * Coalesces level updates for a consumer: offer keeps only the newest sample and posts the shared
 * delivery runnable only while none is queued, delivery takes the sample under the lock, and close
 * makes later offers no-ops.
 */
package io.secure.keyboard.voice

/**
 * Retains only the newest audio-generation level and schedules at most one pending callback.
 */
class LatestVoiceLevel(
    private val post: (Runnable) -> Unit,
    private val remove: (Runnable) -> Unit,
    private val consume: (generation: Long, level: Float) -> Unit,
) {
    private var latest: Sample? = null
    private var queued = false
    private var closed = false

    @Synchronized
    fun offer(generation: Long, level: Float) {
        if (closed) return
        latest = Sample(generation, level)
        // Two offers before delivery runs, (1, 0.2) then (1, 0.5), post once and consume only (1,
        // 0.5).
        if (!queued) {
            queued = true
            post(delivery)
        }
    }

    @Synchronized
    fun clear() {
        latest = null
        queued = false
        remove(delivery)
    }

    @Synchronized
    fun close() {
        closed = true
        clear()
    }

    private val delivery = Runnable {
        val sample = synchronized(this) {
            queued = false
            latest.also { latest = null }
        }
        if (sample != null) consume(sample.generation, sample.level)
    }

    private data class Sample(val generation: Long, val level: Float)
}
