/*
 * Turns a block of 16-bit PCM audio into a loudness between 0 and 1 for display. It takes the RMS
 * in dBFS and maps it linearly, so -55 dB gives 0 and -10 dB gives 1. The byte overload reads
 * little-endian sample pairs.
 */
package io.secure.keyboard.voice

import kotlin.math.log10
import kotlin.math.sqrt

internal object VoiceLevel {
  fun measure(samples: ByteArray, offset: Int, count: Int): Float {
    // An odd trailing byte is ignored.
    val sampleCount = count / 2
    if (sampleCount == 0) return 0f
    var sum = 0.0
    repeat(sampleCount) { index ->
      val sample = ((samples[offset + index * 2 + 1].toInt() shl 8) or
          (samples[offset + index * 2].toInt() and 0xff)).toShort()
      val value = sample / 32768.0
      sum += value * value
    }
    // Flooring the RMS at 1e-5 keeps log10 finite and clamps to 0; RMS 0.1 is -20 dB, giving (−20
    // + 55) / 45 ≈ 0.78.
    return ((20 * log10(sqrt(sum / sampleCount).coerceAtLeast(1e-5)) + 55) / 45f)
        .toFloat()
        .coerceIn(0f, 1f)
  }

  fun measure(samples: ShortArray, offset: Int, count: Int): Float {
    if (count <= 0) return 0f
    var sum = 0.0
    for (index in offset until offset + count) {
      val value = samples[index] / 32768.0
      sum += value * value
    }
    return ((20 * log10(sqrt(sum / count).coerceAtLeast(1e-5)) + 55) / 45f)
        .toFloat()
        .coerceIn(0f, 1f)
  }
}
