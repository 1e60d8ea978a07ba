/*
 * Echo voice effect for TX: a feedback delay of 150 ms plus 1 ms per percent (up to 250 ms),
 * whose mix and feedback grow with the percent. At 0 the frame passes unchanged.
 */
package com.norritec.dvs.audio

/** Efek echo TX: delay umpan balik 150..250 ms, persen 0..100, 0 = mati. */
internal class TxEchoKin {
    @Volatile private var percent = 0
    private val buf = DoubleArray(250 * AudioConstants.SAMPLE_RATE / 1000)
    private var pos = 0

    fun setPercent(p: Int) { percent = p.coerceIn(0, 100) }

    fun reset() { buf.fill(0.0); pos = 0 }

    fun process(samples: ShortArray) {
        val p = percent
        if (p == 0) return
        val k = p / 100.0
        val mix = 0.5 * k
        val fb = 0.55 * k
        val delay = (150 + p) * AudioConstants.SAMPLE_RATE / 1000
        for (i in samples.indices) {
            val x = samples[i].toDouble()
            val d = buf[(pos - delay + buf.size) % buf.size]
            buf[pos] = x + d * fb
            if (++pos == buf.size) pos = 0
            samples[i] = (x + d * mix).toInt().coerceIn(-32768, 32767).toShort()
        }
    }
}
