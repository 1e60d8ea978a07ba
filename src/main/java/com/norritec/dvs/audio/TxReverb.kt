/*
 * Adds reverb in place to 16-bit sample blocks. Each sample feeds four parallel feedback combs,
 * which are averaged and then passed through two allpass stages, and a small share of the result
 * is mixed onto the dry sample. The delay lines keep their state across calls, so consecutive
 * blocks form one continuous tail. Any mode other than OFF or HALL uses the shorter comb set.
 */
package com.norritec.dvs.audio

/**
 * 双引擎混响：
 * - ROOM：Freeverb 4 路 Lowpass-Comb + 2 级 Schroeder Allpass，短延迟。
 * - HALL：同样的架构，但 comb 延迟拉长、反馈增大、lowpass damping 更低，
 *   产生更大声场、更长尾音。
 * - OFF：直通。
 *
 * Mix 规则：干信号为主，叠加少量混响。
 * - ROOM   wet=0.07
 * - HALL   wet=0.08
 */
class TxReverb(val mode: Int) {

    companion object {
        const val OFF = 0
        const val ROOM = 1
        const val HALL = 2
    }

    // 4 路 lowpass-feedback comb。延迟长度以 8 采样/ms 换算。
    private val combs = if (mode == HALL) {
        arrayOf(
            Comb((37.1 * 8.0).toInt(), fb = 0.70, damp = 0.35),
            Comb((41.3 * 8.0).toInt(), fb = 0.69, damp = 0.35),
            Comb((45.7 * 8.0).toInt(), fb = 0.68, damp = 0.35),
            Comb((49.9 * 8.0).toInt(), fb = 0.67, damp = 0.35),
        )
    } else {
        arrayOf(
            Comb((19.7 * 8.0).toInt(), fb = 0.52, damp = 0.45),
            Comb((22.3 * 8.0).toInt(), fb = 0.50, damp = 0.45),
            Comb((25.1 * 8.0).toInt(), fb = 0.49, damp = 0.45),
            Comb((27.9 * 8.0).toInt(), fb = 0.48, damp = 0.45),
        )
    }

    /**
     * The two stages have delays of 40 and 13 samples and run in this order.
     */
    private val allpasses = arrayOf(
        Allpass((5.0 * 8.0).toInt(), g = 0.5),
        Allpass((1.7 * 8.0).toInt(), g = 0.5),
    )

    // Wet gain: 乘在 comb 4 路平均后。HALL 略高。
    private val wet: Double = if (mode == HALL) 0.08 else 0.07

    fun process(samples: ShortArray) {
        if (mode == OFF) return
        for (i in samples.indices) {
            val x = samples[i].toDouble()
            var sum = 0.0
            for (c in combs) sum += c.process(x)
            var y = sum * 0.25  // 4 comb 平均
            for (ap in allpasses) y = ap.process(y)
            // Dry 主导 + wet 补尾音
            val out = (x + y * wet * 4.0).toInt()
            samples[i] = out.coerceIn(-32768, 32767).toShort()
        }
    }

    // ── Freeverb 组件 ────────────────────────────────────────

    /** 带低通反馈的 comb。damp ∈ (0,1)，越大高频越快衰减（声色越暗）。 */
    private class Comb(size: Int, private val fb: Double, private val damp: Double) {
        private val buf = DoubleArray(size)
        private var i = 0
        private var store = 0.0
        fun process(x: Double): Double {
            val out = buf[i]
            // store is a one-pole low-pass on the delayed output, so only the damped signal is fed
            // back into the line.
            store = out * (1 - damp) + store * damp
            buf[i] = x + store * fb
            if (++i == buf.size) i = 0
            return out
        }
    }

    /** Schroeder allpass：幅度平坦、只引入相位扩散。 */
    private class Allpass(size: Int, private val g: Double) {
        private val buf = DoubleArray(size)
        private var i = 0
        fun process(x: Double): Double {
            val bv = buf[i]
            val y = -x + bv
            buf[i] = x + bv * g
            if (++i == buf.size) i = 0
            return y
        }
    }
}
