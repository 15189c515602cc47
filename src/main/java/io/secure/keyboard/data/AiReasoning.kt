/*
 * Lists the allowed reasoning efforts and checks a value against them by exact, case-sensitive
 * match.
 */
package io.secure.keyboard.data

/** Reasoning effort of a custom AI preset; "" leaves it to the model. */
object AiReasoning {
    val values = listOf("", "low", "medium", "high")

    fun valid(value: String): Boolean = value in values
}
