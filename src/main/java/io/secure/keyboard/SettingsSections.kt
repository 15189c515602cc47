package io.secure.keyboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import io.secure.keyboard.data.SettingsStore

private const val SECTIONS = "Settings app: behaviour, theme colours, layout profiles and the toolbar editor (S2-S5)"

/** The preference pages: behavior, feedback, theme_light, theme_dark, layout, profile_*, toolbar and input. */
@Composable
internal fun SettingsActivity.PreferencePage(route: String) {
    TODO(SECTIONS)
}

/** The voice setup page that VoiceSetupActivity opens on. */
@Composable
internal fun SettingsActivity.VoiceSetupPage() {
    TODO("Settings app: AI and API settings, custom AI presets, and voice setup (S10, S11)")
}

fun SettingsActivity.Companion.selectContainer(
    label: String, expanded: MutableState<Boolean>, valueA: MutableFloatState, valueB: MutableFloatState,
    valueC: MutableFloatState,
): Any? = TODO(SECTIONS)

fun SettingsActivity.Companion.containerSizeSection(
    enabled: Boolean, block: (String, String, () -> Unit) -> Unit, activity: SettingsActivity,
    onChange: (String) -> Unit, onDismiss: () -> Unit, expanded: MutableState<Boolean>, pending: MutableState<String?>,
    title: String, valueA: MutableFloatState, valueB: MutableFloatState, valueC: MutableFloatState,
    scope: ColumnScope, composer: Composer, changed: Int,
): Any? = TODO(SECTIONS)

fun SettingsActivity.Companion.itemMenuSection(
    expanded: MutableState<Boolean>, items: List<String>, title: String, subtitle: String, activity: SettingsActivity,
    scope: ColumnScope, composer: Composer, changed: Int,
): Any? = TODO(SECTIONS)

fun SettingsActivity.Companion.keySizeSection(
    activity: SettingsActivity, profile: SettingsStore.LayoutProfile, store: SettingsStore, enabled: Boolean,
    compact: Boolean, scope: ColumnScope, composer: Composer, changed: Int,
): Any? = TODO(SECTIONS)

fun SettingsActivity.Companion.themeSection(
    activity: SettingsActivity, enabled: Boolean, content: (Modifier, Boolean) -> Unit, store: SettingsStore,
    tokens: SettingsStore.ThemeTokens, state: MutableState<Int>, scope: ColumnScope, composer: Composer, changed: Int,
): Any? = TODO(SECTIONS)
