/*
 * Runs one microphone capture at a time on a single worker thread, feeding 16 kHz mono audio into
 * a streaming recognizer and posting results to the main thread. begin bumps the generation and
 * queues a capture. Every callback goes through emit and is dropped unless its generation is still
 * current, so cancel and release silence a run without waiting for it. stop only ends recording:
 * the loop drains the buffer and the last text is still recognised. busy is cleared on the main
 * thread once a capture finishes, and that is what lets the next begin through.
 */
package io.secure.keyboard.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineZipformer2CtcModelConfig
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicLong

/**
 * Offline streaming speech recognition over the imported Mandarin model. Same control shape as
 * AiVoiceSession: each begin() starts a numbered capture generation; cancel() or release() makes
 * older ones stale. Partial text goes to onPreview, each endpoint's text to onSegment.
 */
class OfflineVoiceSession(context: Context, private val listener: Listener) {
    interface Listener {
        fun onSegment(segmentId: Long, text: String)
        fun onLevel(level: Float)
        fun onState(state: State)
        fun onPreview(text: String, isFinal: Boolean)
        fun onError(message: String)
    }

    enum class State { IDLE, LOADING, LISTENING, PROCESSING }

    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val generation = AtomicLong()
    private val gate = MicrophoneLifecycleGate()
    /**
     * Levels reach the listener through main-thread posts delayed by 50 ms, and only while the run
     * is current and still recording.
     */
    private val levels = LatestVoiceLevel(
        post = { task -> main.postDelayed(task, 50L) },
        remove = { task -> main.removeCallbacks(task) },
        consume = { id, level -> if (current(id) && recording) listener.onLevel(level) },
    )

    /**
     * Volatile, because the main thread and the worker both use these.
     */
    @Volatile private var recorder: AudioRecord? = null
    @Volatile private var recording = false
    @Volatile private var released = false
    // Main thread only; the worker clears it by posting.
    private var busy = false
    // Worker thread only: the model is loaded once and kept for later captures.
    private var recognizer: OnlineRecognizer? = null

    fun begin() {
        // A capture still running, or a released session, makes begin a no-op.
        if (released || busy) return
        busy = true
        recording = true
        val id = generation.incrementAndGet()
        listener.onState(State.LOADING)
        try {
            worker.execute { capture(id) }
        } catch (_: RejectedExecutionException) {
            busy = false
            recording = false
            listener.onError("语音任务未启动，请重试")
        }
    }

    /**
     * The generation is kept, so the running capture stays current and goes on to recognise what
     * it has heard.
     */
    fun stop() {
        levels.clear()
        gate.stop {
            recording = false
            runCatching { recorder?.stop() }
        }
    }

    fun cancel() {
        generation.incrementAndGet()
        stop()
    }

    fun release() {
        if (released) return
        cancel()
        released = true
        levels.close()
        // The worker runs tasks in order, so the recognizer is released only after any capture
        // still queued. shutdown lets those tasks finish.
        runCatching { worker.execute { recognizer?.release(); recognizer = null } }
        worker.shutdown()
    }

    private fun load(): OnlineRecognizer {
        val models = ModelRepository(context)
        // Throws "请先导入离线普通话模型" until an imported model passes its size and hash checks.
        models.verifyInstalled()
        val model = OnlineModelConfig(OnlineZipformer2CtcModelConfig(models.modelFile.path), models.tokensFile.path, 2)
        return OnlineRecognizer(OnlineRecognizerConfig(model))
    }

