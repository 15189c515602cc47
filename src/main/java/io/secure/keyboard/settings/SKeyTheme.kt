package io.secure.keyboard.settings

import android.graphics.Color as AndroidColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import io.secure.keyboard.data.SettingsStore
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme

/**
 * Color.parseColor throws IllegalArgumentException on a string it cannot parse, so one bad token
 * stops the whole theme.
 */
fun hexColor(hex: String): Color = Color(AndroidColor.parseColor(hex))

@Composable
fun SKeyTheme(
    tokens: SettingsStore.ThemeTokens,
    dark: Boolean,
    content: @Composable () -> Unit
) {
    val accent = hexColor(tokens.accent)
    val enterText = hexColor(tokens.enterText)
    val normalKey = hexColor(tokens.normalKeyBackground)
    val specialKey = hexColor(tokens.specialKeyBackground)
    val specialText = hexColor(tokens.text)
    val hint = hexColor(tokens.hint)
    // Starts from the Miuix light or dark defaults; roles not listed keep them. Disabled primary
    // roles use the accent at 35% alpha and the enter-key text at 50%.
    val colors = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = accent,
        onPrimary = enterText,
        primaryVariant = accent,
        onPrimaryVariant = enterText,
        disabledPrimary = accent.copy(alpha = 0.35f),
        disabledOnPrimary = enterText.copy(alpha = 0.5f),
        disabledPrimaryButton = accent.copy(alpha = 0.35f),
        disabledOnPrimaryButton = enterText.copy(alpha = 0.5f),
        disabledPrimarySlider = accent.copy(alpha = 0.35f),
        primaryContainer = accent,
        onPrimaryContainer = enterText,
        secondary = specialKey,
        onSecondary = specialText,
        secondaryVariant = specialKey,
        onSecondaryVariant = specialText,
        secondaryContainer = specialKey,
        onSecondaryContainer = specialText,
        secondaryContainerVariant = specialKey,
        onSecondaryContainerVariant = specialText,
        tertiaryContainer = specialKey,
        onTertiaryContainer = specialText,
        tertiaryContainerVariant = specialKey,
        background = hexColor(tokens.keyboardBackground),
        onBackground = specialText,
        onBackgroundVariant = hint,
        surface = normalKey,
        onSurface = specialText,
        surfaceVariant = specialKey,
        onSurfaceSecondary = hint,
        onSurfaceVariantSummary = hint,
        onSurfaceVariantActions = specialText,
        disabledOnSurface = hint,
        outline = hint,
        dividerLine = hexColor(tokens.divider),
        surfaceContainer = normalKey,
        onSurfaceContainer = specialText,
        onSurfaceContainerVariant = hint,
        surfaceContainerHigh = specialKey,
        onSurfaceContainerHigh = specialText,
        surfaceContainerHighest = specialKey,
        onSurfaceContainerHighest = specialText
    )
    // Every token is parsed again on each recomposition.
    MiuixTheme(colors = colors, content = content)
}
