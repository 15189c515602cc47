package io.secure.keyboard.ui

import android.content.Context
import android.view.View

/** Draws KeyboardIcons.resource(kind) tinted with color, size dp, centred. */
class ToolIcon(context: Context, kind: String, color: Int, size: Float) : View(context)
