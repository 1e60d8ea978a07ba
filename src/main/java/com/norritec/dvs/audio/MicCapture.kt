/*
 * Opens a mono 16-bit AudioRecord by trying two sources against several sample rates, then
 * delivers fixed frames at 8 kHz. When the native rate is above 8 kHz, it reads a larger
 * native-rate block and hands it to a Decimator. Every completed frame also feeds a start-up
 * silence tracker, which silencedWarning() reports once. applyEffectPolicy() attaches noise
 * suppression, gain control and echo cancellation to the record's audio session, enabled or
 * disabled by source, and releaseEffects() frees them; the AudioRecord itself is exposed and not
 * released by this class.
 */
package com.norritec.dvs.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import kotlin.math.abs

class MicCapture private constructor(
    val record: AudioRecord,
    val nativeRate: Int,
    val source: Int
 ) {

    /**
     * Integer ratio to 8 kHz, for example 48 000 → 6, 16 000 → 2 and 8 000 → 1, so raw holds 960,
     * 320 or 160 samples for one 160-sample output frame.
     */
    private val factor: Int = nativeRate / AudioConstants.SAMPLE_RATE
    private val raw: ShortArray = ShortArray(factor * AudioConstants.FRAME_SAMPLES)
    private val decimator: Decimator? = if (factor > 1) Decimator(factor) else null
    private val effects = ArrayList<AudioEffect>(3)

    /** true kalau sumber rekaman adalah MIC. */
    val isMurni: Boolean get() = source == MediaRecorder.AudioSource.MIC

    /**
     * Isi [out] (160 sampel @ 8 kHz). Mengisi blocking SAMPAI penuh.
     * keepGoing() = false → hentikan read & return false.
     * Return false jika capture rusak/berhenti.
     */
    fun readFrame(out: ShortArray, keepGoing: () -> Boolean): Boolean {
        // At factor 1 there is no decimator and reads go straight into out, so the loop fills
        // out's own length; otherwise it fills raw.
        val target = if (factor > 1) raw else out
        var filled = 0
        while (filled < target.size) {
            // keepGoing is checked before every read, so a stop request ends the loop between
            // reads and any partial frame is dropped.
            if (!keepGoing()) return false
            val got = record.read(target, filled, target.size - filled)
            // A negative count is an AudioRecord error code; the frame is abandoned and the caller
            // is told capture is broken.
            if (got < 0) return false
            if (got == 0) {
                // A zero-length read sleeps 2 ms instead of spinning; an interrupt is swallowed
                // and keepGoing decides whether to continue.
                try { Thread.sleep(2) } catch (_: InterruptedException) {}
                continue
            }
            filled += got
        }
        decimator?.process(raw, out)
        // Silence is judged on target, which holds native-rate samples before decimation when
        // factor > 1.
        trackSilence(target)
        return true
    }

    private var zeroFrames = 0
    private var everNonZero = false
    private var warned = false

    /**
     * Once any sound has been seen or the warning has fired, scanning stops, so only frames from
     * the start of capture are examined.
     */
    private fun trackSilence(buf: ShortArray) {
        if (everNonZero || warned) return
        var peak = 0
        for (v in buf) {
            val a = abs(v.toInt())
            if (a > peak) peak = a
        }
        // A peak of 0 or 1 counts as silent, so zeroFrames counts the run of silent frames since
        // opening, up to the first real sound.
        if (peak > 1) everNonZero = true else zeroFrames++
    }

    /**
     * Returns true at most once, after 75 silent frames with no sound ever seen; at 20 ms per
     * frame that is about 1.5 s.
     */
    fun silencedWarning(): Boolean {
        if (warned || everNonZero || zeroFrames < SILENCE_WARN_FRAMES) return false
        warned = true
        return true
    }

    /**
     * Pasang efek sistem:
     *  - isMurni        → matikan semua efek (NS/AGC/AEC)
     *  - bukan isMurni  → nyalakan NS + AGC + AEC
     */
    fun applyEffectPolicy() {
        // The MIC source still creates the effects but sets them disabled; any other source
        // enables them.
        val enableEfek = !isMurni
        val sid = record.audioSessionId
        applyEffectPolicyPasang(enableEfek, this, { NoiseSuppressor.isAvailable() }, { NoiseSuppressor.create(sid) })
        applyEffectPolicyPasang(enableEfek, this, { AutomaticGainControl.isAvailable() }, { AutomaticGainControl.create(sid) })
        applyEffectPolicyPasang(enableEfek, this, { AcousticEchoCanceler.isAvailable() }, { AcousticEchoCanceler.create(sid) })
    }

    private fun applyEffectPolicyPasang(
        enableEfek: Boolean,
        mic: MicCapture,
        available: () -> Boolean,
        create: () -> AudioEffect?,
    ) {
        // Each effect is tried on its own, so an unavailable or throwing effect skips only that
        // one.
        try {
            if (!available()) return
            val e = create() ?: return
            // The effect is kept even if setting enabled fails, so releaseEffects still frees it.
            try { e.enabled = enableEfek } catch (_: Exception) {}
            mic.effects.add(e)
        } catch (_: Throwable) {
            // efek hilang/dibatasi → aman, capture tetap hidup
        }
    }

    fun releaseEffects() {
        for (e in effects) {
            try { e.release() } catch (_: Throwable) {}
        }
        // Clearing after release means a second call does nothing; calling applyEffectPolicy again
        // without this would add further effects to the list.
        effects.clear()
    }

    /**
     * For example "48 kHz, Murni, efek=3".
     */
    fun getDescription(): String =
        "${nativeRate / 1000} kHz, ${if (isMurni) "Murni" else "Bantuan Perangkat"}, efek=${effects.size}"

    companion object {
        private const val SILENCE_WARN_FRAMES = 75 // ≈1.5s diam konstan
        private val RATES = intArrayOf(48_000, 16_000)

        /** Auto-detect. Urutan: primarySource lalu fallbackSource; rate 48 kHz, 16 kHz, lalu 8 kHz. */
        fun open(primarySource: Int, fallbackSource: Int): MicCapture? {
            val sources = intArrayOf(primarySource, fallbackSource)
            for (src in sources) {
                // Rates are tried as 48 000, 16 000, 8 000, and all rates for the first source
                // come before the fallback source.
                for (rate in RATES + AudioConstants.SAMPLE_RATE) {
                    val r = tryOpen(src, rate) ?: continue
                    return MicCapture(r, rate, src)
                }
            }
            return null
        }

        private fun tryOpen(source: Int, rate: Int): AudioRecord? {
            val minBuf = try {
                AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            } catch (_: Exception) { -1 }
            if (minBuf <= 0) return null
            // Bytes in one second of 16-bit mono, for example 96 000 at 48 kHz; the buffer is at
            // least this large.
            val oneSecondBytes = rate * 2
            val r = try {
                AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, oneSecondBytes))
            } catch (_: Exception) { null }
            // The sampleRate check rejects a record that opened at another rate, because factor
            // and the frame sizes depend on nativeRate.
            if (r != null && r.state == AudioRecord.STATE_INITIALIZED && r.sampleRate == rate) return r
            try { r?.release() } catch (_: Exception) {}
            return null
        }
    }
}
