package io.secure.keyboard.ai

/** One cancellable AI writing request to the Grok API. */
object AiWriting {
    class Call
}
