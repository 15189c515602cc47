package io.secure.keyboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.secure.keyboard.data.ContentStore

/**
 * Draws the phrase row at index with edit, pin, move-up and delete actions; the pin label follows
 * phrase.pinned.
 */
class PhraseItemContent(
    private val items: List<ContentStore.Phrase>,
    private val activity: SettingsActivity,
    private val route: String,
    private val confirmState: MutableState<PendingConfirmation?>
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val phrase = items[index]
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
}
