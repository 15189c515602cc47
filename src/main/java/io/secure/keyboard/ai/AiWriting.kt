/*
 * Holds the built-in writing instructions and runs one streamed AI writing request per Call.
 * execute validates the configuration and the text, and continues the stored conversation when its
 * type and scope still match. It then posts the request and reads server-sent event lines, passing
 * the growing text to onPartial, and saves the new response id at the end. cancel may come from
 * another thread: it sets a flag that execute checks between steps, and it disconnects the open
 * connection, which makes a blocked read fail.
 */
package io.secure.keyboard.ai

import io.secure.keyboard.data.AiConversationStore
import io.secure.keyboard.data.ApiConfiguration
import io.secure.keyboard.data.ContentStore
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * AI 写作：内置预设与自定义 AI 的指令，以及一次可取消的 Grok 流式请求（Responses 接口）。
 *
 * 请求使用 HTTPS 且不跟随重定向。
 */
object AiWriting {
    /** 一条指令：type 为内置预设 id 或 "custom:<id>"，自定义 AI 可带推理强度。 */
    data class Instruction(val type: String, val name: String, val prompt: String, val reasoningEffort: String = "")

    /** 内置预设。 */
    val presets = listOf(
        Instruction("polish", "润色", "润色下面的文字，使其通顺自然，保持原意和语言，只输出结果。"),
        Instruction("proofread", "纠错", "改正下面文字中的错别字、语法和标点错误，不做其他改动，只输出结果。"),
        Instruction("concise", "精简", "把下面的文字改写得更简洁，保留要点，只输出结果。"),
        Instruction("expand", "扩写", "把下面的文字扩写得更完整具体，保持原意和语言，只输出结果。"),
        Instruction("formal", "正式", "把下面的文字改写成正式、礼貌的书面语，只输出结果。"),
    )

    /**
     * The "custom:" prefix keeps custom ids apart from preset ids, so a conversation stored for
     * one never continues for the other.
     */
    fun custom(preset: ContentStore.AiPreset) = Instruction("custom:${preset.id}", preset.name, preset.prompt, preset.reasoningEffort)

    /**
     * 单次 AI 写作调用，支持中途取消；在有效期内延续 conversations 中的同一会话。
     */
    class Call(private val instruction: Instruction, private val conversations: AiConversationStore) {
        /**
         * Volatile, because cancel reads it on a thread other than the one running execute.
         */
        @Volatile private var activeConnection: HttpsURLConnection? = null
        private val canceled = AtomicBoolean(false)

        /** 取消本次调用，并在守护线程中断开当前连接。 */
        fun cancel() {
            // Only the first cancel goes on; later calls return at once.
            if (!canceled.compareAndSet(false, true)) return
            // The disconnect runs on its own daemon thread, so cancel returns without waiting on
            // the network.
            activeConnection?.let { c -> Thread({ runCatching { c.disconnect() } }, "ai-writing-cancel").apply { isDaemon = true }.start() }
        }

        private fun checkActive() { if (canceled.get()) error("AI 写作已取消") }

