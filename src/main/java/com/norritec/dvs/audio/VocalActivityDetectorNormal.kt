/*
 * Measures the peak of a block after high-pass and low-pass filtering on a private copy, scaled to
 * 0 to 100 for a level display.
 */
package com.norritec.dvs.audio

/**
 * 灵敏层级 Normal — 人声频带滤波后取峰值，换算为 0~100。
 */
internal class VocalActivityDetectorNormal {

    // 人声频带分析滤波器，只作用于分析副本，不影响原始 samples。
    // - HP 300Hz: 滤掉低频
    // - LP 3400Hz: 滤掉高频
    private val bandHighpass = BiquadFilter(
        designBiquad("highpass", VOCAL_LOW_HZ, AudioConstants.SAMPLE_RATE.toDouble(), 0.707)
    )
    private val bandLowpass = BiquadFilter(
        designBiquad("lowpass", VOCAL_HIGH_HZ, AudioConstants.SAMPLE_RATE.toDouble(), 0.707)
    )
    private var detectBuf: ShortArray? = null

    /**
     * 0~100 vocal level — 用于 UI 绘条。仅使用分析路径（不影响送出音频）。
     */
    fun vocalLevel(samples: ShortArray): Int {
        val n = samples.size
        // 分析用副本 → 滤 → 峰值
        if (detectBuf == null || detectBuf!!.size != n) detectBuf = ShortArray(n)
        System.arraycopy(samples, 0, detectBuf!!, 0, n)
        bandHighpass.process(detectBuf!!)
        bandLowpass.process(detectBuf!!)
        var peak = 0
        for (s in detectBuf!!) {
            val a = kotlin.math.abs(s.toInt())
            if (a > peak) peak = a
        }
        // Integer math truncates, so a peak of 3277 gives 10, and a -32768 input still yields 100.
        return (peak * 100 / 32767).coerceIn(0, 100)
    }

    companion object {
        // 人声频带
        private const val VOCAL_LOW_HZ = 300.0
        private const val VOCAL_HIGH_HZ = 3400.0
    }

}
