/*
 * Automatic level compressor for TX. Each frame's RMS feeds an envelope that rises fast and falls
 * slowly; above the threshold the level is reduced by the ratio, and a limited make-up gain is
 * added only for frames well above the background noise. Threshold and ratio grow with the
 * percent; the gain is ramped across the frame. At 0 the frame passes unchanged.
 */
package com.norritec.dvs.audio

import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

/** Kompresor level otomatis TX, persen 0..100, 0 = mati. */
internal class TxLeveler {
    private companion object {
        const val NOISE_DB = -50.0      // below this is background noise, which is not lifted
        const val SPEECH_DB = -40.0     // full make-up gain starts here
    }

    @Volatile private var percent = 0
    private var env = 0.0
    private var gain = 1.0

    fun setPercent(p: Int) { percent = p }

    fun reset() { env = 0.0; gain = 1.0 }

    fun process(samples: ShortArray) {
        val p = percent
        if (p == 0) { gain = 1.0; return }
        val k = p / 100.0
        var sum = 0.0
        for (s in samples) sum += s.toDouble() * s
        val rms = sqrt(sum / samples.size)
        env = if (rms > env) env * 0.3 + rms * 0.7 else env * 0.9 + rms * 0.1
        val levelDb = 20.0 * log10(maxOf(env, 1.0) / 32768.0)
        // Threshold -12..-30 dBFS, ratio 1.5..6, make-up at most 3..9 dB.
        val thrDb = -12.0 - 18.0 * k
        val ratio = 1.5 + 4.5 * k
        val makeupDb = minOf((-thrDb) * (1.0 - 1.0 / ratio) * 0.5, 3.0 + 6.0 * k)
        val reduceDb = if (levelDb > thrDb) (thrDb - levelDb) * (1.0 - 1.0 / ratio) else 0.0
        val lift = ((levelDb - NOISE_DB) / (SPEECH_DB - NOISE_DB)).coerceIn(0.0, 1.0)
        val target = 10.0.pow((reduceDb + makeupDb * lift) / 20.0)
        val start = gain
        val n = samples.size
        for (i in 0 until n) {
            val g = start + (target - start) * (i + 1) / n
            samples[i] = (samples[i] * g).toInt().coerceIn(-32768, 32767).toShort()
        }
        gain = target
    }
}
