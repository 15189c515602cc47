/*
 * A click action that opens one dictionary entry for editing by setting activity.model.edit to a
 * ContentEdit built from route and the entry.
 */
package io.secure.keyboard

import androidx.compose.ui.text.input.TextFieldValue

import io.secure.keyboard.data.ContentStore
import io.secure.keyboard.settings.ContentEdit

internal class DictionaryEditAction(
    private val activity: SettingsActivity,
    private val route: String,
    private val item: ContentStore.DictionaryEntry
) : Function0<Unit> {
    /**
     * Opens this entry for editing under route, with its current word and reading filled in.
     */
    override fun invoke() {
        // Each TextFieldValue starts with its selection at offset 0, before the text.
        activity.model.edit = ContentEdit(route, item.id, TextFieldValue(item.word), TextFieldValue(item.reading))
    }
}
