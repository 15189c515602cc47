/*
 * Decides from an editor's input-type bits and IME options whether the keyboard opens in Chinese,
 * on symbols, or as secret entry.
 */
package io.secure.keyboard

import android.text.InputType
import android.view.inputmethod.EditorInfo

object EditorEntryPolicy {
    data class Entry(val chinese: Boolean, val symbols: Boolean, val secret: Boolean)

    private val textPasswords = setOf(
        InputType.TYPE_TEXT_VARIATION_PASSWORD,
        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
        InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
    )
    private val englishTextFields = setOf(
        InputType.TYPE_TEXT_VARIATION_URI,
        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
        InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
    )

    fun resolve(inputType: Int, imeOptions: Int, rememberedChinese: Boolean): Entry {
        /**
         * Masking drops flag bits such as multi-line, so only class and variation are compared.
         */
        val cls = inputType and InputType.TYPE_MASK_CLASS
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        val text = cls == InputType.TYPE_CLASS_TEXT
        val number = cls == InputType.TYPE_CLASS_NUMBER
        /**
         * && binds tighter than ||, so this reads as text-password or number-password. A number
         * field with any other variation is not secret.
         */
        val secret = text && variation in textPasswords || number && variation ==
            InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // Secret fields, URL/e-mail fields and fields forcing ASCII never start in Chinese.
        val english = secret ||
            text && variation in englishTextFields ||
            (imeOptions and EditorInfo.IME_FLAG_FORCE_ASCII) != 0
        /**
         * The remembered Chinese choice applies only when nothing forces English. Every
         * number-class field opens on symbols, whatever its variation.
         */
        return Entry(
            chinese = rememberedChinese && !english,
            symbols = number,
            secret = secret
        )
    }
}