        /**
         * 发送 text 与指令，把逐步累积的结果交给 onPartial，返回完整结果。
         * context 区分会话（如输入框所在应用）。失败时以本地化提示抛出异常。
         */
        fun execute(config: ApiConfiguration, text: String, context: String, onPartial: (String) -> Unit): String {
            checkActive()
            val valid = config.validated()
            require(valid.grokKey.isNotBlank()) { "请先在接口 API 配置中保存 Grok API 密钥" }
            require(valid.grokModel.isNotBlank()) { "请先在接口 API 配置中选择 Grok 模型" }
            // The text must be non-blank and at most 5000 characters; an empty string fails here.
            require(text.isNotBlank() && text.length <= 5000) { "请输入或选中 1–5000 字符的原文" }
            val scope = AiConversation.scope(context, instruction.type, instruction.prompt)
            val now = System.currentTimeMillis()
            // The stored conversation is reused only for the same instruction type, and only while
            // it is valid for this scope at now.
            val previous = conversations.load()?.takeIf { it.type == instruction.type && it.valid(now, scope) }
            val body = JSONObject().put("model", valid.grokModel).put("instructions", instruction.prompt)
                .put("input", text).put("stream", true).put("store", true)
            // Continuing a conversation points the request at the earlier response id.
            previous?.let { body.put("previous_response_id", it.id) }
            if (instruction.reasoningEffort.isNotEmpty()) body.put("reasoning", JSONObject().put("effort", instruction.reasoningEffort))
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            // validated drops trailing slashes, so a base ending in "/v1/" still yields
            // ".../v1/responses".
            val connection = URL(valid.grokUrl + "/responses").openConnection() as HttpsURLConnection
            // Set before the try, so a cancel from this point on can disconnect this connection.
            activeConnection = connection
            try {
                // A cancel that arrived while the connection was being opened stops the call
                // before anything is sent.
                checkActive()
                connection.connectTimeout = 15_000
                connection.readTimeout = 60_000
                connection.instanceFollowRedirects = false
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Authorization", "Bearer ${valid.grokKey}")
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "text/event-stream")
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
                val code = connection.responseCode
                if (code != 200) {
                    // A conversation the server no longer knows is dropped, so the next run starts afresh.
                    if (previous != null && (code == 400 || code == 404)) conversations.clear()
                    error(when (code) {
                        401, 403 -> "Grok 鉴权失败，请检查密钥与模型访问权限"
                        429 -> "请求过于频繁或额度不足，请稍后重试"
                        400, 404 -> "AI 请求无效，请检查接口地址与模型配置"
                        else -> "AI 写作失败（HTTP $code），请稍后重试"
                    })
                }
                val result = StringBuilder()
                var responseId = ""
                var received = 0
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    while (true) {
                        checkActive()
                        val line = reader.readLine() ?: break
                        // The stream is capped at 1 MiB of characters, the same cap as the other responses.
                        received += line.length + 1
                        check(received <= 1_048_576) { "AI 响应过大" }
                        // Event names, comments and blank separator lines are skipped, since only
                        // data lines carry JSON.
                        if (!line.startsWith("data:")) continue
                        val data = line.removePrefix("data:").trim()
                        if (data == "[DONE]") break
                        // Malformed JSON throws, and that exception ends the call.
                        val event = JSONObject(data)
                        // A created event gives the response id first, and a completed event
                        // overwrites it with the finished response's id. A failed or error event
                        // ends the call.
                        when (event.optString("type")) {
                            "response.created", "response.completed" ->
                                event.optJSONObject("response")?.optString("id")?.takeIf(String::isNotEmpty)?.let { responseId = it }
                            "response.output_text.delta" -> {
                                result.append(event.optString("delta"))
                                check(result.length <= 20_000) { "AI 结果过长" }
                                // onPartial receives the whole text so far rather than the single
                                // delta, on the thread that runs execute.
                                onPartial(result.toString())
                            }
                            "response.failed", "error" -> error("AI 写作失败，请稍后重试")
                        }
                    }
                }
                // A cancel during the last read still discards the result.
                checkActive()
                val output = result.toString().trim()
                if (output.isEmpty()) error("AI 未返回有效文字")
                if (responseId.isNotEmpty()) {
                    val conversation = AiConversation(responseId, scope, System.currentTimeMillis(), instruction.type)
                    // The new conversation is saved only if it passes its own validity check at
                    // its creation time.
                    if (conversation.valid(conversation.updatedAt)) conversations.save(conversation)
                }
                return output
            } finally {
                // This runs on every outcome: the request body is zeroed, cancel can no longer
                // reach the connection, and the connection is disconnected.
                bytes.fill(0); activeConnection = null; connection.disconnect()
            }
        }
    }
}
