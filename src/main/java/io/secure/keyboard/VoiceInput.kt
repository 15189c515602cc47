package io.secure.keyboard

/** Starts voice input from the voice tool (held = false) or a held space bar (held = true). */
internal fun OfflineKeyboardService.startVoiceInput(held: Boolean) {
    TODO("Keyboard: voice input, offline and AI, and voice into the AI command (K12, K13)")
}

/** Stops voice input when the field or selection changes or the keyboard goes away; called by the service. */
internal fun OfflineKeyboardService.stopVoiceInput() {
}
