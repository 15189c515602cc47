/*
 * Persists the keyboard's preferences in a private SharedPreferences file named "settings": theme
 * colors, feedback and input toggles, candidate sizes, fuzzy pinyin pairs, toolbar pins, voice and
 * translation options, clipboard options and per-screen layout profiles. Most simple settings are
 * properties that read with a default and write with an asynchronous apply, clamping or filtering
 * values on read, on write or on both. Theme colors and layout profiles are stored as JSON
 * strings. Colors are keyed by light or dark, and layouts by outer or inner and landscape or
 * portrait. When an entry is missing or cannot be parsed, reads fall back to defaults built in the
 * companion object. Color writes pass through validation that accepts only "#" plus six hex digits
 * and stores them uppercased.
 */
package io.secure.keyboard.data

import android.content.Context
import org.json.JSONObject
import java.util.Locale

class SettingsStore(context: Context) {
    /**
     * The application context is taken from the given Context, so the store does not keep a
     * reference to the Context it was handed.
     */
    private val prefs = context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Holds fifteen color strings; once decoded by decodeThemeTokens, each is an uppercased
     * "#RRGGBB" value.
     */
    data class ThemeTokens(
        val keyboardBackground: String,
        val normalKeyBackground: String,
        val specialKeyBackground: String,
        val text: String,
        val hint: String,
        val toolbarIcon: String,
        val candidate: String,
        val candidateSelected: String,
        val accent: String,
        val enterText: String,
        val preedit: String,
        val divider: String,
        val specialKeyText: String,
        val selectedKeyBackground: String,
        val selectedKeyText: String
    ) {
        // The map keys are the JSON keys used by saveThemeTokens and decodeThemeTokens, and they
        // match themeTokenIds. linkedMapOf keeps declaration order, so the serialized JSON lists
        // the colors in that order.
        fun asMap(): Map<String, String> = linkedMapOf(
            "keyboardBackground" to keyboardBackground,
            "normalKeyBackground" to normalKeyBackground,
            "specialKeyBackground" to specialKeyBackground,
            "text" to text,
            "hint" to hint,
            "toolbarIcon" to toolbarIcon,
            "candidate" to candidate,
            "candidateSelected" to candidateSelected,
            "accent" to accent,
            "enterText" to enterText,
            "preedit" to preedit,
            "divider" to divider,
            "specialKeyText" to specialKeyText,
            "selectedKeyBackground" to selectedKeyBackground,
            "selectedKeyText" to selectedKeyText
        )
    }

