/*
 * Deletes one phrase only from inside the block handed to SettingsActivity.ask with the confirm
 * state and prompt; invoke itself never touches the store.
 */
package io.secure.keyboard

import androidx.compose.runtime.MutableState
import io.secure.keyboard.data.ContentStore

internal class PhraseDeleteAction(
    private val activity: SettingsActivity,
    private val item: ContentStore.Phrase,
    private val confirm: MutableState<Pair<String, () -> Unit>?>,
) : () -> Unit {
    override fun invoke() {
        SettingsActivity.ask(confirm, "删除这条常用语？") {
            activity.model.task { activity.model.content.deletePhrase(item.id) }
        }
    }
}
