package io.secure.keyboard.data

import android.content.Context
import io.secure.keyboard.ai.AiConversation

/** Keeps the one active AI writing conversation. */
class AiConversationStore(context: Context) {
    fun load(): AiConversation? = TODO("Keyboard: AI writing, translation and quick edit, with an API stand-in (K10, K11, K14)")

    fun clear() {
        TODO("Keyboard: AI writing, translation and quick edit, with an API stand-in (K10, K11, K14)")
    }
}
