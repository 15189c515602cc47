@file:JvmName("SettingsPaletteKt")

package io.secure.keyboard.settings

import android.app.Activity
import android.os.Build
import io.secure.keyboard.R

fun Activity.applySettingsActivityTheme() {
    // Call before inflating views; setTheme does not restyle existing ones.
    setTheme(R.style.Theme_SKey_Settings)
    // The API 29 flag keeps system force-dark from recolouring the fixed light palette.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.decorView.isForceDarkAllowed = false
}