    /**
     * A missing preference reads as "{}", and malformed JSON is caught and replaced by an empty
     * object. In both cases every color falls back to the default palette, so a corrupt entry does
     * not make this call fail.
     */
    fun themeTokens(dark: Boolean): ThemeTokens {
        val json = try {
            JSONObject(prefs.getString(themeTokensKey(dark), "{}") ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        return decodeThemeTokens(json, dark)
    }

    /**
     * Every color is validated before the single write at the end. One bad color throws
     * IllegalArgumentException and nothing is saved, so a partly valid set never reaches storage.
     */
    fun saveThemeTokens(dark: Boolean, tokens: ThemeTokens) {
        val json = JSONObject()
        tokens.asMap().forEach { (key, color) ->
            json.put(key, validatedColor(color))
        }
        prefs.edit().putString(themeTokensKey(dark), json.toString()).apply()
    }

    /**
     * Unknown ids are rejected with IllegalArgumentException before anything is read. For example,
     * ("accent", " #88bfff ") becomes "#88BFFF". It is merged into the current tokens for that
     * mode, and all fifteen are saved back together.
     */
    fun setThemeToken(dark: Boolean, id: String, colorHex: String) {
        require(id in themeTokenIds) { "未知的主题颜色项目" }
        val color = validatedColor(colorHex)
        val values = themeTokens(dark).asMap().toMutableMap().apply { put(id, color) }
        val json = JSONObject()
        values.forEach { (key, value) -> json.put(key, value) }
        saveThemeTokens(dark, decodeThemeTokens(json, dark))
    }

    /**
     * Once the key is removed, themeTokens returns defaultThemeTokens for that mode.
     */
    fun resetThemeTokens(dark: Boolean) = prefs.edit().remove(themeTokensKey(dark)).apply()

    // Invalid or missing colors fall back to the default palette.
    private fun decodeThemeTokens(json: JSONObject, dark: Boolean): ThemeTokens {
        val defaults = defaultThemeTokens(dark).asMap()
        // A missing key yields "", which normalizedColor rejects, so the default is used. getValue
        // cannot fail here because the defaults map contains every key requested below.
        fun color(key: String): String = normalizedColor(json.optString(key, "")) ?: defaults.getValue(key)
        return ThemeTokens(
            color("keyboardBackground"), color("normalKeyBackground"), color("specialKeyBackground"),
            color("text"), color("hint"), color("toolbarIcon"), color("candidate"), color("candidateSelected"),
            color("accent"), color("enterText"), color("preedit"), color("divider"),
            color("specialKeyText"), color("selectedKeyBackground"), color("selectedKeyText")
        )
    }

    /**
     * Light and dark colors are kept under separate keys, so editing one never changes the other.
     */
    private fun themeTokensKey(dark: Boolean) = if (dark) "themeTokens_dark" else "themeTokens_light"

    /**
     * matches requires the whole trimmed string to fit the pattern. "#abc" and "#336699FF" are
     * rejected, while " #33aa99 " becomes "#33AA99".
     */
    private fun normalizedColor(value: String): String? {
        val color = value.trim()
        return if (color.matches(opaqueHex)) color.uppercase(Locale.ROOT) else null
    }

    /**
     * The message tells the user to enter an opaque six-digit hex color such as #336699, and that
     * transparency is not supported.
     */
    private fun validatedColor(value: String): String =
        normalizedColor(value) ?: throw IllegalArgumentException("请输入不透明的六位十六进制颜色，例如 #336699；不支持透明度。")

    /**
     * Any value other than system, light or dark is stored as "system". The same edit also updates
     * manualDark: "dark" sets it true, "light" sets it false, and "system" keeps its current
     * value. The getter does not validate what is stored.
     */
    var theme: String get() = prefs.getString("theme", "system") ?: "system"; set(value) { prefs.edit().putString("theme", if (value in listOf("system", "light", "dark")) value else "system").putBoolean("manualDark", if (value == "system") manualDark else value == "dark").apply() }
    var manualDark: Boolean get() = prefs.getBoolean("manualDark", false); set(value) = prefs.edit().putBoolean("manualDark", value).apply()
    /**
     * Any stored theme other than "dark" or "light" follows the system flag passed in.
     */
    fun isDark(systemDark: Boolean): Boolean = when (theme) { "dark" -> true; "light" -> false; else -> systemDark }
    var keySound: Boolean get() = prefs.getBoolean("keySound", false); set(value) = prefs.edit().putBoolean("keySound", value).apply()
    var vibration: Boolean get() = prefs.getBoolean("vibration", true); set(value) = prefs.edit().putBoolean("vibration", value).apply()
    var lastChineseLanguage: Boolean get() = prefs.getBoolean("lastChineseLanguage", DEFAULT_CHINESE_LANGUAGE); set(value) = prefs.edit().putBoolean("lastChineseLanguage", value).apply()
    var autoChineseSpacing: Boolean get() = prefs.getBoolean("autoChineseSpacing", false); set(value) = prefs.edit().putBoolean("autoChineseSpacing", value).apply()
    /**
     * The size is clamped to 12..32 on both read and write, so an out-of-range stored value still
     * reads back inside the range.
     */
    var candidateTextSize: Int get() = prefs.getInt("candidateTextSize", 20).coerceIn(12, 32); set(value) = prefs.edit().putInt("candidateTextSize", value.coerceIn(12, 32)).apply()
    var expandedCandidateTextSize: Int get() = prefs.getInt("expandedCandidateTextSize", 18).coerceIn(12, 32); set(value) = prefs.edit().putInt("expandedCandidateTextSize", value.coerceIn(12, 32)).apply()
    /**
     * The value is clamped to 1..100 only when written; reads return the stored value unchanged.
     */
    var vibrationStrength: Int get() = prefs.getInt("vibrationStrength", DEFAULT_VIBRATION_STRENGTH); set(value) = prefs.edit().putInt("vibrationStrength", value.coerceIn(1, 100)).apply()
    /** 数字/符号侧标模式：all=数字+符号，digits=仅数字（默认），hidden=隐藏。 */
    var symbolHints: String get() = (prefs.getString("symbolHints", DEFAULT_SYMBOL_HINTS) ?: DEFAULT_SYMBOL_HINTS).let { if (it in symbolHintModes) it else DEFAULT_SYMBOL_HINTS }; set(value) = prefs.edit().putString("symbolHints", if (value in symbolHintModes) value else DEFAULT_SYMBOL_HINTS).apply()
    var longPressSymbols: Boolean get() = prefs.getBoolean("longPressSymbols", true); set(value) = prefs.edit().putBoolean("longPressSymbols", value).apply()
    /** 长按触发延迟（毫秒）。 */
    var longPressDelay: Int get() = prefs.getInt("longPressDelay", 400); set(value) = prefs.edit().putInt("longPressDelay", value.coerceIn(150, 1500)).apply()
    /** 左右滑动删除字符。 */
    var swipeDelete: Boolean get() = prefs.getBoolean("swipeDelete", true); set(value) = prefs.edit().putBoolean("swipeDelete", value).apply()
    /** 四码时自动上屏。 */
    var fourCodeAutoCommit: Boolean get() = prefs.getBoolean("fourCodeAutoCommit", false); set(value) = prefs.edit().putBoolean("fourCodeAutoCommit", value).apply()
    /** 英文输入时显示前缀补全候选。 */
    var englishCompletion: Boolean get() = prefs.getBoolean("englishCompletion", true); set(value) = prefs.edit().putBoolean("englishCompletion", value).apply()
    var fuzzyPinyin: Boolean get() = prefs.getBoolean("fuzzyPinyin", true); set(value) = prefs.edit().putBoolean("fuzzyPinyin", value).apply()
    /**
     * Ids not listed in fuzzyPairIds are dropped on both read and write. If the key is absent,
     * defaultFuzzyPairIds is used. Writing an empty set stores an empty set, which reads back as
     * empty rather than as the defaults.
     */
    var fuzzyPairs: Set<String>
        get() {
            // filter builds a new collection, so callers never receive the set object returned by
            // SharedPreferences.
            val stored = prefs.getStringSet("fuzzyPairs", defaultFuzzyPairIds) ?: defaultFuzzyPairIds
            return stored.filter { it in fuzzyPairIds }.toSet()
        }
        set(value) {
            prefs.edit().putStringSet("fuzzyPairs", value.filter { it in fuzzyPairIds }.toSet()).apply()
        }
    var aiAutoApply: Boolean get() = prefs.getBoolean("aiAutoApply", false); set(value) = prefs.edit().putBoolean("aiAutoApply", value).apply()
    /**
     * Under the SharedPreferences contract, writing null with putString removes the key, so the
     * getter then returns null.
     */
    var lastCustomAiPresetId: String?
        get() = prefs.getString("lastCustomAiPresetId", null)
        set(value) = prefs.edit().putString("lastCustomAiPresetId", value).apply()
    /**
     * Any stored or given value other than "ai" is treated as "offline".
     */
    var voiceMode: String get() = when (prefs.getString("voiceMode", "offline")) { "ai" -> "ai"; else -> "offline" }; set(value) = prefs.edit().putString("voiceMode", if (value == "ai") "ai" else "offline").apply()
    var voiceAutoTranslate: Boolean get() = prefs.getBoolean("voiceAutoTranslate", true); set(value) = prefs.edit().putBoolean("voiceAutoTranslate", value).apply()
    var translationSource: String get() = prefs.getString("translationSource", "auto") ?: "auto"; set(value) = prefs.edit().putString("translationSource", value).apply()
    var translationTarget: String get() = prefs.getString("translationTarget", "en") ?: "en"; set(value) = prefs.edit().putString("translationTarget", value).apply()
    /**
     * The limit is clamped to 1..1000 only on write; the read default is 30.
     */
    var clipboardLimit: Int get() = prefs.getInt("clipboardLimit", 30); set(value) = prefs.edit().putInt("clipboardLimit", value.coerceIn(1, 1000)).apply()
    /**
     * This write uses a synchronous commit. If the commit reports failure, check throws
     * IllegalStateException, so the caller learns the value was not saved before going on. The
     * message asks the user to check free space and try again.
     */
    internal var lastClipboardToken: Long
        get() = prefs.getLong("lastClipboardToken", 0L)
        set(value) = check(prefs.edit().putLong("lastClipboardToken", value).commit()) {
            "无法保存剪贴板清空保护，操作尚未完成。请检查可用空间后重试。"
        }
    /**
     * Pins are stored as one comma-separated string. On read, unknown ids and later duplicates are
     * dropped and the first-seen order is kept. For example, "emoji,ai,emoji,foo" reads as [emoji,
     * ai]. A stored "" splits to [""], which is then filtered out, giving an empty list.
     */
    var toolbarPins: List<String>
        get() {
            val value = prefs.getString("toolbarPins", defaultPins.joinToString(",")) ?: ""
            return value.split(',').filter { it in availablePins }.distinct()
        }
        set(value) = prefs.edit().putString("toolbarPins", value.filter { it in availablePins }.distinct().joinToString(",")).apply()

    /**
     * All sizes and offsets are in dp. The constructor defaults here are the fallbacks for any
     * field that defaultLayoutProfile does not set.
     */
    data class LayoutProfile(
        val heightDp: Int = 260, val sideGapDp: Int = 0, val bottomGapDp: Int = 0,
        val floating: Boolean = false, val floatingXDp: Int = 0, val floatingYDp: Int = 0,
        val floatingWidthDp: Int = 340, val floatingHeightDp: Int = 260,
        val split: Boolean = false, val splitGapDp: Int = 60
    )

    /**
     * Each field missing from the stored JSON falls back to the default for this particular
     * outer/landscape combination. Values read are not clamped.
     */
    fun profile(outer: Boolean, landscape: Boolean): LayoutProfile {
        val default = defaultLayoutProfile(outer, landscape)
        val json = try { JSONObject(prefs.getString(profileKey(outer, landscape), "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
        return LayoutProfile(
            json.optInt("heightDp", default.heightDp), json.optInt("sideGapDp", default.sideGapDp), json.optInt("bottomGapDp", default.bottomGapDp),
            json.optBoolean("floating", default.floating), json.optInt("floatingXDp", default.floatingXDp), json.optInt("floatingYDp", default.floatingYDp),
            json.optInt("floatingWidthDp", default.floatingWidthDp), json.optInt("floatingHeightDp", default.floatingHeightDp),
            json.optBoolean("split", default.split), json.optInt("splitGapDp", default.splitGapDp)
        )
    }

    /**
     * Each number is clamped before saving. For example, a heightDp of 900 is stored as 700, and a
     * floatingWidthDp of 100 is stored as 220.
     */
    fun saveProfile(outer: Boolean, landscape: Boolean, profile: LayoutProfile) {
        val json = JSONObject()
            .put("heightDp", profile.heightDp.coerceIn(200, 700)).put("sideGapDp", profile.sideGapDp.coerceIn(0, 300)).put("bottomGapDp", profile.bottomGapDp.coerceIn(0, 300))
            .put("floating", profile.floating).put("floatingXDp", profile.floatingXDp.coerceIn(0, 2000)).put("floatingYDp", profile.floatingYDp.coerceIn(0, 2000))
            .put("floatingWidthDp", profile.floatingWidthDp.coerceIn(220, 1600)).put("floatingHeightDp", profile.floatingHeightDp.coerceIn(200, 700))
            .put("split", profile.split).put("splitGapDp", profile.splitGapDp.coerceIn(0, 180))
        prefs.edit().putString(profileKey(outer, landscape), json.toString()).apply()
    }

    /**
     * This produces keys such as "profile_outer_landscape" and "profile_inner_portrait", one per
     * combination.
     */
    private fun profileKey(outer: Boolean, landscape: Boolean): String =
        "profile_${if (outer) "outer" else "inner"}_${if (landscape) "landscape" else "portrait"}"

    companion object {
        const val DEFAULT_CHINESE_LANGUAGE = true
        const val DEFAULT_SYMBOL_HINTS = "digits"
        const val DEFAULT_VIBRATION_STRENGTH = 10
        /**
         * These are the only ids that fuzzyPairs keeps on read or write.
         */
        val fuzzyPairIds = listOf("zh_z", "ch_c", "sh_s", "n_l", "r_l", "f_h", "an_ang", "en_eng", "in_ing")
        val defaultFuzzyPairIds = setOf("r_l", "en_eng", "in_ing")
        /**
         * These ids must match the keys produced by ThemeTokens.asMap; setThemeToken rejects any
         * id not listed here.
         */
        val themeTokenIds = listOf("keyboardBackground", "normalKeyBackground", "specialKeyBackground", "text", "hint", "toolbarIcon", "candidate", "candidateSelected", "accent", "enterText", "preedit", "divider", "specialKeyText", "selectedKeyBackground", "selectedKeyText")
        private val symbolHintModes = setOf("all", "digits", "hidden")
        /**
         * The pattern has no alpha channel and no three-digit short form.
         */
        private val opaqueHex = Regex("#[0-9a-fA-F]{6}")
        val defaultPins = listOf("floating", "clipboard", "quickedit", "emoji", "voice")
        /**
         * These are the only ids that toolbarPins keeps; defaultPins must be drawn from this list
         * to survive filtering.
         */
        val availablePins = listOf("ai", "translate", "clipboard", "phrases", "voice", "quickedit", "emoji", "layout", "floating", "split", "theme", "dictionary", "english_dictionary", "settings")
        /**
         * The four combinations differ only in heightDp and sideGapDp. Floating and split fields
         * come from the LayoutProfile constructor defaults.
         */
        internal fun defaultLayoutProfile(outer: Boolean, landscape: Boolean): LayoutProfile = when {
            outer && landscape -> LayoutProfile(heightDp = 210, sideGapDp = 0, bottomGapDp = 0)
            outer -> LayoutProfile(heightDp = 285, sideGapDp = 0, bottomGapDp = 0)
            landscape -> LayoutProfile(heightDp = 240, sideGapDp = 120, bottomGapDp = 0)
            else -> LayoutProfile(heightDp = 270, sideGapDp = 20, bottomGapDp = 0)
        }

        /**
         * Several tokens share one value within a mode: text, toolbarIcon, candidate and
         * specialKeyText use textColor, and candidateSelected, accent, preedit and
         * selectedKeyBackground use accentColor. In dark mode, divider reuses the special key
         * background.
         */
        fun defaultThemeTokens(dark: Boolean): ThemeTokens {
            val textColor = if (dark) "#F0F4FC" else "#17283E"
            val accentColor = if (dark) "#88BFFF" else "#007AFF"
            val specialKeyColor = if (dark) "#3D5164" else "#D0D2D9"
            return ThemeTokens(
                keyboardBackground = if (dark) "#172029" else "#EFEFF1",
                normalKeyBackground = if (dark) "#303D49" else "#FFFFFF",
                specialKeyBackground = specialKeyColor,
                text = textColor,
                hint = if (dark) "#AFBED0" else "#65788E",
                toolbarIcon = textColor,
                candidate = textColor,
                candidateSelected = accentColor,
                accent = accentColor,
                enterText = if (dark) "#17283E" else "#FFFFFF",
                preedit = accentColor,
                divider = if (dark) specialKeyColor else "#CFD8DB",
                specialKeyText = textColor,
                selectedKeyBackground = accentColor,
                selectedKeyText = if (dark) "#17283E" else "#FFFFFF"
            )
        }
    }
}
