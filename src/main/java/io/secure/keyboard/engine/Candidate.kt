/*
 * Holds one suggestion: its text, the code it was found under, and where it came from.
 */
package io.secure.keyboard.engine

data class Candidate(val text: String, val code: String, val source: Source)
