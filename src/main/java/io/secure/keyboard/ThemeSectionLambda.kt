package io.secure.keyboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import io.secure.keyboard.data.SettingsStore

/** Column content of the theme section. */
class ThemeSectionLambda(
    private val activity: SettingsActivity,
    private val enabled: Boolean,
    private val onReset: Function2<Modifier, Boolean, Unit>,
    private val store: SettingsStore,
    private val tokens: SettingsStore.ThemeTokens,
    private val openToken: MutableState<Int>,
) : (ColumnScope, Composer, Int) -> Any? {
    /**
     * Argument order must match themeSection exactly. onReset, store, tokens and openToken are fixed
     * when this object is built; scope, composer and changed arrive fresh on each call.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int): Any? =
        SettingsActivity.themeSection(activity, enabled, onReset, store, tokens, openToken, scope, composer, changed)
}
