/*
 * Peak limiter for the TX path, run last after the TX gain. The gain drops at once when a sample
 * would pass the ceiling and recovers toward unity within about 100-200 ms; below the ceiling at
 * unity gain, samples pass unchanged.
 */
package com.norritec.dvs.audio

/** Limiter puncak TX: plafon ~0.95 full-scale, attack instan, release ~100-200 ms. */
internal class TxLimiterNormal {
    private val ceiling = 0.95 * 32767.0
    // Per-sample release coefficient (an 80 ms time constant at 8 kHz).
    private val release = 1.0 / (0.080 * AudioConstants.SAMPLE_RATE)
    private var gain = 1.0

    fun process(samples: ShortArray) {
        for (i in samples.indices) {
            val x = samples[i].toDouble()
            val a = kotlin.math.abs(x)
            if (a * gain > ceiling) gain = ceiling / a
            if (gain < 1.0) {
                samples[i] = (x * gain).toInt().coerceIn(-32768, 32767).toShort()
                // Recovers toward 1.0; the target sits slightly above 1 so the gain really gets there.
                gain = minOf(1.0, gain + (1.01 - gain) * release)
            }
        }
    }
}
