/*
 * Runs audio through one second-order IIR section in Direct Form II Transposed, carrying z1 and z2
 * from each sample to the next, so one instance must see a single stream in order; process applies
 * processSample to a whole s16 buffer in place.
 */
package com.norritec.dvs.audio

import kotlin.ranges.coerceIn

/**
 * Filter IIR biquad — tepatnya **Direct Form II Transposed**. Hanya dua
 * register state (z1, z2), tidak ada buffer index circular.
 *
 * **Stateful**: setiap call [processSample] / [process] memperbarui z1/z2.
 * Instance baru = state baru (reset). 5 mul + 4 add per sample.
 *
 * Bebas dari Android/JNI: pure JVM-portable Kotlin.
 */
class BiquadFilter(coeffs: BiquadCoeffs) {
    private val b0 = coeffs.b0
    private val b1 = coeffs.b1
    private val b2 = coeffs.b2
    private val a1 = coeffs.a1
    private val a2 = coeffs.a2

    // Register state DF2T — diperbarui di tiap call.
    private var z1 = 0.0
    private var z2 = 0.0

    /** Jalankan 1 sample sinyal lewat filter (DF2T). Return Double untuk akurasi. */
    fun processSample(x: Double): Double {
        // z1 already holds the contributions of the previous two inputs and outputs, so y needs
        // only one new multiply.
        val y = b0 * x + z1
        // State untuk next call:
        z1 = b1 * x - a1 * y + z2
        z2 = b2 * x - a2 * y
        return y
    }

    /** Filter array samples in-place, hasil di-clamp ke rentang s16. */
    fun process(samples: ShortArray) {
        for (i in samples.indices) {
            val y = processSample(samples[i].toDouble())
            // Truncated toward zero, then clamped, e.g. 32800.9 becomes 32767.
            samples[i] = y.toInt().coerceIn(-32768, 32767).toShort()
        }
    }
}
