// Stand-in for the native offline speech engine (sherpa-onnx streaming recognizer; no registry serves it here):
// just the members OfflineVoiceSession calls. It runs no neural model: it reads the model's tokens file and turns
// each loud stretch of the audio fed in into tokens picked by that stretch's loudness; 0.8 s of quiet after speech
// is an endpoint. The model check (ModelRepository: sizes and SHA-256) stays in force before it is built.
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.sqrt

data class OnlineZipformer2CtcModelConfig(var model: String = "")

data class OnlineModelConfig(
    var zipformer2Ctc: OnlineZipformer2CtcModelConfig = OnlineZipformer2CtcModelConfig(),
    var tokens: String = "",
    var numThreads: Int = 1,
)

data class OnlineRecognizerConfig(var modelConfig: OnlineModelConfig = OnlineModelConfig(), var enableEndpoint: Boolean = true)

class OnlineRecognizerResult(val text: String)

class OnlineStream {
    internal val samples = ArrayList<Float>()
    internal val text = StringBuilder()
    internal var voiced = 0
    internal var quiet = 0
    internal var finished = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        // Any rate other than 16 kHz throws here, whereas sherpa-onnx resamples such input to the
        // model's rate.
        require(sampleRate == SAMPLE_RATE)
        samples.forEach(this.samples::add)
    }

    fun inputFinished() {
        finished = true
    }

    fun release() = samples.clear()
}

class OnlineRecognizer(val config: OnlineRecognizerConfig) {
    // tokens.txt holds "symbol id" lines; only plain CJK symbols are used as output.
    private val symbols = File(config.modelConfig.tokens).readLines().map { it.substringBefore(' ') }
        .filter { it.length == 1 && it[0].code >= 0x4e00 }

    init {
        check(File(config.modelConfig.zipformer2Ctc.model).isFile && symbols.isNotEmpty()) { "离线模型加载失败" }
    }

    fun createStream(): OnlineStream = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean = stream.samples.size >= FRAME || stream.finished && stream.samples.isNotEmpty()

    /** Consumes one 0.1 s frame: every third loud frame in a row adds a token chosen by the frame's loudness. */
    fun decode(stream: OnlineStream) {
        val count = minOf(FRAME, stream.samples.size)
        val frame = stream.samples.subList(0, count)
        val rms = sqrt(frame.sumOf { it * it.toDouble() } / count)
        frame.clear()
        if (rms < 0.02) {
            stream.quiet++
            stream.voiced = 0
            return
        }
        stream.quiet = 0
        if (++stream.voiced % 3 == 1) stream.text.append(symbols[(rms * 1000).toInt() % symbols.size])
    }

    fun isEndpoint(stream: OnlineStream): Boolean = config.enableEndpoint && stream.text.isNotEmpty() && stream.quiet >= 8

    fun getResult(stream: OnlineStream) = OnlineRecognizerResult(stream.text.toString())

    fun reset(stream: OnlineStream) {
        stream.text.clear()
        stream.voiced = 0
        stream.quiet = 0
    }

    /**
     * Frees nothing, whereas the sherpa-onnx recognizer releases its native handle here.
     */
    fun release() = Unit
}

private const val SAMPLE_RATE = 16_000
private const val FRAME = SAMPLE_RATE / 10
