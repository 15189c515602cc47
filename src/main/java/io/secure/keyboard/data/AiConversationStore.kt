/*
 * Keeps one AI writing conversation in its own private preferences file. load returns null unless
 * id, scope and type are all present, and save and clear both write synchronously with commit.
 */
package io.secure.keyboard.data

import android.content.Context
import io.secure.keyboard.ai.AiConversation

/** Keeps the one active AI writing conversation. */
class AiConversationStore(context: Context) {
    private val prefs = context.getSharedPreferences("ai_conversation", Context.MODE_PRIVATE)

    fun load(): AiConversation? {
        val id = prefs.getString("id", null) ?: return null
        val scope = prefs.getString("scope", null) ?: return null
        val type = prefs.getString("type", null) ?: return null
        // A missing timestamp reads as 0.
        return AiConversation(id, scope, prefs.getLong("updatedAt", 0L), type)
    }

    fun save(conversation: AiConversation) {
        prefs.edit().putString("id", conversation.id).putString("scope", conversation.scope)
            .putLong("updatedAt", conversation.updatedAt).putString("type", conversation.type).commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }
}
