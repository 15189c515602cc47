/*
 * Fetches the model ids from the configured endpoint's /models path using the bearer key, and
 * returns the distinct non-blank ids in sorted order. It reads at most 1 MiB of response body.
 * Non-200 responses, oversized bodies and malformed JSON all throw, and the connection is
 * disconnected in every case.
 */
package io.secure.keyboard.data

import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object GrokModelCatalog {
    fun fetch(config: ApiConfiguration): List<String> {
        val valid = config.validated()
        require(valid.grokKey.isNotBlank()) { "请先填写 Grok API Key" }
        // The cast fails for a non-https URL, so a plain http endpoint throws here.
        val connection = URL(valid.grokUrl + "/models").openConnection() as HttpsURLConnection
        try {
            connection.apply {
                connectTimeout = 15_000
                readTimeout = 15_000
                // Redirects are not followed, so a 3xx response fails the 200 check and the key
                // header is not resent elsewhere.
                instanceFollowRedirects = false
                setRequestProperty("Authorization", "Bearer ${valid.grokKey}")
                setRequestProperty("Accept", "application/json")
            }
            // Reading responseCode sends the request.
            val code = connection.responseCode
            if (code != 200) error("获取模型失败（HTTP $code），请检查地址、密钥与模型访问权限")
            val limit = 1 shl 20
            val response = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before writing, so the body never exceeds 1,048,576 bytes.
                    if (output.size() + read > limit) error("模型列表响应过大")
                    output.write(buffer, 0, read)
                }
                output.toString("UTF-8")
            }
            val data = JSONObject(response).getJSONArray("data")
            // Entries without an id get an empty string from optString and are dropped;
            // getJSONObject throws if an entry is not an object.
            return (0 until data.length()).mapNotNull { index ->
                data.getJSONObject(index).optString("id").takeIf(String::isNotBlank)
            }.distinct().sorted()
        } finally {
            connection.disconnect()
        }
    }
}
