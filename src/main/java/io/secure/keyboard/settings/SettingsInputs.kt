/*
 * Builds and styles the text fields used on settings screens. field creates an EditText and runs
 * style on it, and labeled puts a label above a field in a LinearLayout. style gives each field a
 * background that changes with its state, and error sets or clears the activated flag that picks
 * the error border. So error only changes how a field looks if style has already been applied to
 * it.
 */
package io.secure.keyboard.settings

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

object SettingsInputs {
    fun field(
        context: Context,
        hint: String = "",
        singleLine: Boolean = false,
    ): EditText =
        EditText(context).apply {
            this.hint = hint
            setSingleLine(singleLine)
            style(this)
        }

    fun labeled(
        parent: LinearLayout,
        label: String,
        field: EditText,
    ): TextView {
        // labelFor links the label to the field by id, so a field without one first gets a
        // generated id.
        if (field.id == View.NO_ID) field.id = View.generateViewId()
        return TextView(parent.context).apply {
            text = label
            textSize = 14f
            setTextColor(SettingsPalette.accent)
            labelFor = field.id
            setPadding(0, SettingsPalette.dp(context, 8), 0, SettingsPalette.dp(context, 8))
            // The label is added before the field, so in a vertical layout it sits directly above
            // the full-width field.
            parent.addView(this)
            parent.addView(field, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    fun style(field: EditText): EditText {
        field.textSize = 16f
        field.setTextColor(SettingsPalette.readableText())
        field.setHintTextColor(SettingsPalette.secondaryText)
        field.highlightColor = 0x332b2b2b
        field.minimumHeight = SettingsPalette.dp(field.context, 48)
        // Both the View minimum and the TextView minimum are set to 48dp, so neither one can keep
        // the field shorter.
        field.minHeight = SettingsPalette.dp(field.context, 48)
        field.setPadding(
            SettingsPalette.dp(field.context, 12),
            SettingsPalette.dp(field.context, 12),
            SettingsPalette.dp(field.context, 12),
            SettingsPalette.dp(field.context, 12),
        )
        // Clearing the tint keeps the theme from recoloring the custom state background below.
        field.backgroundTintList = null
        // Activated marks a field in error state (see error()).
        field.background =
            StateListDrawable().apply {
                // A StateListDrawable uses the first state that matches, so an activated (error)
                // field keeps its error border even while focused. The empty state matches
                // everything and must stay last.
                addState(intArrayOf(android.R.attr.state_activated), SettingsPalette.shape(field.context, SettingsPalette.functional, 16, SettingsPalette.error))
                addState(intArrayOf(android.R.attr.state_focused), SettingsPalette.shape(field.context, SettingsPalette.functional, 16, SettingsPalette.accent))
                addState(intArrayOf(), SettingsPalette.shape(field.context, SettingsPalette.functional, 16))
            }
        // These drawable getters exist only from API 29. mutate keeps the tint from spreading to
        // drawables that other fields share.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            field.textCursorDrawable?.mutate()?.setTint(SettingsPalette.accent)
            field.textSelectHandle?.mutate()?.setTint(SettingsPalette.accent)
            field.textSelectHandleLeft?.mutate()?.setTint(SettingsPalette.accent)
            field.textSelectHandleRight?.mutate()?.setTint(SettingsPalette.accent)
        }
        return field
    }

    fun error(
        field: EditText,
        message: String?,
    ) {
        // A null message clears both the border and the error text. Any other message also moves
        // focus to the field and reads the message aloud for accessibility.
        field.isActivated = message != null
        field.error = message
        if (message != null) {
            field.requestFocus()
            field.announceForAccessibility(message)
        }
    }
}
