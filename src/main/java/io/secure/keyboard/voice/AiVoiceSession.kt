/*
 * Records up to one minute of 16 kHz mono 16-bit microphone audio on a background thread, uploads
 * it as a WAV file in a multipart POST to the configured speech endpoint, and passes the returned
 * text to the listener, optionally translated to English. begin() bumps a generation counter and
 * queues capture(), which runs recording, then transcribe(), then prepareOutput(). stop() ends
 * recording early but keeps the result. cancel() bumps the generation so that all in-flight work
 * counts as stale. Worker-side listener callbacks are posted to the main handler and dropped once
 * their generation is no longer current.
 */
package io.secure.keyboard.voice

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.secure.keyboard.data.ApiConfiguration
import io.secure.keyboard.translation.GoogleTranslation
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * The connect factory opens both the speech upload connection and the translation call, so callers
 * can supply their own connection.
 */
class AiVoiceSession(
    context: Context,
    private val config: ApiConfiguration,
    private val listener: OfflineVoiceSession.Listener,
    private val translateToEnglish: Boolean = false,
    private val connect: (URL) -> HttpsURLConnection = { it.openConnection() as HttpsURLConnection },
) {
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    // Each begin() and cancel() increments this counter; a job compares its own id against it to
    // learn whether it has been superseded.
    private val generation = AtomicLong()
    private val gate = MicrophoneLifecycleGate()
    // Levels reach the listener through a 50 ms delayed main-thread post, and only while their id
    // is current and recording is on, so levels that arrive after stop() or cancel() are dropped.
    private val levels = LatestVoiceLevel(
        post = { task -> main.postDelayed(task, 50L) },
        remove = { task -> main.removeCallbacks(task) },
        consume = { id, level -> if (current(id) && recording) listener.onLevel(level) },
    )

    // The recorder and connection are published here so that stop() and cancel() can reach them
    // from another thread.
    @Volatile private var recorder: AudioRecord? = null
    @Volatile private var connection: HttpsURLConnection? = null
    @Volatile private var recording = false
    @Volatile private var released = false
    // busy blocks a second begin() on this instance until capture's final cleanup, posted to the
    // main handler, clears it.
    private var busy = false
    private var timer: Runnable? = null

    @Volatile private var translationCall: GoogleTranslation.Call? = null

    fun begin() {
        if (released || busy) return
        // The semaphore lives in the companion object, so it is shared by every session; when no
        // slot is free the user gets an error instead of waiting.
        if (!captureSlots.tryAcquire()) {
            listener.onError("先前的语音请求仍在结束，请稍后重试")
            return
        }
        busy = true
        recording = true
        val id = generation.incrementAndGet()
        listener.onState(OfflineVoiceSession.State.LOADING)
        try {
            worker.execute {
                try {
                    capture(id)
                } finally {
                    // The slot is released in finally, so a failed or cancelled capture still
                    // frees it.
                    captureSlots.release()
                }
            }
        } catch (_: RejectedExecutionException) {
            // If the executor has been shut down, the slot and flags set above are undone; the
            // error is reported only if no cancel() has superseded this id.
            captureSlots.release()
            busy = false
            recording = false
            if (current(id)) listener.onError("语音任务未启动，请重试")
        }
    }

    // Leaves the generation unchanged, so capture() leaves its loop once a read returns nothing or
    // fails, and it still transcribes the audio it has.
    fun stop() {
        levels.clear()
        gate.stop {
            recording = false
            runCatching { recorder?.stop() }
        }
        timer?.let(main::removeCallbacks)
        timer = null
    }

    // Invalidates the running job, stops recording, cancels any translation and drops the open
    // upload connection.
    fun cancel() {
        generation.incrementAndGet()
        stop()
        translationCall?.cancel()
        val current = connection
        connection = null
        // disconnect() runs on its own daemon thread, so the caller does not wait on it.
        if (current != null) Thread({ runCatching { current.disconnect() } }, "voice-disconnect").apply { isDaemon = true }.start()
    }

    fun release() {
        if (released) return
        cancel()
        released = true
        levels.close()
        // shutdown() accepts no new jobs; the released check in begin() returns before execute()
        // could be rejected.
        worker.shutdown()
    }

    private fun capture(id: Long) {
        // The job was cancelled while queued, so it only clears busy.
        if (!current(id)) {
            main.post { busy = false }
            return
        }
        // 16,000 samples × 2 bytes × 60 s = 1,920,000 bytes, one minute of audio.
        val maxBytes = SAMPLE_RATE * 2 * 60
        val pcm = ByteArray(maxBytes)
        var microphone: AudioRecord? = null
        try {
            if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw IllegalStateException("请先允许麦克风权限")
            }
            // The buffer is the larger of twice the platform minimum and 6,400 bytes, which is 200
            // ms.
            val minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (minimum <= 0) throw IllegalStateException("设备不支持此录音格式")
            microphone = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minimum * 2, SAMPLE_RATE / 5 * 2),
            ).also { recorder = it }
            if (microphone.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("麦克风初始化失败")
            // Recording starts only if this id is still current and recording is still on, so a
            // stop() that arrives first prevents the start.
            if (!gate.startIfAllowed({ current(id) && recording }, microphone::startRecording)) {
                throw IllegalStateException("录音尚未开始，请按住空格等待聆听提示后再说话")
            }
            if (microphone.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw IllegalStateException("无法启动麦克风")
            // The 60 s timer is armed only if recording is still on when the main thread runs
            // this.
            emit(id) {
                listener.onState(OfflineVoiceSession.State.LISTENING)
                if (recording) {
                    timer = Runnable { if (current(id)) stop() }
                    main.postDelayed(timer!!, 60_000L)
                }
            }
            // The worker keeps its own 60 s deadline, independent of the main-thread timer.
            val deadline = SystemClock.elapsedRealtime() + 60_000L
            val readDeadline = AudioReadProgress(SystemClock.elapsedRealtime())
            var captured = 0
            while (current(id) && captured < maxBytes && SystemClock.elapsedRealtime() < deadline) {
                // Each non-blocking read takes at most 3,200 bytes (100 ms) at offset captured,
                // and never reads past maxBytes.
                val count = microphone.read(pcm, captured, minOf(READ_CHUNK_BYTES, maxBytes - captured), AudioRecord.READ_NON_BLOCKING)
                if (count < 0) {
                    // A failed read is an error only while the recording is still wanted; after
                    // stop() it just ends the loop.
                    if (recording && current(id)) throw IllegalStateException("录音中断，请重试")
                    break
                }
                // A zero count after stop() means the recorder has nothing left to give.
                if (!current(id) || count == 0 && !recording) break
                // When AudioReadProgress refuses the latest count at the current time, the capture
                // fails with an error.
                if (!readDeadline.accept(count, SystemClock.elapsedRealtime())) {
                    throw IllegalStateException("麦克风未返回录音数据，请关闭语音后重试")
                }
                if (count == 0) {
                    // The short sleep keeps the non-blocking loop from spinning while no data is
                    // ready.
                    Thread.sleep(10L)
                    continue
                }
                val level = VoiceLevel.measure(pcm, captured, count)
                levels.offer(id, level)
                captured += count
            }
            // The recorder is stopped and released before the upload, so the microphone is not
            // held during network work.
            val active = microphone
            gate.stop {
                recording = false
                runCatching { active.stop() }
                recorder = null
            }
            microphone.release()
            microphone = null
            // A cancel during recording returns quietly; finally still clears busy.
            if (!current(id)) {
                return
            }
            // Fewer than 3,200 bytes, which is 100 ms of audio, is rejected.
            if (captured < SAMPLE_RATE * 2 / 10) throw IllegalStateException("录音太短，请重新说话")
            emit(id) { listener.onState(OfflineVoiceSession.State.PROCESSING) }
            val transcript = prepareOutput(id, transcribe(id, pcm, captured))
            emit(id) {
                listener.onPreview(transcript, true)
                listener.onSegment(1L, transcript)
            }
        } catch (error: Exception) {
            // Messages of state and argument exceptions are shown as written; I/O, timeout and
            // JSON failures get a generic message. Cancellation exceptions occur only for stale
            // ids, so emit() drops them.
            val message = if (error is IllegalStateException || error is IllegalArgumentException) {
                error.message ?: "识别失败"
            } else {
                "语音连接失败或超时，请重试"
            }
            emit(id) { listener.onError(message) }
        } finally {
            // The captured audio is zeroed whether the capture succeeded or not.
            pcm.fill(0)
            // This handles paths that threw before the recorder was stopped above; on the normal
            // path microphone is already null.
            gate.stop {
                recording = false
                recorder = null
                runCatching { microphone?.stop() }
                runCatching { microphone?.release() }
            }
            main.post {
                busy = false
                // Only a job that is still current removes the timer and reports IDLE, so a newer
                // begin() keeps its own timer.
                if (current(id)) {
                    timer?.let(main::removeCallbacks)
                    timer = null
                    listener.onState(OfflineVoiceSession.State.IDLE)
                }
            }
        }
    }

    // Normalizes the transcript and optionally translates it, checking for cancellation before and
    // after each step.
    private fun prepareOutput(id: Long, transcript: String): String {
        if (!current(id)) throw IllegalStateException("已取消")
        val chinese = VoiceChineseNormalizer.simplify(context, transcript)
        if (!current(id)) throw IllegalStateException("已取消")
        if (!translateToEnglish) return chinese
        // The call is published so that cancel() can abort it, and it is cleared in finally.
        val call = GoogleTranslation.Call(connect).also { translationCall = it }
        try {
            if (!current(id)) throw IllegalStateException("已取消")
            return call.execute(config, chinese, "auto", "en")
                .also { if (!current(id)) throw IllegalStateException("已取消") }
        } finally {
            translationCall = null
        }
    }

    private fun transcribe(id: Long, pcm: ByteArray, length: Int): String {
        val voice = config.validated()
        if (voice.voiceKey.isBlank()) throw IllegalArgumentException("请配置语音 API 密钥")
        val boundary = "skey-voice-${UUID.randomUUID()}"
        val model = voice.voiceModel
        // The model name goes raw into the multipart body, where a line break would change the
        // part structure.
        if (model.contains('\r') || model.contains('\n')) throw IllegalArgumentException("语音模型格式无效")
        // The body is the model field, then the file part with a 44-byte WAV header and the PCM
        // data, then the closing boundary.
        val prologue = "--$boundary\r\nContent-Disposition: form-data; name=\"model\"\r\n\r\n$model\r\n--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"speech.wav\"\r\nContent-Type: audio/wav\r\n\r\n".toByteArray(Charsets.UTF_8)
        val epilogue = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
        val request = connect(URL(voice.voiceUrl))
        connection = request
        try {
            if (!current(id)) throw IllegalStateException("已取消")
            // Redirects are not followed; they arrive as a non-200 status and fail below.
            request.instanceFollowRedirects = false
            request.connectTimeout = 15_000
            request.readTimeout = 60_000
            request.requestMethod = "POST"
            request.doOutput = true
            request.setRequestProperty("Authorization", "Bearer ${voice.voiceKey}")
            request.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // For example, one second of audio gives prologue + 44 + 32,000 + epilogue bytes, and
            // this must equal exactly the bytes written below.
            request.setFixedLengthStreamingMode(prologue.size + 44 + length + epilogue.size)
            request.outputStream.use { output ->
                output.write(prologue)
                output.write(wavHeader(length))
                var offset = 0
                // The audio is written in 8 KB chunks, with a cancellation check before each
                // chunk.
                while (offset < length) {
                    if (!current(id)) throw IllegalStateException("已取消")
                    val count = minOf(8_192, length - offset)
                    output.write(pcm, offset, count)
                    offset += count
                }
                output.write(epilogue)
            }
            val status = request.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException(
                    when (status) {
                        401, 403 -> "语音 API 鉴权失败，请检查密钥与权限"
                        429 -> "语音请求过于频繁或额度不足"
                        404, 400 -> "语音端点或模型不可用，请检查语音 API 配置"
                        else -> "语音识别失败（HTTP $status）"
                    },
                )
            }
            // The response is read while the id stays current and is capped at 1 MiB; a cancel
            // during the read throws.
            val bytes = request.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (current(id)) {
                    val count = input.read(buffer)
                    if (count < 0) return@use output.toByteArray()
                    if (output.size() + count > MAX_RESPONSE_BYTES) throw IllegalStateException("语音响应过大")
                    output.write(buffer, 0, count)
                }
                throw IllegalStateException("已取消")
            }
            return try {
                // A missing or non-string text field becomes empty, which fails the check below,
                // as does text longer than 20,000 characters.
                val text = JSONObject(bytes.toString(Charsets.UTF_8)).opt("text") as? String
                text?.trim().orEmpty().also {
                    if (it.isEmpty() || it.length > 20_000) throw IllegalStateException("未识别到有效文字，请重试")
                }
            } finally {
                bytes.fill(0)
            }
        } finally {
            // The field is cleared before disconnecting, so cancel() does not also disconnect this
            // request.
            connection = null
            request.disconnect()
        }
    }

    // Rechecks the id on the main thread, because a cancel may land between posting and running.
    private fun emit(id: Long, action: () -> Unit) {
        main.post { if (current(id)) action() }
    }

    // A job is current only if the session is not released and no newer begin() or cancel() has
    // run.
    private fun current(id: Long) = !released && generation.get() == id

    companion object {
        private const val SAMPLE_RATE = 16_000
        /**
         * 1,600 samples × 2 bytes = 3,200 bytes, which is 100 ms.
         */
        private const val READ_CHUNK_BYTES = SAMPLE_RATE / 10 * 2
        /**
         * 1 shl 20 = 1,048,576 bytes.
         */
        private const val MAX_RESPONSE_BYTES = 1.shl(20)
        // Bounds how many capture jobs may run at the same time.
        private val captureSlots = Semaphore(2)

        /**
         * Builds a 44-byte little-endian PCM WAV header; pcmLength must be even and at most one
         * minute. For 32,000 bytes, the RIFF size is 32,036, the byte rate is 32,000 and the block
         * align is 2.
         */
        internal fun wavHeader(pcmLength: Int): ByteArray {
            require(pcmLength in 0..(SAMPLE_RATE * 2 * 60) && pcmLength % 2 == 0)
            val buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            buffer.put("RIFF".toByteArray()); buffer.putInt(36 + pcmLength); buffer.put("WAVEfmt ".toByteArray()); buffer.putInt(16)
            buffer.putShort(1); buffer.putShort(1); buffer.putInt(SAMPLE_RATE); buffer.putInt(SAMPLE_RATE * 2)
            buffer.putShort(2); buffer.putShort(16); buffer.put("data".toByteArray()); buffer.putInt(pcmLength)
            return buffer.array()
        }
    }
}
