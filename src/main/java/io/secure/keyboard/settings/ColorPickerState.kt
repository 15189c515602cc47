package io.secure.keyboard.settings

import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Framework-independent color-picker state: hex parsing, HSV tracking, and
 * HSV-to-RGB conversion.
 */
class ColorPickerState(original: String) {
    /** Complete restorable picker state, including free-form editor text. */
    data class Snapshot(
        val originalHex: String,
        val pendingHex: String,
        val rawHex: String,
        val hue: Float,
        val saturation: Float,
        val value: Float,
    )

    /**
     * An invalid starting color throws here, so originalHex and pendingHex always hold normalized
     * hex.
     */
    var pendingHex = normalizeHex(original)
        ?: throw IllegalArgumentException("Invalid original color")
        private set

    val originalHex = pendingHex
    var rawHex = originalHex
        private set

    var hue = 0f
        private set
    var saturation = 0f
        private set
    var value = 0f
        private set

    init {
        readRgb(originalHex)
    }

    val originalColor: Int
        get() = parseOpaque(originalHex)

    val pendingColor: Int
        get() = parseOpaque(pendingHex)

    val isValid: Boolean
        get() = normalizeHex(rawHex) != null

    /** Stores raw text so the field can show invalid input immediately. */
    fun typeHex(text: String): Boolean {
        rawHex = text
        // Invalid text stays in rawHex while pendingHex and HSV keep the last valid color.
        val normalized = normalizeHex(text) ?: return false
        pendingHex = normalized
        readRgb(normalized)
        return true
    }

    /** A hue ring only chooses hue; saturation and value stay where they are. */
    fun chooseHue(degrees: Float) {
        chooseHsv(degrees, saturation, value)
    }

    /** The rectangle axes: x is saturation and y is value; both update together. */
    fun chooseSaturationValue(saturation: Float, value: Float) {
        chooseHsv(hue, saturation, value)
    }

    fun chooseHsv(hue: Float, saturation: Float, value: Float) {
        this.hue = wrapHue(hue)
        this.saturation = unit(saturation)
        this.value = unit(value)
        val color = hsvToColor(this.hue, this.saturation, this.value)
        pendingHex = formatOpaque(color)
        // Keeps the editor text in step so confirmedHex returns the picked color.
        rawHex = pendingHex
    }

    /**
     * Confirms the editable text, not only the HSV point last chosen from a ring.
     * Returns null while the free-form text is invalid.
     */
    fun confirmedHex(): String? = normalizeHex(rawHex)

    /** Captures the current edits, including the raw editor text. */
    fun snapshot(): Snapshot = Snapshot(
        originalHex = originalHex,
        pendingHex = pendingHex,
        rawHex = rawHex,
        hue = hue,
        saturation = saturation,
        value = value,
    )

    private fun readRgb(hex: String) {
        val color = parseOpaque(hex)
        val red = ((color shr 16) and 0xff) / 255f
        val green = ((color shr 8) and 0xff) / 255f
        val blue = (color and 0xff) / 255f
        val highest = max(red, max(green, blue))
        val range = highest - min(red, min(green, blue))
        value = highest
        // For black, saturation keeps its previous value, and for grays (range 0) hue keeps its
        // previous value too, since neither is defined there.
        if (highest > 0f) {
            saturation = range / highest
        }
        if (range > 0f) {
            // The hue sector depends on which channel is highest.
            hue = wrapHue(60f * when (highest) {
                red -> ((green - blue) / range)
                green -> ((blue - red) / range) + 2f
                else -> ((red - green) / range) + 4f
            })
        }
    }

    companion object {
        private val opaqueHex = Regex("""#[0-9A-Fa-f]{6}""")

        /** Accepts exactly six case-insensitive hexadecimal digits after '#'. */
        fun normalizeHex(text: String): String? {
            val candidate = text.trim()
            // Uppercasing makes equal colors compare equal as strings.
            return candidate.takeIf(opaqueHex::matches)?.uppercase()
        }

        /** Rebuilds a picker from a snapshot; null if either stored color is invalid. */
        fun restore(snapshot: Snapshot): ColorPickerState? {
            val original = normalizeHex(snapshot.originalHex) ?: return null
            val pending = normalizeHex(snapshot.pendingHex) ?: return null
            return ColorPickerState(original).apply {
                typeHex(pending)
                // Set after typeHex so invalid free-form editor text survives a restore.
                rawHex = snapshot.rawHex
                // Stored HSV overrides the point derived from pending; a non-finite field keeps
                // the derived value instead.
                if (snapshot.hue.isFinite()) hue = wrapHue(snapshot.hue)
                if (snapshot.saturation.isFinite()) {
                    saturation = unit(snapshot.saturation)
                }
                if (snapshot.value.isFinite()) {
                    value = unit(snapshot.value)
                }
            }
        }

        fun wrapHue(value: Float): Float =
            if (value.isFinite()) ((value % 360f) + 360f) % 360f else 0f

        fun unit(value: Float): Float =
            if (value.isFinite()) value.coerceIn(0f, 1f) else 0f

        /** Converts a normalized hex color to an opaque ARGB int. */
        fun parseOpaque(hex: String): Int {
            // Expects normalized input; the six digits after '#' stay below 0x1000000, and alpha
            // is forced to FF.
            return 0xFF000000.toInt() or hex.substring(1).toInt(16)
        }

        /** RGB colors in this editor do not carry alpha, so formatting drops the alpha byte. */
        fun formatOpaque(color: Int): String {
            // Locale.ROOT keeps the digits ASCII; zero-padded uppercase output matches
            // normalizeHex.
            return String.format(Locale.ROOT, "#%06X", color and 0x00FFFFFF)
        }

        /** Converts hue in degrees and saturation/value in 0..1 to an opaque ARGB int. */
        fun hsvToColor(hue: Float, saturation: Float, value: Float): Int {
            // wrapHue keeps sector in 0 until 6, so index is 0..5 and else covers sector 5.
            val sector = wrapHue(hue) / 60f
            val normalizedSaturation = unit(saturation)
            val normalizedValue = unit(value)
            // Example: hue 30, saturation 1, value 1 gives sector 0.5, index 0, fraction 0.5 and t
            // 0.5, so RGB (1, 0.5, 0) rounds to #FF8000.
            val index = floor(sector).toInt()
            val fraction = sector - index
            val p = normalizedValue * (1f - normalizedSaturation)
            val q = normalizedValue * (1f - normalizedSaturation * fraction)
            val t = normalizedValue * (1f - normalizedSaturation * (1f - fraction))
            val rgbColor = when (index) {
                0 -> floatArrayOf(normalizedValue, t, p)
                1 -> floatArrayOf(q, normalizedValue, p)
                2 -> floatArrayOf(p, normalizedValue, t)
                3 -> floatArrayOf(p, q, normalizedValue)
                4 -> floatArrayOf(t, p, normalizedValue)
                else -> floatArrayOf(normalizedValue, p, q)
            }
            val red = (rgbColor[0] * 255f).roundToInt()
            val green = (rgbColor[1] * 255f).roundToInt()
            val blue = (rgbColor[2] * 255f).roundToInt()
            return 0xFF000000.toInt() or (red shl 16) or (green shl 8) or blue
        }
    }
}
