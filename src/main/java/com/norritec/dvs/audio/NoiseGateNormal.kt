/*
 * Gates noise on a frame in place, using the Normal baseline of threshold multiplier 1.8 and
 * minimum floor 50. These equal the initial field values, so configureForScreenMode() leaves the
 * gate unchanged while the scale is 1.0. Each frame's level is measured on a copy band-limited to
 * about 300–3400 Hz, compared against a slowly adapting noise floor, and turned into a smoothed
 * gain applied to the original samples.
 */
package com.norritec.dvs.audio

import kotlin.math.abs

/**
 * Varian NoiseGate untuk mode Normal: setelah configureForScreenMode(), baseline
 * pengali threshold 1.8 dan lantai minimum 50.
 */
internal class NoiseGateNormal {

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
     * Both baselines are multiplied by this value in applySensitivityScale; at 1.0 the active
     * values equal them.
     */
    @Volatile private var sensitivityScale = 1.0

    private val detectHighpass =
        BiquadFilter(designBiquad("highpass", VOCAL_LOW_HZ, AudioConstants.SAMPLE_RATE.toDouble(), 0.707))
    private val detectLowpass =
        BiquadFilter(designBiquad("lowpass", VOCAL_HIGH_HZ, AudioConstants.SAMPLE_RATE.toDouble(), 0.707))
    /**
     * The noise floor starts at 60 and, like the gate gain and the biquad states, persists across
     * frames, so calls must follow stream order.
     */
    private var noiseFloor = 60.0
    private var gateGain = 1.0
    private var detectBuf: ShortArray? = null

    // Slider sensitivitas: lantai gain saat gerbang menutup, dari 1.0 (off, pass-through
    // murni) di slider 0, turun ke 0.55 (baseline default) di slider 50, dan lebih turun
    // lagi ke 0.12 (reduksi agresif) di slider 100.
    @Volatile private var reductionMinGain = 0.55
    /**
     * Clamped to 0–100, this is piecewise linear through 1.0, 0.55 and 0.12; for example, 75 gives
     * 0.55 − 0.215 = 0.335.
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
        // Baseline Normal.
        baseThresholdMultiplier = THRESHOLD_MULTIPLIER_NORMAL
        baseFloorMinimal = FLOOR_MINIMAL_NORMAL
        applySensitivityScale()
    }

    private fun applySensitivityScale() {
        // Recomputed from the baseline rather than the current value, so repeated calls give the
        // same result.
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
        // A new detection buffer is made only when the frame size differs from the previous one.
        if (buf == null || buf.size != n) {
            buf = ShortArray(n)
            detectBuf = buf
        }
        // The filters work on the copy only; the caller's samples are scaled but never filtered.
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
            // The floor adapts by 3% per quiet frame, for example 60 → 59.4 at level 40. Frames at
            // or above 1.5× the floor, such as speech, do not raise it.
            noiseFloor = noiseFloor * 0.97 + level * 0.03
        }

        // For example, floor 60 gives 108; floor 20 gives 36, which is below 50, so the threshold
        // is 50.
        val threshold = maxOf(noiseFloor * thresholdMultiplier, floorMinimal)
        // The target gain is linear below the threshold; for example, min 0.55 and level 54 of 108
        // give 0.775.
        val targetGain = if (level >= threshold) 1.0
                         else reductionMinGain + (1.0 - reductionMinGain) * (level / threshold)

        // Gain smoothing: attack cepat (0.5/frame), release lebih pelan (0.85/frame).
        gateGain = if (targetGain > gateGain) gateGain * 0.5 + targetGain * 0.5
                   else gateGain * 0.85 + targetGain * 0.15

        // Smoothed gains of 0.98 or more skip scaling entirely.
        if (gateGain < 0.98) {
            val g = gateGain
            for (i in 0 until n) {
                samples[i] = (samples[i] * g).toInt().coerceIn(-32768, 32767).toShort()
            }
        }
    }
}
