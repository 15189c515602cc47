/*
 * Renders one phrase row of a lazy list: it looks up the phrase at the given index and builds a
 * card through the activity's ContentCard, with the text, a label that depends on pinned and four
 * labelled actions. The actions are edit, pin or unpin, move up and delete. It then runs that
 * composable with the supplied composer.
 */
package io.secure.keyboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.secure.keyboard.data.ContentStore

class PhraseItemContent(
    private val items: List<ContentStore.Phrase>,
    private val activity: SettingsActivity,
    private val route: String,
    private val confirmState: MutableState<PendingConfirmation?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // index must lie in 0 until items.size; any other value throws IndexOutOfBoundsException.
        val phrase = items[index]
        // Each action is remembered by its keys, so the same instance is reused across
        // recompositions until the phrase or the activity changes, or the route changes in the
        // case of edit.
        val content: @Composable () -> Unit = {
        activity.ContentCard(
            primary = phrase.text,
            secondary = if (phrase.pinned) "已置顶" else "常用语",
            actions = listOf(
                "编辑" to remember(activity, route, phrase) { PhraseEditAction(activity, route, phrase) },
                (if (phrase.pinned) "取消置顶" else "置顶") to remember(activity, phrase) { PhrasePinAction(activity, phrase) },
                "上移" to remember(activity, phrase) { PhraseMoveUpAction(activity, phrase) },
                "删除" to remember(activity, phrase) { PhraseDeleteAction(activity, phrase, confirmState) }
            )
        )
        }
        // A composable lambda is compiled to a (Composer, Int) function, so it can be run with the given composer
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit)(composer, 0)
    }
}
