/*
 * Pitch voice effect for TX, keeping the frame length: samples go into a delay line read by two
 * taps half a window apart whose delays sweep at (1 - ratio) per sample, crossfaded with sin²
 * weights that sum to one. At 100 % the frame passes unchanged (the line is still fed).
 */
package com.norritec.dvs.audio

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin

/** Efek pitch TX: 60..180 %, 100 = tidak berubah. Panjang frame tetap. */
internal class TxPitchKin {
    private companion object {
        const val WINDOW = 400          // 50 ms at 8 kHz
        const val SIZE = 512            // delay line length (> WINDOW + 2)
    }

    @Volatile private var percent = 100
    private val buf = DoubleArray(SIZE)
    private var pos = 0
    private var phase = 0.0             // 0..1, where the first tap sits in the window

    fun setPercent(p: Int) { percent = p.coerceIn(60, 180) }

    fun reset() { buf.fill(0.0); pos = 0; phase = 0.0 }

    private fun tap(delay: Double): Double {
        val r = pos - 1 - delay
        val i = floor(r)
        val frac = r - i
        val a = buf[Math.floorMod(i.toInt(), SIZE)]
        val b = buf[Math.floorMod(i.toInt() + 1, SIZE)]
        return a + (b - a) * frac
    }

    fun process(samples: ShortArray) {
        val p = percent
        val step = (1.0 - p / 100.0) / WINDOW
        for (i in samples.indices) {
            buf[pos] = samples[i].toDouble()
            pos = (pos + 1) % SIZE
            if (p == 100) continue
            phase = (phase + step).let { it - floor(it) }
            val ph2 = (phase + 0.5).let { it - floor(it) }
            val w1 = sin(PI * phase).let { it * it }
            val y = tap(phase * WINDOW) * w1 + tap(ph2 * WINDOW) * (1.0 - w1)
            samples[i] = y.toInt().coerceIn(-32768, 32767).toShort()
        }
    }
}
