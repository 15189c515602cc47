/*
 * Asks before deleting a dictionary entry. A click fills the shared confirm state with a prompt
 * and a deferred action, and that action runs the deletion through activity.model.task only when
 * it is invoked.
 */
package io.secure.keyboard

import androidx.compose.runtime.MutableState

import io.secure.keyboard.data.ContentStore
import io.secure.keyboard.data.DictionaryKind

internal class DictionaryDeleteAction(
    private val activity: SettingsActivity,
    private val item: ContentStore.DictionaryEntry,
    private val kind: DictionaryKind,
    private val confirm: MutableState<Pair<String, () -> Unit>?>
) : Function0<Unit> {
    /**
     * Does not delete at once. It stores a prompt and an action in confirm, and the entry
     * is removed from kind's dictionary only if that action runs.
     */
    override fun invoke() {
        // The deferred action captures item.id and kind when the click happens.
        confirm.value = "删除此词条？" to {
                    activity.model.task {
                        activity.model.content.deleteDictionary(
                            item.id,
                            kind
                        )
                    }
                }
    }
}
