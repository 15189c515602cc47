/*
 * Builds and restyles settings AlertDialogs. show() displays a dialog and then hands it to
 * style(). style() sizes the window to at most 560dp, limited by the screen width less insets and
 * margins. It also recolors the title, message, list and input fields, styles the visible buttons,
 * and swaps their container for a DialogActionLayout that lays them out in a row or a stack.
 * scrollable() wraps custom content in a ScrollView whose height is capped, so long content
 * scrolls inside the dialog.
 */
package io.secure.keyboard.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import io.secure.keyboard.R

object SettingsDialogs {
    /**
     * Every dialog made through this builder starts from the settings dialog theme.
     */
    fun builder(activity: Activity): AlertDialog.Builder =
        AlertDialog.Builder(
            ContextThemeWrapper(activity, R.style.Theme_SKey_Settings_Dialog),
        )

    /**
     * The dialog is shown before it is styled, because style() looks up the dialog's title, button
     * and list views. onShown runs last, so callers see the final button layout.
     */
    fun show(dialog: AlertDialog, onShown: ((AlertDialog) -> Unit)? = null): AlertDialog {
        dialog.show()
        style(dialog)
        onShown?.invoke(dialog)
        return dialog
    }

    fun style(dialog: AlertDialog) {
        // A dialog without a window is left unstyled.
        val window = dialog.window ?: return
        val context = dialog.context
        val width = SettingsPalette.dp(context, 560)
        val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.getSystemService(WindowManager::class.java).currentWindowMetrics.bounds
        } else {
            context.resources.displayMetrics.let { metrics ->
                Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
            }
        }
        // Only left and right bar and cutout insets reduce the width. Before API 30, or while the
        // decor view has no insets yet, nothing is subtracted.
        val horizontalInsets = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.rootWindowInsets?.getInsets(
                android.view.WindowInsets.Type.systemBars() or
                    android.view.WindowInsets.Type.displayCutout(),
            )?.let { it.left + it.right } ?: 0
        } else {
            0
        }
        // Example: a 400dp-wide screen with no insets leaves 400 − 32 = 368dp, so the 560dp target
        // shrinks to 368dp. However narrow the screen, the width never falls below 48dp.
        val available = (
            bounds.width() - horizontalInsets -
                SettingsPalette.dp(context, 32)
            ).coerceAtLeast(SettingsPalette.dp(context, 48))
        val safeWidth = width.coerceAtMost(available)
        window.setBackgroundDrawable(SettingsPalette.shape(context, Color.WHITE, 24))
        window.setLayout(safeWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        // ADJUST_RESIZE lets the window shrink for the keyboard, which matches the IME inset that
        // BoundedDialogScroll subtracts.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )
        // Force dark is turned off so the system does not invert the white background and ink
        // colors set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.decorView.isForceDarkAllowed = false
        }
        dialog.findViewById<TextView?>(android.R.id.message)?.apply {
            setTextColor(SettingsPalette.ink)
            textSize = 15f
            setLineSpacing(SettingsPalette.dp(context, 3).toFloat(), 1f)
        }
        // The framework title id is looked up by name. getIdentifier returns 0 when no such id
        // exists, and in that case the title is left unchanged.
        val titleId = context.resources.getIdentifier("alertTitle", "id", "android")
        if (titleId != 0) {
            dialog.findViewById<TextView?>(titleId)?.apply {
                setTextColor(SettingsPalette.ink)
                textSize = 20f
                setSingleLine(false)
                maxLines = Int.MAX_VALUE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    isAccessibilityHeading = true
                }
            }
        }
        styleFields(window.decorView)
        dialog.listView?.apply {
            setBackgroundColor(Color.WHITE)
            divider = null
        }
        // Only visible buttons are styled. A positive button whose text starts with one of the
        // listed prefixes is styled as destructive, and any other positive button is primary.
        // Neutral and negative buttons are neither.
        listOf(
            DialogInterface.BUTTON_NEUTRAL,
            DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_POSITIVE,
        ).mapNotNull { which ->
            dialog.getButton(which)?.takeIf { it.visibility == View.VISIBLE }?.let { which to it }
        }.forEach { (which, button) ->
            val destructive = which == DialogInterface.BUTTON_POSITIVE &&
                listOf("删除", "清空").any { button.text.startsWith(it) }
            SettingsPalette.styleButton(
                button,
                primary = which == DialogInterface.BUTTON_POSITIVE && !destructive,
                destructive = destructive,
            )
            button.gravity = Gravity.CENTER
            button.setSingleLine(false)
        }
        // The visible buttons are gathered again in neutral, negative, positive order, and they
        // are moved into the replacement layout in that order.
        val visibleButtons = listOf(
            DialogInterface.BUTTON_NEUTRAL,
            DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_POSITIVE,
        ).mapNotNull { dialog.getButton(it)?.takeIf { button -> button.visibility == View.VISIBLE } }
        if (visibleButtons.isEmpty()) return
        // All visible buttons are taken to share the first one's parent. If that parent is not a
        // LinearLayout, restyling stops here.
        val original = visibleButtons.first().parent as? LinearLayout ?: return
        // A container that was already swapped is skipped, so calling style() again on the same
        // dialog does not nest or repeat the swap.
        if (original is DialogActionLayout) return
        val parent = original.parent as? ViewGroup ?: return
        val index = parent.indexOfChild(original)
        val params = original.layoutParams
        // The replacement keeps the old container's id, index and layout params, so it sits in the
        // same place in the dialog layout.
        val action = DialogActionLayout(context).apply { id = original.id }
        // Each button is removed from its old parent before it is added, since a view can have
        // only one parent.
        visibleButtons.forEach { button ->
            original.removeView(button)
            action.addView(button)
        }
        parent.removeViewAt(index)
        parent.addView(action, index, params)
    }

    fun scrollable(context: Context, content: View): ScrollView =
        BoundedDialogScroll(context).apply {
            tag = "settings_dialog_scroll"
            // With fillViewport off, short content keeps its own height instead of being stretched
            // to the capped height.
            isFillViewport = false
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            // Example: content padded 12dp on the left gets 20 − 12 = 8dp from the scroller, for
            // 20dp in all. Content padded 24dp gets 0, never a negative padding.
            val horizontal = SettingsPalette.dp(context, 20)
            val vertical = SettingsPalette.dp(context, 8)
            // Tops up the content's own padding to the minimum spacing.
            setPadding(
                (horizontal - content.paddingLeft).coerceAtLeast(0),
                (vertical - content.paddingTop).coerceAtLeast(0),
                (horizontal - content.paddingRight).coerceAtLeast(0),
                (vertical - content.paddingBottom).coerceAtLeast(0),
            )
            addView(content, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
        }

    /**
     * Limits its height to the screen height, minus the top and bottom bar, cutout and keyboard
     * insets, minus a fixed reserve, so long content scrolls instead of growing the dialog.
     */
    private class BoundedDialogScroll(context: Context) : ScrollView(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val screenHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.getSystemService(WindowManager::class.java)
                    .currentWindowMetrics.bounds.height()
            } else {
                resources.displayMetrics.heightPixels
            }
            // The IME inset is included so the scroller shrinks while the keyboard is shown.
            val insets = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                rootWindowInsets?.getInsets(
                    android.view.WindowInsets.Type.systemBars() or
                        android.view.WindowInsets.Type.displayCutout() or
                        android.view.WindowInsets.Type.ime(),
                )
            } else {
                null
            }
            val vertical = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                (insets?.top ?: 0) + (insets?.bottom ?: 0)
            } else {
                // Before API 30, fall back to the deprecated system window insets.
                @Suppress("DEPRECATION")
                (rootWindowInsets?.systemWindowInsetTop ?: 0) +
                    (rootWindowInsets?.systemWindowInsetBottom ?: 0)
            }
            // The reserve grows from 188dp to 256dp when the font scale is 1.5 or more.
            val reservedHeight = SettingsPalette.dp(
                context,
                if (resources.configuration.fontScale >= 1.5f) 256 else 188,
            )
            // Example: an 800dp-tall screen with 24dp top and 48dp bottom insets at normal font
            // scale leaves 800 − 72 − 188 = 540dp. The cap never goes below 72dp.
            val available = (screenHeight - vertical - reservedHeight).coerceAtLeast(
                SettingsPalette.dp(context, 72),
            )
            // An UNSPECIFIED height becomes AT_MOST the cap. Otherwise the smaller of the parent's
            // size and the cap is used. Both cases yield AT_MOST, so an EXACTLY spec from the
            // parent is loosened too.
            val boundedHeightSpec = if (View.MeasureSpec.getMode(heightMeasureSpec) ==
                    View.MeasureSpec.UNSPECIFIED
            ) {
                View.MeasureSpec.makeMeasureSpec(available, View.MeasureSpec.AT_MOST)
            } else {
                View.MeasureSpec.makeMeasureSpec(
                    minOf(View.MeasureSpec.getSize(heightMeasureSpec), available),
                    View.MeasureSpec.AT_MOST,
                )
            }
            super.onMeasure(widthMeasureSpec, boundedHeightSpec)
        }
    }

    /**
     * A button container that checks whether its buttons fit side by side and stacks them at full
     * width when they don't. It also always stacks at a font scale of 1.5 or more.
     */
    private class DialogActionLayout(context: Context) : LinearLayout(context) {
        init {
            tag = "settings_dialog_actions"
            gravity = Gravity.END or Gravity.TOP
            setPadding(dp(12), dp(8), dp(12), dp(12))
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val available = MeasureSpec.getSize(widthMeasureSpec) -
                paddingLeft - paddingRight
            // Each button needs its text width plus 36dp. Example: at 2px per dp, texts of 80px
            // and 100px need 152 + 172 = 324px.
            val horizontalNeed = (0 until childCount).sumOf { index ->
                val button = getChildAt(index) as Button
                button.paint.measureText(button.text.toString()).toInt() + dp(36)
            }
            val stacked = horizontalNeed > available ||
                resources.configuration.fontScale >= 1.5f
            val target = if (stacked) VERTICAL else HORIZONTAL
            if (orientation != target) orientation = target
            val childWidth = if (stacked) ViewGroup.LayoutParams.MATCH_PARENT else 0
            val childWeight = if (stacked) 0f else 1f
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                val params = child.layoutParams as? LayoutParams
                // Params are replaced only when the width or weight differs, so a steady layout is
                // not given new params on every measure.
                if (params == null || params.width != childWidth || params.weight != childWeight) {
                    // In a row, width 0 with weight 1 makes the buttons share the width equally.
                    // In a stack, each button is full width with no weight.
                    child.layoutParams = LayoutParams(childWidth, ViewGroup.LayoutParams.WRAP_CONTENT, childWeight).apply {
                        setMargins(dp(4), dp(4), dp(4), 0)
                    }
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            val children = (0 until childCount).map { index -> getChildAt(index) }
            // When stacked, the required height is the sum of child heights plus margins; in a
            // row, it is the tallest child. Vertical padding is added in both cases.
            val required = children
                .filter { it.visibility != GONE }
                .fold(0) { total, child ->
                    val params = child.layoutParams as LayoutParams
                    val height = child.measuredHeight + params.topMargin + params.bottomMargin
                    if (stacked) total + height else maxOf(total, height)
                } + paddingTop + paddingBottom
            // A changed value is set as the minimum height and the layout is measured again. On
            // later passes the value matches, so the second measure is skipped.
            if (minimumHeight != required) {
                minimumHeight = required
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }

        private fun dp(value: Int) = SettingsPalette.dp(context, value)
    }

    /**
     * Walks the whole view tree depth-first and styles every EditText it finds, including those
     * inside custom content.
     */
    private fun styleFields(view: View) {
        if (view is EditText) SettingsInputs.style(view)
        (view as? ViewGroup)?.let { group ->
            for (index in 0 until group.childCount) styleFields(group.getChildAt(index))
        }
    }
}
