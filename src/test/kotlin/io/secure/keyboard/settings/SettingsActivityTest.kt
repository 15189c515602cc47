/*
 * Drives MainActivity's settings pages under Robolectric on a 400×1200 dp screen, finding pages,
 * buttons and dialogs by their visible Chinese labels through helpers inherited from PrefsProbe.
 * Each test starts the activity, in some cases after seeding a ContentStore directly, then clicks
 * through pages and dialogs. It checks both the shown texts and the lists in activity.model. File
 * pickers are answered by pick, which feeds a local file Uri back as the result of the last
 * activity started for a result. Import, export, backup and restore therefore all run against real
 * files on disk.
 */
package io.secure.keyboard.settings

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import io.secure.keyboard.MainActivity
import io.secure.keyboard.R
import io.secure.keyboard.data.ContentStore
import io.secure.keyboard.data.DictionaryKind
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class SettingsActivityTest : PrefsProbe() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Answers the file picker the page just opened with uri. */
    private fun pick(uri: Uri) {
        // nextStartedActivityForResult takes the latest picker the page launched; if the click
        // launched none it is null and the assertion fails, instead of a later check failing for
        // an unclear reason.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(started)
        // The picked Uri is returned as the data of a RESULT_OK intent, as a document picker would
        // return it; settle then runs before the caller checks the page.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    /**
     * Places the file beside the cache directory; given text, the file is written (replacing any
     * old content), and given null it is only named, as the export and backup targets are.
     */
    private fun file(name: String, text: String? = null) =
        File(app.cacheDir.parentFile, name).apply { text?.let(::writeText) }

    @Test
    fun homeListsPagesAndBackGoesUp() {
        start(MainActivity::class.java)
        for (page in listOf("输入行为", "键盘布局", "剪贴板", "常用语", "中文词库", "英文词库", "最近表情", "AI 与接口", "备份与清理")) {
            assertTrue(page, page in texts())
        }
        // The test input is looked up by id, so a missing view fails here and not in a later step.
        assertNotNull(activity.findViewById<EditText>(R.id.settings_launcher_test_input))
        click("常用语")
        assertTrue(texts().toString(), "添加常用语" in texts())
        // The first back returns from the phrase page to the home title; the second back, on home,
        // finishes the activity instead of navigating.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue("S-Key 设置" in texts() && "添加常用语" !in texts())
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun phrasesAreAddedEditedPinnedMovedAndDeletedOnConfirm() {
        start(MainActivity::class.java)
        click("常用语")
        for (text in listOf("第一", "第二", "第三")) {
            click("添加常用语")
            dialog().findViewById<EditText>(R.id.settings_phrase_input).setText(text)
            // Three adds in a row; the assertion below shows that each new phrase goes to the end
            // of the list.
            press(DialogInterface.BUTTON_POSITIVE)
        }
        assertEquals(listOf("第一", "第二", "第三"), activity.model.phrases.map { it.text })
        click("添加常用语")
        // Confirming with an empty field sets the error 内容不能为空 on the input instead of adding a
        // phrase; the negative button then dismisses the dialog, so the list stays at three.
        press(DialogInterface.BUTTON_POSITIVE)
        val empty = dialog().findViewById<EditText>(R.id.settings_phrase_input)
        assertEquals("内容不能为空", empty.error?.toString())
        press(DialogInterface.BUTTON_NEGATIVE)
        click("编辑", after = "第二")
        dialog().findViewById<EditText>(R.id.settings_phrase_input).setText("第二改")
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(texts().toString(), "第二改" in texts() && "第二" !in texts())
        // Pinning moves 第三 to the front: [第一, 第二改, 第三] becomes [第三, 第一, 第二改]; 上移 on 第二改 then swaps
        // it with 第一.
        click("置顶", after = "第三")
        assertEquals(listOf("第三", "第一", "第二改"), activity.model.phrases.map { it.text })
        click("上移", after = "第二改")
        assertEquals(listOf("第三", "第二改", "第一"), activity.model.phrases.map { it.text })
        // Deleting asks for confirmation first: the negative button keeps all three phrases, and
        // only the positive button removes 第一 from both the model and the screen.
        click("删除", after = "第一")
        assertEquals("删除这条常用语？", ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).message.toString() })
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(3, activity.model.phrases.size)
        click("删除", after = "第一")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("第三", "第二改"), activity.model.phrases.map { it.text })
        assertFalse("第一" in texts())
    }

    @Test
    fun moveUpStepsOverTheShownPhraseWhenAPinnedOneIsSavedBelow() {
        ContentStore(app).apply { listOf("我在路上", "收到，马上处理", "周末见").forEach(::addPhrase) }
        start(MainActivity::class.java)
        click("常用语")
        // Seeded order [我在路上, 收到，马上处理, 周末见]; pinning the middle phrase gives [收到，马上处理, 我在路上, 周末见],
        // so 上移 on 周末见 must swap it with 我在路上, the phrase shown above it.
        click("置顶", after = "收到，马上处理")
        assertEquals(listOf("收到，马上处理", "我在路上", "周末见"), activity.model.phrases.map { it.text })
        click("上移", after = "周末见")
        assertEquals(listOf("收到，马上处理", "周末见", "我在路上"), activity.model.phrases.map { it.text })
    }

    @Test
    fun dictionaryImportsAndExportsFiles() {
        start(MainActivity::class.java)
        click("中文词库")
        click("导入文件")
        // The first row (word, reading) is a header and is not imported, so the model ends with
        // exactly the two data rows, both shown by word and reading.
        pick(Uri.fromFile(file("words.tsv", "word\treading\n输入法\tshu ru fa\n键盘\tjian pan\n")))
        assertTrue(texts().toString(), "输入法" in texts() && "jian pan" in texts())
        click("导入文件")
        // A line with no tab is rejected with the format message, and the count check below shows
        // the earlier two entries stay and nothing is added.
        pick(Uri.fromFile(file("bad.tsv", "只有一列\n")))
        assertTrue(texts().toString(), "每行应为「词语 + 制表符 + 拼音／编码」" in texts())
        assertEquals(2, activity.model.chinese.size)
        val out = file("export.tsv")
        click("导出文件")
        pick(Uri.fromFile(out))
        // The export writes the header and then one tab-separated row per entry, joined by
        // newlines with no trailing newline.
        assertEquals("word\treading\n输入法\tshu ru fa\n键盘\tjian pan", out.readText())
    }

    @Test
    fun clipboardCopyReachesSystemClipboard() {
        ContentStore(app).addClipboard("复制我")
        start(MainActivity::class.java)
        click("剪贴板")
        click("复制", after = "复制我")
        // The clip is read from the system ClipboardManager, so the copy reached the platform and
        // not only the page; a null primaryClip fails here.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("复制我", clip.getItemAt(0).text.toString())
        assertTrue("已复制" in texts())
    }

    @Test
    fun openEditorSurvivesRecreate() {
        start(MainActivity::class.java)
        click("常用语")
        click("添加常用语")
        // Unsaved text and a selection of characters 2 to 4 are set so that both can be checked
        // after recreate.
        dialog().findViewById<EditText>(R.id.settings_phrase_input).apply { setText("尚未保存的文字"); setSelection(2, 4) }
        // controller comes from start and is non-null here; recreate destroys the activity and
        // restores it the way a configuration change does.
        controller!!.recreate()
        settle()
        val field = dialog().findViewById<EditText>(R.id.settings_phrase_input)
        assertTrue(dialog().isShowing)
        assertEquals("尚未保存的文字", field.text.toString())
        assertEquals(2 to 4, field.selectionStart to field.selectionEnd)
        assertTrue("添加常用语" in texts())
    }

    @Test
    fun backupRestoresContentAfterConfirmedClearAll() {
        ContentStore(app).apply {
            addPhrase("常用语一")
            addDictionary("词语", "ci yu", DictionaryKind.CHINESE)
            addDictionary("hello world", "hw", DictionaryKind.ENGLISH)
            saveAiPreset(null, "润色", "请润色", "low")
        }
        start(MainActivity::class.java)
        click("备份与清理")
        val backup = file("backup.json")
        click("备份到文件")
        pick(Uri.fromFile(backup))
        assertTrue(backup.readText().contains("常用语一"))
        click("清空全部用户内容")
        // Cancelling the clear leaves the store unchanged, so the single phrase is still there.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, activity.model.phrases.size)
        click("清空全部用户内容")
        // The confirm button's label must start with 清空.
        assertTrue(dialog().getButton(DialogInterface.BUTTON_POSITIVE).text.startsWith("清空"))
        press(DialogInterface.BUTTON_POSITIVE)
        // Clearing all empties all four lists: phrases, both dictionaries and the AI presets.
        activity.model.apply { assertTrue(phrases.isEmpty() && chinese.isEmpty() && english.isEmpty() && aiPresets.isEmpty()) }
        click("从备份恢复")
        pick(Uri.fromFile(backup))
        activity.model.apply {
            assertEquals(listOf("常用语一"), phrases.map { it.text })
            assertEquals(listOf("词语"), chinese.map { it.word })
            assertEquals(listOf("hello world"), english.map { it.word })
            assertEquals(listOf("润色"), aiPresets.map { it.name })
        }
        click("从备份恢复")
        // The truncated JSON has the right format field but is still rejected as a whole: the
        // error text appears and the restored phrase is still the only one.
        pick(Uri.fromFile(file("corrupt.json", "{\"format\":\"skey-content-backup\",")))
        assertTrue(texts().toString(), "备份文件无效或已损坏，现有内容未改动。" in texts())
        assertEquals(listOf("常用语一"), activity.model.phrases.map { it.text })
    }

    @Test
    fun unreadableContentShowsRecoveryUntilClearedAll() {
        // Writes text that is not JSON to noBackupFilesDir/content/content.json before start, so
        // the page opens showing 内容恢复; only after clearing all content does the normal home, with
        // its pages, come back.
        File(app.noBackupFilesDir, "content").apply { mkdirs() }.resolve("content.json").writeText("not json")
        start(MainActivity::class.java)
        assertTrue(texts().toString(), "内容恢复" in texts())
        click("清空全部用户内容")
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(texts().toString(), "S-Key 设置" in texts() && "常用语" in texts())
    }
}
