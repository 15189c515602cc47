package io.secure.keyboard

/** Opens a content panel: "clipboard", "phrases", "emoji", "dictionary" or "english_dictionary". */
internal fun OfflineKeyboardService.openContentPanel(tool: String) {
    TODO("Keyboard panels: clipboard, phrases, emoji and dictionaries (K6-K9)")
}

/** Starts capturing the primary clip into the content store; called from onCreate. */
internal fun OfflineKeyboardService.startClipboardCapture() {
}
