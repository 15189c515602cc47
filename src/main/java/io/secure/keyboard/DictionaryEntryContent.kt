package io.secure.keyboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.secure.keyboard.data.ContentStore
import io.secure.keyboard.data.DictionaryKind

/**
 * Draws the dictionary row at index, with the word as primary text and the reading as secondary.
 */
class DictionaryEntryContent(
    private val items: List<ContentStore.DictionaryEntry>,
    private val activity: SettingsActivity,
    private val route: String,
    private val kind: DictionaryKind,
    private val confirmState: MutableState<PendingConfirmation?>
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        activity.ContentCard(
            primary = entry.word,
            secondary = entry.reading,
            actions = listOf(
                "编辑" to remember(activity, route, entry) { DictionaryEditAction(activity, route, entry) },
                "删除" to remember(activity, entry, kind) {
                    DictionaryDeleteAction(
                        activity,
                        entry,
                        kind,
                        confirmState
                    )
                }
            )
        )
    }
}
