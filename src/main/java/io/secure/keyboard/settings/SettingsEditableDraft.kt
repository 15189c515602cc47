/*
 * Holds a settings dialog's route and identifiers, each field's text, selection and error, and the
 * focused index. It flattens all of these into a Bundle with indexed keys per field.
 */
package io.secure.keyboard.settings

import android.os.Bundle

/** Snapshot of a settings dialog's editable fields. */
class SettingsEditableDraft(
    val route: String,
    val type: String,
    val key: String?,
    val kind: String?,
    val itemId: String?,
    fields: List<Field>,
    val focused: Int,
) {
    data class Field(
        val text: String,
        val selectionStart: Int,
        val selectionEnd: Int,
        val error: String?,
    )

    /**
     * The list passed in is copied, so later changes to the caller's list do not alter this draft.
     */
    val fields = fields.toList()

    fun toEditorBundle(): Bundle = Bundle().apply {
        putString("route", route)
        putString("type", type)
        putString("key", key)
        putString("kind", kind)
        putString("item_id", itemId)
        /**
         * Example: two fields produce field_0 and field_1, each with its own selection_start,
         * selection_end and error keys. No field count is stored.
         */
        fields.forEachIndexed { index, field ->
            putString("field_$index", field.text)
            putInt("selection_start_$index", field.selectionStart)
            putInt("selection_end_$index", field.selectionEnd)
            putString("error_$index", field.error)
        }
        putInt("focused", focused)
    }
}
