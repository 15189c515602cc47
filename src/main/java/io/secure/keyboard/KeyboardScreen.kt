/*
 * Reuses SettingsScreen unchanged, forwarding the activity and dark-theme flag.
 */
package io.secure.keyboard

import android.app.Activity
import io.secure.keyboard.settings.SettingsScreen

class KeyboardScreen(activity: Activity, dark: Boolean = false) : SettingsScreen(activity, dark)
