/*
 * Produces a key-press vibration, preferring a composed primitive scaled by strength and falling
 * back to the view's KEYBOARD_TAP feedback. Nothing happens when feedback is disabled, the view is
 * not shown, or its haptic feedback is off. The composed path runs only on Android 12 or later
 * with strength above 10, both system haptic settings on, and a default vibrator that supports a
 * tick or click primitive. An exception on either the settings or the vibration path also ends in
 * the system tap.
 */
package io.secure.keyboard.ui

import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.VibratorManager
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.View

object KeyboardHaptics {
    fun perform(view: View, enabled: Boolean, strength: Int) {
        if (!enabled || !view.isShown || !view.isHapticFeedbackEnabled) return
        if (KeyboardHapticPolicy.useSystemFeedback(strength, Build.VERSION.SDK_INT)) {
            systemTap(view)
            return
        }
        val resolver = view.context.contentResolver
        val hapticEnabled = try {
            // Both settings default to 1, so a device that lacks either key counts as enabled.
            Settings.System.getInt(resolver, "haptic_feedback_enabled", 1) != 0 &&
                Settings.System.getInt(resolver, "keyboard_vibration_enabled", 1) != 0
        } catch (e: Exception) {
            false
        }
        // 系统设置关闭或读取失败时交给系统触感反馈处理
        if (!hapticEnabled) {
            systemTap(view)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                val vibrator = view.context.getSystemService(VibratorManager::class.java)?.defaultVibrator
                val primitive = vibrator?.let {
                    // TICK is tried before CLICK; when neither is supported, or no vibrator
                    // exists, control falls through to the system tap.
                    when {
                        it.hasVibrator() && it.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_TICK) ->
                            VibrationEffect.Composition.PRIMITIVE_TICK
                        it.hasVibrator() && it.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_CLICK) ->
                            VibrationEffect.Composition.PRIMITIVE_CLICK
                        else -> null
                    }
                }
                if (vibrator != null && primitive != null) {
                    // Strength 50 gives a primitive scale of 0.5; strength 10 never reaches this
                    // point.
                    val effect = VibrationEffect.startComposition()
                        .addPrimitive(primitive, KeyboardHapticPolicy.primitiveScale(strength))
                        .compose()
                    // From Android 13 the vibration is tagged as touch feedback through
                    // VibrationAttributes; earlier versions use the deprecated AudioAttributes
                    // overload with sonification usage.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        vibrator.vibrate(effect, VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_TOUCH).build())
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(
                            effect,
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build(),
                        )
                    }
                    return
                }
            } catch (e: Exception) {
            }
        }
        systemTap(view)
    }

    private fun systemTap(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }
}
