/*
 * Holds the settings screen's state in Compose state: an editable API configuration draft with its
 * fetched model names, and the clipboard, phrase, Chinese and English dictionary, AI preset and
 * recent emoji lists read from ContentStore. Work that changes data goes through task, which lets
 * one job run at a time through the busy flag, does the work on the IO dispatcher, reloads every
 * list and then runs an optional success callback. Errors end up as the user-visible message text.
 * Any change to the "settings" preferences bumps revision so readers of it recompose.
 */
package io.secure.keyboard.settings

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.secure.keyboard.data.ApiConfiguration
import io.secure.keyboard.data.ApiConfigurationStore
import io.secure.keyboard.data.ContentStore
import io.secure.keyboard.data.DictionaryKind
import io.secure.keyboard.data.GrokModelCatalog
import io.secure.keyboard.data.SettingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class SettingsModel(app: Application) : AndroidViewModel(app) {
    val apiStore = ApiConfigurationStore(app)
    var apiDraft by mutableStateOf(ApiConfiguration())
    var apiModels by mutableStateOf<List<String>>(emptyList())
    val settings = SettingsStore(app)
    val content = ContentStore(app)
    private val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * A change counter only: the listener increments it on every preference write, so its value
     * matters only in that it changes.
     */
    var revision by mutableIntStateOf(0)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
    var edit by mutableStateOf<ContentEdit?>(null)
    var clipboard by mutableStateOf<List<ContentStore.ClipboardItem>>(emptyList())
    var phrases by mutableStateOf<List<ContentStore.Phrase>>(emptyList())
    var chinese by mutableStateOf<List<ContentStore.DictionaryEntry>>(emptyList())
    var english by mutableStateOf<List<ContentStore.DictionaryEntry>>(emptyList())
    var aiPresets by mutableStateOf<List<ContentStore.AiPreset>>(emptyList())
    var emoji by mutableStateOf<List<String>>(emptyList())
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a lambda
     * passed inline could be collected and stop firing.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> revision++ }
    init {
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // loadApi fills the draft first, then refresh loads the content lists through an empty
        // task.
        loadApi()
        refresh()
    }
    override fun onCleared() = prefs.unregisterOnSharedPreferenceChangeListener(listener)
    fun loadApi() {
        // On failure apiDraft keeps its previous value, the default ApiConfiguration during init,
        // and only the message is set.
        runCatching { apiStore.load() }
            .onSuccess { apiDraft = it }
            .onFailure { message = "API 配置读取失败，可清除后重新配置" }
    }

    fun fetchApiModels() {
        // The draft is captured so the fetch uses the URL and key as they were at the call, and
        // the success check can compare against them.
        val draft = apiDraft
        // Written inside work on the IO dispatcher and read in success after withContext has
        // returned, so the read sees the fetched list.
        var next = emptyList<String>()
        task({
            // Drop the result if the URL or key was changed while fetching.
            if (apiDraft.grokUrl == draft.grokUrl && apiDraft.grokKey == draft.grokKey) {
                apiModels = next
                message = if (next.isEmpty()) "此密钥未返回可用模型" else "已获取 ${next.size} 个模型，请选择后保存"
            }
        }) {
            // IllegalArgumentException and IllegalStateException pass through unchanged so their
            // own text reaches message; any other exception is replaced with a generic network
            // message.
            next = try {
                GrokModelCatalog.fetch(draft)
            } catch (e: IllegalArgumentException) {
                throw e
            } catch (e: IllegalStateException) {
                throw e
            } catch (e: Exception) {
                throw IllegalStateException("获取模型失败，请检查网络与接口配置")
            }
        }
    }

    /**
     * Unlike task, which drops a call while busy, this suspends until busy turns false and then
     * starts the task.
     */
    fun fileTask(success: (() -> Unit)? = null, work: () -> Unit) {
        viewModelScope.launch {
            snapshotFlow { busy }.first { !it }
            task(success, work)
        }
    }
    /**
     * The empty work means only loadContent runs; like any task it is skipped while another is
     * running.
     */
    fun refresh() = task {}

    fun task(success: (() -> Unit)? = null, work: () -> Unit) {
        // A second call while busy is dropped silently, with no message.
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                // loadContent runs after every successful work, and success runs only if both the
                // work and the reload completed.
                withContext(Dispatchers.IO) { work() }
                loadContent()
                success?.invoke()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                message = error.message ?: "操作失败，请重试"
            } finally {
                // Cleared on success, error and cancellation alike, so a failure never leaves
                // later tasks blocked.
                busy = false
            }
        }
    }

    fun saveEdit() {
        val current = edit ?: return
        // edit is cleared only on success, so a blank title keeps the editor open and shows
        // "内容不能为空" through message.
        task(success = { edit = null }) {
            val title = current.first.text
            require(title.isNotBlank()) { "内容不能为空" }
            val id = current.id
            // A category matching no branch writes nothing, yet the lists still reload and edit is
            // cleared.
            when (current.category) {
                "phrases" -> if (id == null) content.addPhrase(title) else content.updatePhrase(id, title)
                "custom_ai" -> content.saveAiPreset(
                    id,
                    title,
                    current.second.text,
                    current.reasoningEffort,
                )
                "dictionary", "english_dictionary" -> {
                    // A null id means a new entry; "dictionary" maps to Chinese and
                    // "english_dictionary" to English.
                    val kind = if (current.category == "dictionary") DictionaryKind.CHINESE else DictionaryKind.ENGLISH
                    if (id == null) content.addDictionary(title, current.second.text, kind)
                    else content.updateDictionary(id, title, current.second.text, kind)
                }
            }
        }
    }

    private suspend fun loadContent() {
        // All six reads finish before any list is assigned, so a read that throws leaves every
        // displayed list unchanged.
        val snapshot = withContext(Dispatchers.IO) {
            Snapshot(
                clips = content.clipboardForDisplay(),
                phrases = content.phrasesForDisplay(),
                chinese = content.dictionary(),
                english = content.dictionary(DictionaryKind.ENGLISH),
                emoji = content.recentEmoji(),
                aiPresets = content.aiPresets(),
            )
        }
        clipboard = snapshot.clips
        phrases = snapshot.phrases
        chinese = snapshot.chinese
        english = snapshot.english
        emoji = snapshot.emoji
        aiPresets = snapshot.aiPresets
    }

    private data class Snapshot(
        val clips: List<ContentStore.ClipboardItem>,
        val phrases: List<ContentStore.Phrase>,
        val chinese: List<ContentStore.DictionaryEntry>,
        val english: List<ContentStore.DictionaryEntry>,
        val emoji: List<String>,
        val aiPresets: List<ContentStore.AiPreset>,
    )
}
