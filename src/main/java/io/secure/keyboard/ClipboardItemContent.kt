/*
 * Renders one clipboard row of a lazy list: it looks up the item at the given index and builds a
 * card through the activity's ContentCard, with the text, a label that depends on pinned and three
 * labelled actions. It then runs that composable with the supplied composer.
 */
package io.secure.keyboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.secure.keyboard.data.ContentStore

class ClipboardItemContent(
    private val items: List<ContentStore.ClipboardItem>,
    private val activity: SettingsActivity,
    private val confirmState: MutableState<PendingConfirmation?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // index must lie in 0 until items.size; any other value throws IndexOutOfBoundsException.
        val item = items[index]
        // Each action is cached by remember, keyed on activity and item. A new action is built
        // only when one of those keys changes, for example after a pin toggle changes pinned.
        val content: @Composable () -> Unit = {
        activity.ContentCard(
            primary = item.text,
            secondary = if (item.pinned) "已置顶" else "剪贴板",
            actions = listOf(
                (if (item.pinned) "取消置顶" else "置顶") to remember(activity, item) { ClipboardPinAction(activity, item) },
                "复制" to remember(activity, item) {
                    ClipboardCopyAction(
                        activity,
                        item
                    )
                },
                "删除" to remember(activity, item) { ClipboardDeleteAction(activity, item, confirmState) }
            )
        )
        }
        // A composable lambda is compiled to a (Composer, Int) function, so it can be run with the given composer
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit)(composer, 0)
    }
}
