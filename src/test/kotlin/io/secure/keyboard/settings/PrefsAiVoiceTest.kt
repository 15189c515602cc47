/*
 * Drives MainActivity's AI and API pages and VoiceSetupActivity through PrefsProbe, which clicks
 * composed nodes by their text and waits for the model to go idle. The API test saves a Grok URL
 * and key that point at ApiStandIn, fetches and chooses a model, and checks that an http URL is
 * refused while the stored URL stays unchanged. The preset test adds a preset, copies it, reorders
 * it and deletes it after confirmation, and the voice test feeds the setup screen an empty folder.
 * The 4000 dp height gives the pages room, so their rows are laid out where the probe can find
 * them.
 */
package io.secure.keyboard.settings

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import io.secure.keyboard.MainActivity
import io.secure.keyboard.VoiceSetupActivity
import io.secure.keyboard.data.ApiConfigurationStore
import io.secure.keyboard.stubs.ApiStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The API settings and custom AI presets of MainActivity, and VoiceSetupActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class PrefsAiVoiceTest : PrefsProbe() {
    /**
     * Read again on every access, so each assertion sees the model's current list.
     */
    private val presets get() = activity.model.aiPresets.map { it.name }

    @Test
    fun apiSettingsSaveFetchModelsAndRefuseHttp() = ApiStandIn().start().use { api ->
        start(MainActivity::class.java)
        click("AI 与接口")
        type("Grok 接口地址", api.baseUrl)
        type("Grok API Key", "k1")
        click("保存 API 配置")
        val store = ApiConfigurationStore(activity)
        assertEquals(api.baseUrl, store.load().grokUrl)
        click("获取模型")
        // Fetching is asynchronous, so the test settles until the list has arrived.
        settle { activity.model.apiModels.isNotEmpty() }
        val models = activity.model.apiModels
        // ApiStandIn offers exactly two models, both named with a grok- prefix.
        assertEquals(2, models.size)
        assertTrue(models.all { it.startsWith("grok-") })
        click("Grok 模型")
        click(models[1])
        click("保存 API 配置")
        assertEquals(models[1], store.load().grokModel)
        type("Grok 接口地址", "http://localhost/v1")
        click("保存 API 配置")
        // The http address is refused with this message, and the assertion after it shows the
        // stored URL is unchanged.
        assertShown("Grok 接口地址须为有效的 https 地址")
        assertEquals(api.baseUrl, store.load().grokUrl)
    }

    @Test
    fun customPresetsAddCopyMoveAndDeleteAfterConfirming() {
        start(MainActivity::class.java)
        click("AI 与接口")
        click("添加自定义 AI")
        fields().let { it[0].setText("润色"); it[1].setText("润色这段文字") }
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("润色"), presets)
        assertShown("润色这段文字")
        click("复制")
        // A copy is added after the original with " 2" appended to its name.
        assertEquals(listOf("润色", "润色 2"), presets)
        click("下移")
        assertEquals(listOf("润色 2", "润色"), presets)
        // after = "润色" picks the 上移 button that follows that preset's title, which is now second
        // in the list.
        click("上移", after = "润色")
        assertEquals(listOf("润色", "润色 2"), presets)
        click("删除", after = "润色 2")
        // Delete first opens a confirmation dialog; the list keeps both presets until the positive
        // button is pressed.
        assertTrue(dialog().isShowing)
        assertEquals(2, presets.size)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("润色"), presets)
    }

    @Test
    fun voiceSetupAsksForTheMicrophoneAndShowsAFailedImport() {
        start(VoiceSetupActivity::class.java)
        // The activity asks for the microphone permission as soon as it starts.
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        click("导入模型文件夹")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // Returns a tree URI for an empty folder as the picker's result, so the import finds
        // neither model file.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://io.secure.keyboard.test/tree/empty")))
        val failure = "请选择同时包含 model.int8.onnx 和 tokens.txt 的模型文件夹"
        // The import runs asynchronously, so the test settles until the failure text appears.
        settle { texts().any { it == failure } }
        assertShown(failure)
        assertShown("模型未安装")
    }
}
