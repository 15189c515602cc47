/*
 * Builds a JSON translation request and sends it once as an HTTPS POST, returning the translated
 * text or throwing an exception with a user-facing message. requestBody checks the input and
 * builds the payload. Call.execute checks the configuration, opens a connection through its
 * replaceable connect function, writes the body, turns non-200 responses into messages, and reads
 * a size-capped reply. cancel may run on another thread: it sets a one-way flag that execute
 * checks between steps, and it disconnects the stored connection. Because that flag never resets,
 * a canceled Call rejects every later execute, while translate creates a fresh Call for each
 * request.
 */
package io.secure.keyboard.translation

import io.secure.keyboard.data.ApiConfiguration
import java.io.ByteArrayOutputStream
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * 负责构造 Google 翻译请求体并完成一次同步翻译调用。
 *
 * 请求使用 HTTPS 且不跟随重定向。
 */
object GoogleTranslation {
    /** 校验输入后生成发送至 Google 的 JSON 请求体。 */
    fun requestBody(text: String, source: String, target: String, model: String): JSONObject {
        // Blank text, or text longer than 5000 characters, throws IllegalArgumentException before
        // any network work starts.
        require(text.isNotBlank() && text.length <= 5000) { "请输入 1–5000 字符的原文" }
        require(target.isNotBlank() && target != "auto") { "请选择目标语言" }
        return JSONObject().put("q", text).put("target", target).put("format", "text").put("model", model).also {
            // When the source is "auto", the request carries no source field at all.
            if (source != "auto") it.put("source", source)
        }
    }

    /**
     * 单次翻译调用，支持中途取消，并在结束后清零请求体缓存、断开连接。
     */
    class Call(private val connect: (URL) -> HttpsURLConnection = { it.openConnection() as HttpsURLConnection }) {
        // Volatile so that cancel, running on another thread, sees the connection that execute
        // stored.
        @Volatile private var activeConnection: HttpsURLConnection? = null
        private val canceled = AtomicBoolean(false)
        /** 取消本次调用，并断开当前连接。 */
        fun cancel() {
            // compareAndSet lets only the first cancel disconnect; later calls return at once.
            if (!canceled.compareAndSet(false, true)) return
            // 在独立的守护线程中断开连接
            activeConnection?.let { c -> Thread({ runCatching { c.disconnect() } }, "translation-cancel").apply { isDaemon = true }.start() }
        }
        private fun checkActive() { if (canceled.get()) error("翻译已取消") }
        /**
         * 使用校验后的配置发送翻译请求，结束后清零请求体缓存。
         * 失败时以本地化提示抛出异常。
         */
        fun execute(config: ApiConfiguration, text: String, source: String, target: String): String {
            // checkActive throws IllegalStateException through error() once cancel has run.
            checkActive()
            val valid = config.validated()
            require(valid.googleKey.isNotBlank()) { "请先在接口 API 配置中保存 Google 翻译密钥" }
            val bytes = requestBody(text, source, target, valid.googleModel).toString().toByteArray(Charsets.UTF_8)
            // The key is URL-encoded into the query string so that reserved characters in it
            // cannot change the URL.
            val connection = connect(URL("${valid.googleUrl}?key=${URLEncoder.encode(valid.googleKey, "UTF-8")}"))
            // Stored before setup so cancel can disconnect during the write or the wait. The check
            // that follows catches a cancel that ran before this assignment.
            activeConnection = connection
            // The finally block runs on success, error and cancel alike. It zeroes the body bytes,
            // clears activeConnection and disconnects.
            try {
                checkActive()
                connection.connectTimeout = 15_000
                connection.readTimeout = 20_000
                connection.instanceFollowRedirects = false
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // A fixed-length mode sends the exact byte count as the content length.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
                // Reading responseCode sends the request and blocks, subject to the timeouts
                // above.
                val code = connection.responseCode
                // 只读取错误响应的前 8192 个字符用于识别错误类型
                val errorSummary = if (code == 200) "" else runCatching {
                    connection.errorStream?.bufferedReader()?.use {
                        val chars = CharArray(8192)
                        val read = it.read(chars)
                        if (read > 0) String(chars, 0, read).lowercase(Locale.ROOT) else ""
                    }.orEmpty()
                }.getOrDefault("")
                // Matches on error text win over the status code. For example, a 400 whose body
                // contains "API key not valid" reports an invalid key, not an invalid request.
                // Matching is case-insensitive because the summary was lowercased.
                if (code != 200) error(when {
                    errorSummary.contains("api key not valid") || errorSummary.contains("api_key_invalid") -> "Google API Key 无效，请检查密钥是否完整以及是否来自 Google Cloud"
                    errorSummary.contains("billing") -> "Google Cloud 项目尚未启用结算，请检查项目结算设置"
                    errorSummary.contains("service_disabled") || errorSummary.contains("has not been used") -> "Google Cloud 项目尚未启用 Cloud Translation API"
                    code == 400 -> "翻译请求无效，请检查语言和模型配置"
                    code == 401 || code == 403 -> "Google 翻译鉴权失败，请检查密钥、API 启用状态与配额"
                    code == 429 -> "请求过于频繁或配额不足，请稍后重试"
                    else -> "翻译失败（HTTP $code），请稍后重试"
                })
                val response = connection.inputStream.use {
                    val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                    // The cancel flag is checked before every chunk, so a long download stops at
                    // the next read.
                    while (true) { checkActive(); val count = it.read(buffer); if (count < 0) break
                        // The total size is capped at 1,048,576 bytes. For example, with 1,045,000
                        // bytes already read, an 8192-byte chunk would reach 1,053,192, so the
                        // read throws.
                        check(output.size() + count <= 1_048_576) { "翻译响应过大" }; output.write(buffer, 0, count) }
                    output.toString(Charsets.UTF_8.name())
                }
                // Missing keys or an empty array throw JSONException. Only the first translation
                // is used, and a non-string translatedText becomes null.
                val result = JSONObject(response).getJSONObject("data").getJSONArray("translations")
                    .getJSONObject(0).opt("translatedText") as? String
                // A cancel that arrives during parsing still discards the finished result.
                checkActive()
                // Results longer than 20000 characters are rejected in the same way as empty ones.
                if (result.isNullOrBlank() || result.length > 20_000) error("翻译未返回有效文字")
                return result
            } finally { bytes.fill(0); activeConnection = null; connection.disconnect() }
        }
    }

    /**
     * 使用一次性的 [Call] 执行翻译。
     */
    fun translate(config: ApiConfiguration, text: String, source: String, target: String): String = Call().execute(config, text, source, target)
}
