package io.secure.keyboard.voice

/** Offline streaming speech recognition over the imported Mandarin model. */
class OfflineVoiceSession {
    interface Listener {
        fun onSegment(segmentId: Long, text: String)
        fun onLevel(level: Float)
        fun onState(state: State)
        fun onPreview(text: String, isFinal: Boolean)
        fun onError(message: String)
    }

    enum class State { IDLE, LOADING, LISTENING, PROCESSING }
}
