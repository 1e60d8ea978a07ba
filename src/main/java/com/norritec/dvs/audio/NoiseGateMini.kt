/*
 * Gates noise on a frame in place. It band-limits a copy of the frame with 8 kHz high-pass and
 * low-pass biquads, takes the mean absolute value as the level, and tracks a slowly moving noise
 * floor. When the level is below a threshold of floor × multiplier (never below floorMinimal), the
 * gain falls toward reductionMinGain, with fast attack and slow release. The Mini baseline of 1.1
 * and 25 applies only after configureForScreenMode(); until then the fields hold the Normal
 * values.
 */
package com.norritec.dvs.audio

import kotlin.math.abs

/**
 * Varian NoiseGate untuk mode Mini: setelah configureForScreenMode(), baseline
 * pengali threshold 1.1 dan lantai minimum 25 (Normal: 1.8 dan 50).
 */
internal class NoiseGateMini {

    companion object {
        const val THRESHOLD_MULTIPLIER_MINI = 1.1
        const val THRESHOLD_MULTIPLIER_NORMAL = 1.8
        private const val FLOOR_MINIMAL_MINI = 25.0
        private const val FLOOR_MINIMAL_NORMAL = 50.0

        private const val VOCAL_HIGH_HZ = 3400.0
        private const val VOCAL_LOW_HZ = 300.0
    }

    // Nilai aktif saat ini — diset lewat configureForScreenMode(); volatile agar
    // aman dibaca dari thread audio tanpa lock.
    @Volatile var thresholdMultiplier = THRESHOLD_MULTIPLIER_NORMAL
    @Volatile private var floorMinimal = FLOOR_MINIMAL_NORMAL

    // ★ Baseline per-layar ★ — disimpan terpisah dari nilai aktif agar pengali
    // sensitivitas selalu diterapkan ke baseline yang sama, bukan ke hasil
    // pengali sebelumnya (mencegah efek bertumpuk).
    @Volatile private var baseThresholdMultiplier = THRESHOLD_MULTIPLIER_NORMAL
    @Volatile private var baseFloorMinimal = FLOOR_MINIMAL_NORMAL
    /**
     * applySensitivityScale multiplies both baselines by this value; at 1.0 the active values
     * equal the baseline.
     */
    @Volatile private var sensitivityScale = 1.0

    private val detectHighpass =
        BiquadFilter(designBiquad("highpass", VOCAL_LOW_HZ, AudioConstants.SAMPLE_RATE.toDouble(), 0.707))
    private val detectLowpass =
        BiquadFilter(designBiquad("lowpass", VOCAL_HIGH_HZ, AudioConstants.SAMPLE_RATE.toDouble(), 0.707))
    /**
     * The noise floor, gate gain and filter states all carry over between calls, so frames must
     * arrive in stream order.
     */
    private var noiseFloor = 60.0
    private var gateGain = 1.0
    private var detectBuf: ShortArray? = null

    // Slider sensitivitas: lantai gain saat gerbang menutup, dari 1.0 (off, pass-through
    // murni) di slider 0, turun ke 0.55 (baseline default) di slider 50, dan lebih turun
    // lagi ke 0.12 (reduksi agresif) di slider 100.
    @Volatile private var reductionMinGain = 0.55
    /**
     * Worked values: 0 → 1.0, 25 → 0.775, 50 → 0.55, 75 → 0.335, 100 → 0.12. Out-of-range input is
     * clamped first, and only the closed-gate gain changes.
     */
    fun setSensitivity(percent: Int) {
        val p = percent.coerceIn(0, 100).toDouble()
        reductionMinGain = if (p <= 50.0) {
            1.0 - (p / 50.0) * 0.45
        } else {
            0.55 - ((p - 50.0) / 50.0) * 0.43
        }
    }

    fun configureForScreenMode() {
        // Baseline Mini: gerbang lebih ringan dari Normal.
        baseThresholdMultiplier = THRESHOLD_MULTIPLIER_MINI
        baseFloorMinimal = FLOOR_MINIMAL_MINI
        applySensitivityScale()
    }

    private fun applySensitivityScale() {
        // Both values are derived from the stored baseline each time, so repeated calls never
        // compound.
        thresholdMultiplier = baseThresholdMultiplier * sensitivityScale
        floorMinimal = baseFloorMinimal * sensitivityScale
    }

    /**
     * Gerbang derau in-place: level dideteksi di pita 300–3400 Hz, lalu sampel
     * diredam sesuai gain gerbang.
     */
    fun process(samples: ShortArray) {
        val n = samples.size
        if (n == 0) return

        var buf = detectBuf
        // The scratch buffer is reallocated only when the frame length changes.
        if (buf == null || buf.size != n) {
            buf = ShortArray(n)
            detectBuf = buf
        }
        // Filtering runs on the copy, so band-limiting affects detection only, never the output
        // audio.
        System.arraycopy(samples, 0, buf, 0, n)
        detectHighpass.process(buf)
        detectLowpass.process(buf)
        var sum = 0.0
        for (s in buf) {
            sum += abs(s.toInt())
        }
        val level = sum / n

        // Lantai noise bergerak LAMBAT, hanya saat bukan bicara
        // (level < 1.5x lantai sekarang).
        if (level < noiseFloor * 1.5) {
            // This is a 3% moving average; for example, floor 60 with level 40 gives 59.4. Frames
            // at 1.5× the floor or louder leave it unchanged.
            noiseFloor = noiseFloor * 0.97 + level * 0.03
        }

        // For example, floor 60 × 1.1 = 66 beats 25; floor 20 × 1.1 = 22 falls under 25, so 25 is
        // used.
        val threshold = maxOf(noiseFloor * thresholdMultiplier, floorMinimal)
        // Below the threshold the target gain rises linearly from reductionMinGain at zero level
        // to 1.0 at the threshold; for example, min 0.55 and level 33 of 66 give 0.775.
        val targetGain = if (level >= threshold) 1.0
                         else reductionMinGain + (1.0 - reductionMinGain) * (level / threshold)

        // Gain smoothing: attack cepat (0.5/frame), release lebih pelan (0.85/frame).
        gateGain = if (targetGain > gateGain) gateGain * 0.5 + targetGain * 0.5
                   else gateGain * 0.85 + targetGain * 0.15

        // Gains of 0.98 or more leave the samples untouched.
        if (gateGain < 0.98) {
            val g = gateGain
            for (i in 0 until n) {
                // toInt truncates toward zero; since g is below 1 the clamp only guards the range.
                samples[i] = (samples[i] * g).toInt().coerceIn(-32768, 32767).toShort()
            }
        }
    }
}
