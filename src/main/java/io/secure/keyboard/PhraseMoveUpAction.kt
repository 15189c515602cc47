package io.secure.keyboard

import io.secure.keyboard.data.ContentStore

internal class PhraseMoveUpAction(
    private val activity: SettingsActivity,
    private val item: ContentStore.Phrase,
) : () -> Unit {
    override fun invoke() {
        // Target is the current index minus one, looked up when the task runs: a phrase at 3 moves
        // to 2.
        activity.model.task { activity.model.content.movePhrase(item.id, (activity.model.content.phrases().indexOfFirst { phrase -> phrase.id == item.id } - 1)) }
    }
}
