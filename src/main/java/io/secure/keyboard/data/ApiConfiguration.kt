/*
 * Holds the endpoints, keys and models of the online features, with a default for every field.
 * validated returns a trimmed copy in which every URL must be https with a host. In that copy the
 * AI base URL loses its trailing slashes and the translation URL loses any query string.
 */
package io.secure.keyboard.data

import java.net.URI

/** Where the online features send their requests: Grok (AI writing, models), speech to text and Google translation. */
data class ApiConfiguration(
    val grokUrl: String = "https://api.x.ai/v1",
    val grokKey: String = "",
    val grokModel: String = "",
    val voiceUrl: String = "https://api.x.ai/v1/audio/transcriptions",
    val voiceKey: String = "",
    val voiceModel: String = "",
    val googleUrl: String = "https://translation.googleapis.com/language/translate/v2",
    val googleKey: String = "",
    val googleModel: String = "nmt",
) {
    /** A trimmed copy; throws IllegalArgumentException with a message for the user when a URL is not https. */
    fun validated(): ApiConfiguration =
        ApiConfiguration(
            grokUrl = url(grokUrl, "Grok").trimEnd('/'),
            grokKey = grokKey.trim(),
            grokModel = grokModel.trim(),
            voiceUrl = url(voiceUrl, "语音"),
            voiceKey = voiceKey.trim(),
            voiceModel = voiceModel.trim(),
            googleUrl = url(googleUrl, "Google 翻译").substringBefore('?'),
            googleKey = googleKey.trim(),
            googleModel = googleModel.trim(),
        )

    private fun url(value: String, name: String): String {
        val trimmed = value.trim()
        val uri = runCatching { URI(trimmed) }.getOrNull()
        require(uri != null && uri.scheme == "https" && !uri.host.isNullOrEmpty()) { "$name 接口地址须为有效的 https 地址" }
        return trimmed
    }
}
