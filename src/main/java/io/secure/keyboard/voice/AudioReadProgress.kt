package io.secure.keyboard.voice

/**
 * Keeps a read going as long as data arrives; a failed read or two seconds without data ends it.
 */
class AudioReadProgress(startMs: Long) {
    private var lastDataMs = startMs

    fun accept(byteCount: Int, nowMs: Long): Boolean {
        if (byteCount < 0) return false
        if (byteCount > 0) lastDataMs = nowMs
        // Empty reads don't refresh the clock; data at 1000 ms lasts until 2999.
        return nowMs - lastDataMs < 2_000L
    }
}
