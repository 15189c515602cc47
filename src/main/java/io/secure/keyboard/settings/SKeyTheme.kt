/*
 * Builds the Miuix theme for the settings UI from the keyboard's theme tokens, so settings screens
 * render in the keyboard's colours. Each token is a colour string parsed by hexColor. The Miuix
 * light or dark default scheme is copied with its colour roles overridden, and content is rendered
 * inside MiuixTheme with the result.
 */
package io.secure.keyboard.settings

import android.graphics.Color as AndroidColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import io.secure.keyboard.data.SettingsStore
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme

/**
 * android.graphics.Color.parseColor accepts #RRGGBB, #AARRGGBB and some colour names, and throws
 * IllegalArgumentException otherwise, so a malformed token fails theme composition.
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
    val keyText = hexColor(tokens.text)
    val hint = hexColor(tokens.hint)
    // The dark flag only picks the base scheme. Every role listed here comes from tokens in both
    // modes, and unlisted roles keep base defaults. Accent with enter text fills the primary
    // roles, special key background fills the secondary, tertiary and variant roles, normal key
    // background fills surface roles, and hint covers muted text and outline. Disabled primaries
    // reuse accent at alpha 0.35 with enter text at 0.5.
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
        onSecondary = keyText,
        secondaryVariant = specialKey,
        onSecondaryVariant = keyText,
        secondaryContainer = specialKey,
        onSecondaryContainer = keyText,
        secondaryContainerVariant = specialKey,
        onSecondaryContainerVariant = keyText,
        tertiaryContainer = specialKey,
        onTertiaryContainer = keyText,
        tertiaryContainerVariant = specialKey,
        background = hexColor(tokens.keyboardBackground),
        onBackground = keyText,
        onBackgroundVariant = hint,
        surface = normalKey,
        onSurface = keyText,
        surfaceVariant = specialKey,
        onSurfaceSecondary = hint,
        onSurfaceVariantSummary = hint,
        onSurfaceVariantActions = keyText,
        disabledOnSurface = hint,
        outline = hint,
        dividerLine = hexColor(tokens.divider),
        surfaceContainer = normalKey,
        onSurfaceContainer = keyText,
        onSurfaceContainerVariant = hint,
        surfaceContainerHigh = specialKey,
        onSurfaceContainerHigh = keyText,
        surfaceContainerHighest = specialKey,
        onSurfaceContainerHighest = keyText
    )
    MiuixTheme(colors = colors, content = content)
}
