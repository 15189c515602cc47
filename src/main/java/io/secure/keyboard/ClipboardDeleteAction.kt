/*
 * Deletes one clipboard record only from inside the block handed to SettingsActivity.ask with the
 * confirm state and prompt; invoke itself never touches the store.
 */
package io.secure.keyboard

import androidx.compose.runtime.MutableState
import io.secure.keyboard.data.ContentStore

internal class ClipboardDeleteAction(
    private val activity: SettingsActivity,
    private val item: ContentStore.ClipboardItem,
    private val confirm: MutableState<Pair<String, () -> Unit>?>,
) : () -> Unit {
    override fun invoke() {
        SettingsActivity.ask(confirm, "删除这条剪贴板记录？") {
            activity.model.task { activity.model.content.deleteClipboard(item.id) }
        }
    }
}
