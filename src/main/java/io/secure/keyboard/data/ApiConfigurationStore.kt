/*
 * Reads and writes the API configuration field by field in its own private preferences file. load
 * fills any missing key from the ApiConfiguration defaults, so an empty store yields the default
 * endpoints with empty keys and models. save validates first and then commits all nine fields in
 * one synchronous edit.
 */
package io.secure.keyboard.data

import android.content.Context

/** Keeps the API configuration in its own preferences file. */
class ApiConfigurationStore(context: Context) {
    private val prefs = context.getSharedPreferences("api_configuration", Context.MODE_PRIVATE)

    fun load(): ApiConfiguration {
        val defaults = ApiConfiguration()
        return ApiConfiguration(
            grokUrl = prefs.getString("grokUrl", null) ?: defaults.grokUrl,
            grokKey = prefs.getString("grokKey", null) ?: defaults.grokKey,
            grokModel = prefs.getString("grokModel", null) ?: defaults.grokModel,
            voiceUrl = prefs.getString("voiceUrl", null) ?: defaults.voiceUrl,
            voiceKey = prefs.getString("voiceKey", null) ?: defaults.voiceKey,
            voiceModel = prefs.getString("voiceModel", null) ?: defaults.voiceModel,
            googleUrl = prefs.getString("googleUrl", null) ?: defaults.googleUrl,
            googleKey = prefs.getString("googleKey", null) ?: defaults.googleKey,
            googleModel = prefs.getString("googleModel", null) ?: defaults.googleModel,
        )
    }

    /** Validates first, so a bad URL is refused with its message and nothing is written. */
    fun save(config: ApiConfiguration): ApiConfiguration {
        val valid = config.validated()
        prefs.edit()
            .putString("grokUrl", valid.grokUrl).putString("grokKey", valid.grokKey).putString("grokModel", valid.grokModel)
            .putString("voiceUrl", valid.voiceUrl).putString("voiceKey", valid.voiceKey).putString("voiceModel", valid.voiceModel)
            .putString("googleUrl", valid.googleUrl).putString("googleKey", valid.googleKey).putString("googleModel", valid.googleModel)
            .commit()
        // The trimmed copy is returned, so callers can show exactly what was stored.
        return valid
    }

    fun clear() {
        // After clear, load yields the defaults again.
        prefs.edit().clear().commit()
    }
}
