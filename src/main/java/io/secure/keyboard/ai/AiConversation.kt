/*
 * Describes a stored AI conversation and decides whether it may be reused.
 */
package io.secure.keyboard.ai

import java.security.MessageDigest

data class AiConversation(
    val id: String,
    val scope: String,
    val updatedAt: Long,
    val type: String
) {
    /**
     * now must not precede updatedAt, so a backwards clock invalidates the conversation.
     * expectedScope defaults to the stored scope.
     */
    fun valid(now: Long, expectedScope: String = scope) =
        id.matches(Regex("[A-Za-z0-9_-]{1,256}")) &&
            scope == expectedScope &&
            updatedAt > 0 && now >= updatedAt && now - updatedAt < TTL

    companion object {
        const val TTL = 12 * 60 * 60 * 1000L
        /**
         * NUL separators stop ("ab","c") and ("a","bc") from joining into the same string.
         */
        fun scope(context: String, type: String, instruction: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest("$context\u0000$type\u0000$instruction".toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
