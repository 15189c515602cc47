/*
 * Opens a phrase for editing by setting model.edit to a ContentEdit of the route, phrase id and
 * its current text; nothing is saved here.
 */
package io.secure.keyboard

import androidx.compose.ui.text.input.TextFieldValue
import io.secure.keyboard.data.ContentStore
import io.secure.keyboard.settings.ContentEdit

internal class PhraseEditAction(
    private val activity: SettingsActivity,
    private val route: String,
    private val item: ContentStore.Phrase,
) : () -> Unit {
    override fun invoke() {
        activity.model.edit = ContentEdit(route, item.id, TextFieldValue(item.text))
    }
}
