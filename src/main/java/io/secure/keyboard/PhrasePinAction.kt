/*
 * Flips a phrase's pin via model.task, writing the negation of item.pinned as captured when this
 * action was built.
 */
package io.secure.keyboard

import io.secure.keyboard.data.ContentStore

internal class PhrasePinAction(
    private val activity: SettingsActivity,
    private val item: ContentStore.Phrase,
) : () -> Unit {
    override fun invoke() {
        activity.model.task { activity.model.content.setPhrasePinned(item.id, !item.pinned) }
    }
}
