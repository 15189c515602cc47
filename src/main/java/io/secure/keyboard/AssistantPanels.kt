package io.secure.keyboard

/** Opens an assistant panel: "ai", "translate" or "quickedit". */
internal fun OfflineKeyboardService.openAssistantPanel(tool: String) {
    TODO("Keyboard: AI writing, translation and quick edit, with an API stand-in (K10, K11, K14)")
}
