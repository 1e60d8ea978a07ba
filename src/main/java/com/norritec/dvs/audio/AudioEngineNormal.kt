/*
 * Same sample helpers as the mini engine: PCM bytes are unpacked to shorts, filtered through a
 * stateful voice EQ chain, gain-scaled, measured for peak level and packed back, all on plain
 * arrays. A chain's filters remember the previous samples, so a chain belongs to one stream fed in
 * order.
 */
package com.norritec.dvs.audio

import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.ranges.coerceIn

/*
 * Fungsi murni engine untuk flavor `normal` — **tanpa dependency Android/JNI**,
 * cuma array & primitif.
 */

/**
 * Jalankan samples lewat chain [BiquadFilter] in-place, hasil di-clamp ke rentang s16.
 */
private fun processEqChain(chain: List<BiquadFilter>, samples: ShortArray) {
    for (i in samples.indices) {
        var x = samples[i].toDouble()
        // The whole chain runs in Double per sample, so no clipping happens between stages.
        for (f in chain) x = f.processSample(x)
        // Truncation toward zero then clamping, e.g. -33000.4 becomes -32768 and 99.9 becomes 99.
        samples[i] = x.toInt().coerceIn(-32768, 32767).toShort()
    }
}

/**
 * Factory untuk chain EQ voice preset DMR:
 *
 * 1. Low-shelf 250 Hz — gain [bassGainDb].
 * 2. High-pass 130 Hz.
 * 3. Peak -2 dB @ 1 kHz, Q=1.
 * 4. Peak @ 1.5 kHz, Q=0.8 — gain [midGainDb], dilewati kalau 0 dB.
 * 5. Peak +3 dB @ 2 kHz, Q=1.
 * 6. High-shelf 3200 Hz — gain [trebleGainDb].
 */
private fun makeVoiceEqChain(
    bassGainDb: Double = 3.0,      // low-shelf 250 Hz (warmth)
    trebleGainDb: Double = 2.0,    // high-shelf 3200 Hz (air)
    midGainDb: Double = 0.0        // peak boost @ 1500 Hz (helper — 0 = bypass)
): List<BiquadFilter> {
    val fs = AudioConstants.SAMPLE_RATE.toDouble()
    // Capacity 6 is the most stages possible; when midGainDb is exactly 0.0 the list holds five.
    val chain = ArrayList<BiquadFilter>(6)
    // 1) Low-shelf 250 Hz — boost bass (warmth)
    chain += BiquadFilter(designBiquad("lowshelf", 250.0, fs, gainDb = bassGainDb))
    // 2) High-pass 130 Hz
    chain += BiquadFilter(designBiquad("highpass", 130.0, fs))
    // 3) Notch -2 dB @ 1 kHz (small depth)
    chain += BiquadFilter(designBiquad("peak", 1000.0, fs, q = 1.0, gainDb = -2.0))
    // 4) Mid peak @ 1500 Hz (helper — bypass default 0 dB)
    if (midGainDb != 0.0) {
        chain += BiquadFilter(designBiquad("peak", 1500.0, fs, q = 0.8, gainDb = midGainDb))
    }
    // 5) Boost @ 2 kHz (presence)
    chain += BiquadFilter(designBiquad("peak", 2000.0, fs, q = 1.0, gainDb = 3.0))
    // 6) High-shelf @ 3200 Hz (treble/air)
    chain += BiquadFilter(designBiquad("highshelf", 3200.0, fs, gainDb = trebleGainDb))
    // Returned filters start with z1 = z2 = 0; building a new chain resets the EQ's memory.
    return chain
}


/**
 * Konversi byte-array PCM 16-bit little-endian ke ShortArray.
 */
private fun fillShortsFromBytes(bytes: ByteArray, out: ShortArray) {
    val buf = ByteBuffer.wrap(bytes).order(AudioConstants.BYTE_ORDER)
    // Reads by absolute offset i*2, so bytes must hold at least 2 × out.size bytes.
    for (i in out.indices) out[i] = buf.getShort(i * 2)
}

/** Konversi ShortArray ke byte-array PCM 16-bit little-endian. */
private fun fillBytesFromShorts(shorts: ShortArray, out: ByteArray) {
    val buf = ByteBuffer.wrap(out).order(AudioConstants.BYTE_ORDER)
    // Writes advance from position 0; out must hold at least 2 × shorts.size bytes or
    // BufferOverflowException is thrown.
    for (s in shorts) buf.putShort(s)
}

/** Gain dengan array baru; gain=1.0 return input apa adanya. */
private fun scaleGain(samples: ShortArray, gain: Float): ShortArray {
    if (gain == 1.0f) return samples
    val out = ShortArray(samples.size)
    for (i in samples.indices) {
        // E.g. gain 0.5 turns -1001 into -500.5, truncated to -500.
        out[i] = (samples[i] * gain).toInt().coerceIn(-32768, 32767).toShort()
    }
    return out
}

/**
 * Overload pre-allocated — skip ShortArray(size) allocation di hot path.
 * Buffer harus >= samples.size. Gain=1.0 return input apa adanya.
 */
private fun scaleGain(samples: ShortArray, gain: Float, out: ShortArray): ShortArray {
    // Gain 1.0 returns samples itself and never writes out, so callers must take the returned
    // array.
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
    // E.g. peak 3277 gives 327700 / 32767 = 10; an empty array gives 0.
    return (peak * 100 / 32767).coerceIn(0, 100)
}
