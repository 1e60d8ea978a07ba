/*
 * Rates how loud the band-limited signal in a block is and returns its peak as 0 to 100, without
 * altering the caller's samples.
 */
package com.norritec.dvs.audio

/**
 * 轻量人声电平检测：人声频带滤波后取峰值，换算为 0~100。
 */
internal class VocalActivityDetectorMini {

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
        // A peak of 16384 gives 50, a sample of -32768 gives 32768 which still maps to 100, and an
        // empty block gives 0.
        return (peak * 100 / 32767).coerceIn(0, 100)
    }

    companion object {
        // 人声频带
        private const val VOCAL_LOW_HZ = 300.0
        private const val VOCAL_HIGH_HZ = 3400.0
    }

}
