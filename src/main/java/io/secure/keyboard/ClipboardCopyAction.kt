/*
 * Copies a clipboard item's text through the activity when invoked; the content store is
 * untouched.
 */
package io.secure.keyboard

import io.secure.keyboard.data.ContentStore

internal class ClipboardCopyAction(
    private val activity: SettingsActivity,
    private val item: ContentStore.ClipboardItem,
) : () -> Unit {
    override fun invoke() {
        activity.copy(item.text)
    }
}
