/*
 * Moves one AI preset by -1 in the content store, with the call wrapped in activity.model.task.
 */
package io.secure.keyboard

import io.secure.keyboard.data.ContentStore

internal class AiPresetMoveUpAction(
    private val activity: SettingsActivity,
    private val preset: ContentStore.AiPreset,
) : () -> Unit {
    override fun invoke() {
        activity.model.task { activity.model.content.moveAiPreset(preset.id, -1) }
    }
}
