/*
 * Immutable edit-form state: category, optional id, two text fields with selection, and reasoning
 * effort.
 */
package io.secure.keyboard.settings

import androidx.compose.ui.text.input.TextFieldValue

data class ContentEdit(
    val category: String,
    val id: String? = null,
    val first: TextFieldValue = TextFieldValue(),
    val second: TextFieldValue = TextFieldValue(),
    val reasoningEffort: String = "low"
)
