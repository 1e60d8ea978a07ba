/*
 * Low-pass filters and downsamples a high-rate 16-bit stream by an integer factor in one pass. It
 * builds the FIR taps once at construction and keeps a sample history across process calls.
 */
package com.norritec.dvs.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Decimator FIR — turun-sampling `8000 × factor` Hz → 8 kHz ([factor] >= 2).
 * Anti-alias LPF windowed-sinc (window Blackman, cutoff 3.5 kHz) digabung
 * dengan downsample jadi 1 op.
 *
 * Stateful (history FIR + position).
 */
class Decimator(private val factor: Int) {
    companion object {
        private const val TAPS_PER_PHASE = 16
        private const val CUTOFF_HZ = 3500.0
    }

    init {
        // A factor below 2 throws IllegalArgumentException at construction.
        require(factor >= 2)
    }

    private val taps: FloatArray = run {
        // FIR anti-alias LPF — windowed-sinc (Blackman).
        // Tap count TAPS_PER_PHASE × factor + 1.
        val n = TAPS_PER_PHASE * factor + 1
        val fs = AudioConstants.SAMPLE_RATE.toDouble() * factor  // Fs in high-rate domain (48000 for factor 6)
        // Cutoff as a fraction of the high rate, e.g. 3500 / 48000 ≈ 0.073 for factor 6.
        val fc = CUTOFF_HZ / fs
        val center = (n - 1) / 2.0
        val t = FloatArray(n); var sum = 0.0
        for (i in 0 until n) {
            val x = i - center
            // At the centre sin(...)/(πx) is 0/0, so its limit 2·fc is used.
            val sinc = if (x == 0.0) 2.0 * fc else sin(2.0 * PI * fc * x) / (PI * x)
            // Blackman window.
            val w = 0.42 - 0.5 * cos(2.0 * PI * i / (n - 1)) + 0.08 * cos(4.0 * PI * i / (n - 1))
            t[i] = (sinc * w).toFloat(); sum += sinc * w
        }
        // Normalise DC gain = 1 (LPF passband unity).
        for (i in 0 until n) t[i] = (t[i] / sum).toFloat()
        t
    }
    /**
     * Each sample is stored at pos and at pos + m, so hist[pos until pos + m] always holds the
     * last m samples, oldest first, with no wrap check in the inner loop.
     */
    private val hist = FloatArray(taps.size * 2)  // double-buffered ring history
    private var pos = 0

    /** Process INPUT high-rate samples → produce DECIMATED output ke [output]
     *  (1 sample per [factor] input). Berhenti begitu [output] penuh. */
    fun process(input: ShortArray, output: ShortArray) {
        val m = taps.size
        var inIdx = 0; var outIdx = 0
        while (inIdx < input.size) {
            // Push input sample ke history (double-buffered ring).
            hist[pos] = input[inIdx].toFloat()
            hist[pos + m] = input[inIdx].toFloat()
            pos = if (pos + 1 == m) 0 else pos + 1
            inIdx++
            // Decimate: produce 1 output per `factor` input samples.
            if (inIdx % factor == 0) {
                var acc = 0f
                // The taps are symmetric, so weighting oldest-first gives the same sum as a
                // textbook convolution.
                for (i in 0 until m) acc += taps[i] * hist[pos + i]
                output[outIdx++] = acc.toInt().coerceIn(-32768, 32767).toShort()
                // Returns as soon as output is full; any remaining input is not pushed into the
                // history.
                if (outIdx == output.size) return
            }
        }
    }

}
