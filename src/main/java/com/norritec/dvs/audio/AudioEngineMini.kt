/*
 * Sample-level helpers for a voice path: decoding a little-endian PCM byte frame into shorts,
 * running it through an EQ chain, scaling gain, reading the peak level as 0–100 and encoding back
 * to bytes. Only the EQ chain keeps state between calls, so a chain must be kept and fed frames in
 * stream order; the other helpers are pure array work.
 */
package com.norritec.dvs.audio

import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.ranges.coerceIn

/*
 * Fungsi murni engine untuk flavor `mini` — **tanpa dependency Android/JNI**,
 * cuma array & primitif.
 */

/** Jalankan samples lewat chain [BiquadFilter] in-place, hasil di-clamp ke rentang s16. */
private fun processEqChain(chain: List<BiquadFilter>, samples: ShortArray) {
    // Each sample passes through every filter before clamping, so intermediate stages stay in
    // Double and only the final value is clipped.
    for (i in samples.indices) {
        var x = samples[i].toDouble()
        for (f in chain) x = f.processSample(x)
        // toInt truncates toward zero before the clamp, e.g. 40000.7 becomes 32767 and -12.9
        // becomes -12.
        samples[i] = x.toInt().coerceIn(-32768, 32767).toShort()
    }
}

/**
 * Factory chain EQ voice preset DMR:
 *
 * 1. **Low-shelf 250 Hz** — gain [bassGainDb].
 * 2. **High-pass 130 Hz**.
 * 3. **Peak -2 dB @ 1 kHz, Q=1**.
 * 4. **Peak @ 1.5 kHz, Q=0.8** — gain [midGainDb], dilewati kalau 0 dB.
 * 5. **Peak +3 dB @ 2 kHz, Q=1**.
 * 6. **High-shelf 3200 Hz** — gain [trebleGainDb].
 *
 * Tiap chain baru = state filter baru.
 */
private fun makeVoiceEqChain(
    bassGainDb: Double = 3.0,      // low-shelf 250 Hz (warmth)
    trebleGainDb: Double = 2.0,    // high-shelf 3200 Hz (air)
    midGainDb: Double = 0.0        // peak boost @ 1500 Hz (helper — 0 = off)
): List<BiquadFilter> {
    val fs = AudioConstants.SAMPLE_RATE.toDouble()
    val chain = ArrayList<BiquadFilter>(6)
    // 1) Low-shelf 250 Hz — boost low-end (warmth)
    chain += BiquadFilter(designBiquad("lowshelf", 250.0, fs, gainDb = bassGainDb))
    // 2) High-pass 130 Hz
    chain += BiquadFilter(designBiquad("highpass", 130.0, fs))
    // 3) Notch -2 dB @ 1 kHz — cegah over-emphasize fundamental
    chain += BiquadFilter(designBiquad("peak", 1000.0, fs, q = 1.0, gainDb = -2.0))
    // 4) Mid peak @ 1500 Hz (helper, OFF default — 0 dB = bypass)
    if (midGainDb != 0.0) {
        chain += BiquadFilter(designBiquad("peak", 1500.0, fs, q = 0.8, gainDb = midGainDb))
    }
    // 5) Boost @ 2 kHz — presence boost
    chain += BiquadFilter(designBiquad("peak", 2000.0, fs, q = 1.0, gainDb = 3.0))
    // 6) High-shelf @ 3200 Hz — treble/air boost
    chain += BiquadFilter(designBiquad("highshelf", 3200.0, fs, gainDb = trebleGainDb))
    // Each call creates filters with zeroed state, so one chain should serve only one continuous
    // stream.
    return chain
}


/**
 * Konversi byte-array PCM 16-bit little-endian ke ShortArray.
 */
private fun fillShortsFromBytes(bytes: ByteArray, out: ShortArray) {
    val buf = ByteBuffer.wrap(bytes).order(AudioConstants.BYTE_ORDER)
    // Absolute reads at byte offset i*2; bytes needs at least 2 × out.size bytes or getShort
    // throws IndexOutOfBoundsException.
    for (i in out.indices) out[i] = buf.getShort(i * 2)
}

/** Konversi ShortArray ke byte-array PCM 16-bit little-endian. */
private fun fillBytesFromShorts(shorts: ShortArray, out: ByteArray) {
    val buf = ByteBuffer.wrap(out).order(AudioConstants.BYTE_ORDER)
    // Relative writes from position 0; out needs at least 2 × shorts.size bytes or putShort throws
    // BufferOverflowException.
    for (s in shorts) buf.putShort(s)
}

/** Gain dengan array baru; gain=1.0 return input apa adanya. */
private fun scaleGain(samples: ShortArray, gain: Float): ShortArray {
    if (gain == 1.0f) return samples
    val out = ShortArray(samples.size)
    for (i in samples.indices) {
        // The product is a Float and is clamped, e.g. 20000 × 1.5 = 30000 stays, 30000 × 1.5 =
        // 45000 becomes 32767.
        out[i] = (samples[i] * gain).toInt().coerceIn(-32768, 32767).toShort()
    }
    return out
}

/**
 * Overload pre-allocated — skip ShortArray(size) allocation di hot path.
 * Buffer harus >= samples.size. Gain=1.0 return input apa adanya.
 */
private fun scaleGain(samples: ShortArray, gain: Float, out: ShortArray): ShortArray {
    // With gain 1.0 the out buffer is left untouched and the input comes back, so callers must use
    // the return value.
    if (gain == 1.0f) return samples
    for (i in samples.indices) {
        out[i] = (samples[i] * gain).toInt().coerceIn(-32768, 32767).toShort()
    }
    return out
}

/**
 * Hitung peak abs sample PCM s16, dinormalisasi ke 0-100.
 *
 * Full-scale (peak 32767) → 100. Hening → 0.
 */
private fun computeLevel(samples: ShortArray): Int {
    var peak = 0
    for (s in samples) {
        val a = abs(s.toInt())
        if (a > peak) peak = a
    }
    // Integer division, e.g. peak 16384 gives 1638400 / 32767 = 50; a -32768 sample gives 32768,
    // which still yields 100.
    return (peak * 100 / 32767).coerceIn(0, 100)
}
