/*
 * Runs voice input from the keyboard while ShadowAudioRecord reads from a source that yields one
 * second of a 440 Hz tone at 16 000 samples per second and then nothing more, and ApiStandIn
 * serves the AI requests. setUp starts ApiStandIn, grants RECORD_AUDIO and selects AI voice mode
 * before each test, and tearDown removes the source and closes the API. The voice worker and the
 * API run in real time, so await alternates idling the main looper with short sleeps until a
 * condition holds. The tests cover committing at the cursor, translation, cancelling when the
 * cursor moves, sending voice to the AI command editor, the voice setup redirect and offline model
 * checks.
 */
package io.secure.keyboard.keyboard

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import io.secure.keyboard.VoiceSetupActivity
import io.secure.keyboard.data.SettingsStore
import io.secure.keyboard.stubs.ApiStandIn
import io.secure.keyboard.ui.VoiceWaveform
import io.secure.keyboard.voice.ModelRepository
import io.secure.keyboard.voice.OfflineVoiceSession
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

/** Voice input from the keyboard's start: the microphone is fed one second of a loud tone. */
@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Counts samples handed out so far; the waits compare it with SECOND, and it is atomic because
     * the audio source may be called off the main thread.
     */
    private val fed = AtomicInteger()
    private lateinit var api: ApiStandIn

    @Before
    fun setUp() {
        api = ApiStandIn().start().also { it.configure(app) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        SettingsStore(app).voiceMode = "ai"
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val start = fed.get()
                // Samples are 16-bit, so a buffer of sizeInBytes holds half that many, capped at
                // what is left of SECOND. For example, a first 3200-byte read yields 1600 samples,
                // and once 16 000 have been fed every read returns 0.
                val count = minOf(sizeInBytes / 2, SECOND - start)
                for (i in 0 until count) {
                    // One sample of a 440 Hz sine wave with amplitude 16 000, about half the
                    // 16-bit range.
                    val sample = (sin(2 * PI * 440 * (start + i) / SECOND) * 16_000).toInt()
                    // Little-endian PCM: the low byte is written first, then the high byte.
                    audioData[offsetInBytes + 2 * i] = sample.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
                }
                fed.addAndGet(count)
                return count * 2
            }
        })
    }

    @After
    fun tearDown() {
        // Removed so that no later test reads this tone.
        ShadowAudioRecord.clearSource()
        api.close()
    }

    @Test
    fun heldSpaceInAiModeRecordsAndCommitsTheTranscriptAtTheCursorOnRelease() {
        SettingsStore(app).voiceAutoTranslate = false
        val ime = ImeHarness()
        ime.editText.setText("前后")
        // Puts the cursor between 前 and 后.
        ime.editText.setSelection(1)
        val space = ime.key("space")
        ime.press(space, MotionEvent.ACTION_DOWN)
        // Advances the main looper 50 ms past the configured long-press delay, so the press on
        // space counts as a hold that starts recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SettingsStore(app).longPressDelay + 50L))
        await("listening") { ime.shown("按住说话，松手识别") != null }
        // Waits until the whole second has been read, so the transcript describes the full tone.
        await("the tone read") { fed.get() == SECOND }
        ime.press(space, MotionEvent.ACTION_UP)
        await("the commit") { ime.text != "前后" }
        // No space typed by the held key; the stand-in's text for one second of one tone, at the cursor.
        assertEquals("前录音1.0秒，1段声音后", ime.text)
        assertEquals("", ime.service.currentPanel)
    }

    @Test
    fun voiceToolWithAutoTranslateCommitsTheTranslation() {
        val ime = listen()
        // Touching the waveform's parent ends listening and sends the recording.
        ime.touch(ime.find(ime.service.root) { it is VoiceWaveform }!!.parent as View)
        await("the commit") { ime.text.isNotEmpty() }
        // The expected text is ApiStandIn's own translation of the same transcript into "en".
        assertEquals(ApiStandIn.translate("录音1.0秒，1段声音", "en"), ime.text)
    }

    @Test
    fun movedCursorStopsTheSessionWithoutCommitting() {
        SettingsStore(app).voiceAutoTranslate = false
        val ime = listen("abc")
        ime.editText.setSelection(1)
        // Tells the service, as the editor would, that the selection moved from 3 to 1 with no
        // composing region (-1).
        ime.service.onUpdateSelection(3, 3, 1, 1, -1, -1)
        ime.idle()
        assertEquals("", ime.service.currentPanel)
        assertNull(ime.service.voice)
        // A real-time wait, so any late reply would have arrived by now; the field must still read
        // "abc".
        Thread.sleep(300)
        ime.idle()
        assertEquals("abc", ime.text)
    }

    @Test
    fun voiceInTheAiPanelFillsTheCommandNotTheField() {
        SettingsStore(app).voiceAutoTranslate = false
        val ime = ImeHarness()
        ime.tap("more")
        ime.tap("ai")
        // The AI panel's command editor is the only shown EditText.
        val command = ime.find(ime.service.root) { it is EditText && it.isShown } as EditText
        command.setText("请")
        command.setSelection(1)
        ime.touch(ime.shown("语音")!!)
        await("listening") { ime.shown("聆听中") != null }
        await("the tone read") { fed.get() == SECOND }
        ime.touch(ime.find(ime.service.root) { it is VoiceWaveform }!!.parent as View)
        await("the command") { command.text.toString() != "请" }
        assertEquals("请录音1.0秒，1段声音", command.text.toString())
        assertEquals("", ime.text)
        // The command editor remains the service's active assistant editor after the voice commit.
        assertEquals(command, ime.service.activeAssistantEditor())
        // The waveform is gone once the command has been filled.
        assertNull(ime.find(ime.service.root) { it is VoiceWaveform })
    }

    @Test
    fun withoutModelOrPermissionTheVoiceToolOpensVoiceSetup() {
        // Offline mode with no model installed.
        SettingsStore(app).voiceMode = "offline"
        val ime = ImeHarness()
        ime.tap("voice")
        assertSetupStarted(ime)
        // AI mode needs no model, but still the microphone permission.
        SettingsStore(app).voiceMode = "ai"
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        ime.tap("voice")
        assertSetupStarted(ime)
    }

    @Test
    fun offlineSessionRefusesAMissingOrUnverifiedModel() {
        assertEquals("请先导入离线普通话模型", offlineError())
        // Right sizes and marker, wrong contents: the hash check still refuses it.
        val models = ModelRepository(app)
        models.modelFile.parentFile!!.mkdirs()
        RandomAccessFile(models.modelFile, "rw").use { it.setLength(ModelRepository.MODEL_SIZE) }
        RandomAccessFile(models.tokensFile, "rw").use { it.setLength(ModelRepository.TOKENS_SIZE) }
        File(models.modelFile.parentFile, "verified").writeText(ModelRepository.MODEL_ID)
        assertEquals("模型校验失败，请重新安装模型", offlineError())
        // The model is refused before any audio is read.
        assertEquals(0, fed.get())
    }

    /**
     * Builds a session whose listener records only the last error and whether the latest state is
     * IDLE, begins it, waits for IDLE, releases it and returns the error, or null if none was
     * reported.
     */
    private fun offlineError(): String? {
        var error: String? = null
        var idle = false
        val session = OfflineVoiceSession(app, object : OfflineVoiceSession.Listener {
            override fun onSegment(segmentId: Long, text: String) = Unit
            override fun onLevel(level: Float) = Unit
            override fun onState(state: OfflineVoiceSession.State) { idle = state == OfflineVoiceSession.State.IDLE }
            override fun onPreview(text: String, isFinal: Boolean) = Unit
            override fun onError(message: String) { error = message }
        })
        session.begin()
        await("the session's end") { idle }
        session.release()
        return error
    }

    private fun assertSetupStarted(ime: ImeHarness) {
        // nextStartedActivity consumes the start it returns, so the second call in the test sees
        // the second start.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(VoiceSetupActivity::class.java.name, intent.component?.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("", ime.service.currentPanel)
    }

    /** The keyboard on a field holding [text], listening through the voice tool with the tone read. */
    private fun listen(text: String = ""): ImeHarness {
        val ime = ImeHarness()
        ime.editText.setText(text)
        ime.editText.setSelection(text.length)
        ime.tap("voice")
        await("listening") { ime.shown("聆听中") != null }
        await("the tone read") { fed.get() == SECOND }
        return ime
    }

    /** Runs the main looper while the voice worker and the stand-in work in real time. */
    private fun await(what: String, condition: () -> Boolean) {
        // Gives up after 20 s; the failure message includes the latest toast, where the keyboard
        // reports errors.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; toast: ${ShadowToast.getTextOfLatestToast()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private companion object {
        const val SECOND = 16_000
    }
}
