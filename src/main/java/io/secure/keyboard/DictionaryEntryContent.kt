/*
 * Renders one dictionary row of a lazy list: it looks up the entry at the given index and builds a
 * card through the activity's ContentCard, showing the word and its reading with edit and delete
 * actions. It then runs that composable with the supplied composer.
 */
package io.secure.keyboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.secure.keyboard.data.ContentStore
import io.secure.keyboard.data.DictionaryKind

class DictionaryEntryContent(
    private val items: List<ContentStore.DictionaryEntry>,
    private val activity: SettingsActivity,
    private val route: String,
    private val kind: DictionaryKind,
    private val confirmState: MutableState<PendingConfirmation?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // index must lie in 0 until items.size; any other value throws IndexOutOfBoundsException.
        val entry = items[index]
        // The edit action is keyed on route and entry, and the delete action on entry and kind.
        // confirmState is not a key, so a new state holder on its own does not rebuild the delete
        // action.
        val content: @Composable () -> Unit = {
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
        // A composable lambda is compiled to a (Composer, Int) function, so it can be run with the given composer
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit)(composer, 0)
    }
}
