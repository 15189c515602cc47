/*
 * Flips a clipboard item's pin via model.task; the new flag is the negation of item.pinned as
 * captured at construction.
 */
package io.secure.keyboard

import io.secure.keyboard.data.ContentStore

internal class ClipboardPinAction(
    private val activity: SettingsActivity,
    private val item: ContentStore.ClipboardItem,
) : () -> Unit {
    override fun invoke() {
        activity.model.task { activity.model.content.setClipboardPinned(item.id, !item.pinned) }
    }
}
