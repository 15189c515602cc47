package io.secure.keyboard

import io.secure.keyboard.data.ContentStore

internal class PhraseMoveUpAction(
    private val activity: SettingsActivity,
    private val item: ContentStore.Phrase,
) : () -> Unit {
    override fun invoke() {
        // Target is the saved index of the phrase shown just above it (pinned phrases show first), looked up when the
        // task runs: with no pin, a phrase at 3 moves to 2.
        activity.model.task {
            val shown = activity.model.content.phrasesForDisplay()
            val above = shown.getOrNull(shown.indexOfFirst { phrase -> phrase.id == item.id } - 1)
            activity.model.content.movePhrase(item.id, activity.model.content.phrases().indexOfFirst { phrase -> phrase.id == above?.id })
        }
    }
}