    private fun capture(id: Long) {
        var microphone: AudioRecord? = null
        var stream: OnlineStream? = null
        // 1600 samples, which is 100 ms of audio at 16 kHz.
        val buffer = ShortArray(SAMPLE_RATE / 10)
        try {
            // A run cancelled while still queued stops here, before loading the model.
            if (!current(id)) return
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw IllegalStateException("请先允许麦克风权限")
            }
            // The model loads on the first capture only and is reused afterwards.
            val engine = recognizer ?: load().also { recognizer = it }
            val minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (minimum <= 0) throw IllegalStateException("设备不支持此录音格式")
            // The buffer holds at least 200 ms of 16-bit samples: 3200 samples at 2 bytes each
            // give 6400 bytes. Twice the device minimum is used instead when it is larger.
            microphone = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minimum * 2, SAMPLE_RATE / 5 * 2),
            ).also { recorder = it }
            if (microphone.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("麦克风初始化失败")
            // The microphone starts only if this run is still current and recording. A stop before
            // this point ends the run with an error.
            if (!gate.startIfAllowed({ current(id) && recording }, microphone::startRecording)) {
                throw IllegalStateException("录音尚未开始，请按住空格等待聆听提示后再说话")
            }
            if (microphone.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw IllegalStateException("无法启动麦克风")
            emit(id) { listener.onState(State.LISTENING) }
            val active = engine.createStream().also { stream = it }
            val progress = AudioReadProgress(SystemClock.elapsedRealtime())
            var segment = 0L
            var preview = ""
            while (current(id)) {
                // The read is non-blocking, so the loop notices stop() and generation changes
                // without waiting for audio.
                val count = microphone.read(buffer, 0, buffer.size, AudioRecord.READ_NON_BLOCKING)
                if (count < 0) {
                    // A read error while recording is a failure; after stop or cancel it just ends
                    // the loop.
                    if (recording && current(id)) throw IllegalStateException("录音中断，请重试")
                    break
                }
                // After stop() an empty read means the buffer is drained.
                if (count == 0 && !recording) break
                // When the progress tracker refuses this count at the current time, the capture
                // fails with its no-data message.
                if (!progress.accept(count, SystemClock.elapsedRealtime())) {
                    throw IllegalStateException("麦克风未返回录音数据，请关闭语音后重试")
                }
                if (count == 0) {
                    // While recording goes on, an empty read waits 10 ms before polling again.
                    Thread.sleep(10L)
                    continue
                }
                levels.offer(id, VoiceLevel.measure(buffer, 0, count))
                // Samples are scaled into -1..1, so 16384 becomes 0.5.
                active.acceptWaveform(FloatArray(count) { buffer[it] / 32768f }, SAMPLE_RATE)
                while (engine.isReady(active)) engine.decode(active)
                val text = engine.getResult(active).text
                if (text != preview) {
                    preview = text
                    emit(id) { listener.onPreview(text, false) }
                }
                // At an endpoint the text becomes a segment and the stream is reset, so the next
                // preview starts empty.
                if (engine.isEndpoint(active)) {
                    segment = finishSegment(id, segment, text)
                    engine.reset(active)
                    preview = ""
                }
            }
            // The microphone is stopped here but kept until finally releases it.
            val stopped = microphone
            gate.stop {
                recording = false
                runCatching { stopped.stop() }
                recorder = null
            }
            // A cancelled run ends here, with no PROCESSING state and no last segment.
            if (!current(id)) return
            emit(id) { listener.onState(State.PROCESSING) }
            // Marking input finished lets the decoder flush the audio it still holds, and that
            // tail becomes the last segment.
            active.inputFinished()
            while (engine.isReady(active)) engine.decode(active)
            finishSegment(id, segment, engine.getResult(active).text)
        } catch (error: Exception) {
            // IllegalStateException and IllegalArgumentException carry user-facing text.
            val message = if (error is IllegalStateException || error is IllegalArgumentException) error.message else null
            // Any other exception shows a generic message.
            emit(id) { listener.onError(message ?: "识别失败") }
        } finally {
            // Wipes the audio whatever the outcome.
            buffer.fill(0)
            stream?.release()
            gate.stop {
                recording = false
                recorder = null
                runCatching { microphone?.stop() }
                runCatching { microphone?.release() }
            }
            // IDLE is reported only for a current run, and only after busy is cleared, so the
            // listener may call begin again from it.
            main.post {
                busy = false
                if (current(id)) listener.onState(State.IDLE)
            }
        }
    }

    /** Sends one final segment, simplified and punctuated; returns the id of the last segment sent. */
    private fun finishSegment(id: Long, segment: Long, raw: String): Long {
        val text = VoiceSegmentFormatter.formatFinalSegment(VoiceChineseNormalizer.simplify(context, raw))
        // Text that formats to empty is not sent and does not use up an id. Starting from segment
        // 2, a non-empty text is sent as 3 and 3 is returned.
        if (text.isEmpty()) return segment
        val next = segment + 1
        emit(id) { listener.onSegment(next, text) }
        return next
    }

    private fun emit(id: Long, action: () -> Unit) {
        // The generation is checked when the post runs, so callbacks queued before a cancel are
        // dropped.
        main.post { if (current(id)) action() }
    }

    /**
     * A released session has no current run.
     */
    private fun current(id: Long) = !released && generation.get() == id

    companion object {
        private const val SAMPLE_RATE = 16_000
    }
}
