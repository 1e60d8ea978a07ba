/*
 * Computes second-order filter coefficients from a filter kind, frequency, sample rate, Q and dB
 * gain with the Audio EQ Cookbook formulas, normalised so BiquadFilter can use them directly.
 */
package com.norritec.dvs.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Generate biquad coeffs (Audio EQ Cookbook):
 *
 *   - [kind] = "lowpass" / "highpass" / "peak" / "lowshelf" / "highshelf"
 *   - [freq] center/cutoff freq Hz; [q] bandwidth shape; [gainDb] dipakai peak/shelf
 *
 * Koefisien dinormalisasi terhadap a0. Kind lain → IllegalArgumentException.
 */
fun designBiquad(kind: String, freq: Double, fs: Double, q: Double = 0.707, gainDb: Double = 0.0): BiquadCoeffs {
    // Amplitude factor A from the dB gain, e.g. gainDb = 6 gives about 1.995 and gainDb = -2 about
    // 0.891; lowpass and highpass never read it.
    val a = 10.0.pow(gainDb / 40.0)
    // Normalised angular frequency in radians per sample, e.g. 2000 Hz at fs = 8000 gives π/2, so
    // cosW0 = 0.
    val w0 = 2.0 * PI * freq / fs
    val cosW0 = cos(w0); val sinW0 = sin(w0)
    // Bandwidth term; q = 0 divides by zero and makes every coefficient infinite.
    val alpha = sinW0 / (2.0 * q)
    return when (kind) {
        "lowpass" -> {
            val b0 = (1 - cosW0) / 2.0; val b1 = 1 - cosW0; val b2 = (1 - cosW0) / 2.0
            val a0 = 1 + alpha; val a1 = -2.0 * cosW0; val a2 = 1 - alpha
            // Every coefficient is divided by a0, so the leading denominator term becomes 1, which
            // BiquadCoeffs assumes by having no a0 field.
            BiquadCoeffs(b0/a0, b1/a0, b2/a0, a1/a0, a2/a0)
        }
        "highpass" -> {
            val b0 = (1 + cosW0) / 2.0; val b1 = -(1 + cosW0); val b2 = (1 + cosW0) / 2.0
            val a0 = 1 + alpha; val a1 = -2.0 * cosW0; val a2 = 1 - alpha
            BiquadCoeffs(b0/a0, b1/a0, b2/a0, a1/a0, a2/a0)
        }
        "peak" -> {
            val b0 = 1 + alpha * a; val b1 = -2.0 * cosW0; val b2 = 1 - alpha * a
            val a0 = 1 + alpha / a; val a1 = -2.0 * cosW0; val a2 = 1 - alpha / a
            BiquadCoeffs(b0/a0, b1/a0, b2/a0, a1/a0, a2/a0)
        }
        "lowshelf" -> {
            val sqAref = sqrt(a)
            val b0 = a * ((a + 1) - (a - 1) * cosW0 + 2 * sqAref * alpha)
            val b1 = 2 * a * ((a - 1) - (a + 1) * cosW0)
            val b2 = a * ((a + 1) - (a - 1) * cosW0 - 2 * sqAref * alpha)
            // c1, c2 and c3 act as a0, a1 and a2 in the shelf formulas; dividing by c1 gives the
            // same normalisation.
            val c1 = (a + 1) + (a - 1) * cosW0 + 2 * sqAref * alpha
            val c2 = -2 * ((a - 1) + (a + 1) * cosW0)
            val c3 = (a + 1) + (a - 1) * cosW0 - 2 * sqAref * alpha
            BiquadCoeffs(b0/c1, b1/c1, b2/c1, c2/c1, c3/c1)
        }
        "highshelf" -> {
            val sqAref = sqrt(a)
            val b0 = a * ((a + 1) + (a - 1) * cosW0 + 2 * sqAref * alpha)
            val b1 = -2 * a * ((a - 1) + (a + 1) * cosW0)
            val b2 = a * ((a + 1) + (a - 1) * cosW0 - 2 * sqAref * alpha)
            val c1 = (a + 1) - (a - 1) * cosW0 + 2 * sqAref * alpha
            val c2 = 2 * ((a - 1) - (a + 1) * cosW0)
            val c3 = (a + 1) - (a - 1) * cosW0 - 2 * sqAref * alpha
            BiquadCoeffs(b0/c1, b1/c1, b2/c1, c2/c1, c3/c1)
        }
        else -> throw IllegalArgumentException("kind tidak dikenal: $kind")
    }
}
