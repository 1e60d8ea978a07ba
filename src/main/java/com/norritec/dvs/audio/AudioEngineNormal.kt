/*
 * Same sample helpers as the mini engine: PCM bytes are unpacked to shorts, filtered through a
 * stateful voice EQ chain, gain-scaled, measured for peak level and packed back, all on plain
 * arrays. A chain's filters remember the previous samples, so a chain belongs to one stream fed in
 * order.
 */
/*
 * Runs the 8 kHz mono PCM16 audio path of a voice link. A capture thread reads 20 ms frames of 160
 * samples from the microphone, runs them through EQ, noise gate, leveler, voice effects, gain and
 * limiter, and hands 320-byte frames to a callback, optionally thinning silent stretches (DTX). A
 * playback thread drains playQueue, which enqueueRxFrame fills, into an AudioTrack. It prebuffers
 * at the start of each received burst, conceals short gaps and pauses the track when idle. Setters
 * called from the UI swap DSP settings that the loops read on every frame, and each start/stop
 * pair owns one thread and its device, guarded by the capturing or playing flag.
 */
package com.norritec.dvs.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Process
import android.util.Log

import com.norritec.dvs.service.AudioEngineCommon

import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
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
 * Chain EQ TX 5-band: chain voice dasar (sama dengan setelan datar EQ 3-band) ditambah
 * low-shelf 120 Hz, peak 250 Hz, peak 1.5 kHz, peak 2.2 kHz, high-shelf 3.2 kHz.
 * Band bernilai 0 dB dilewati, jadi semua 0 = suara sama dengan EQ 3-band datar.
 */
private fun makeTxEq5Chain(lowDb: Int, lowerMidDb: Int, midDb: Int, highMidDb: Int, highDb: Int): List<BiquadFilter> {
    val fs = AudioConstants.SAMPLE_RATE.toDouble()
    val chain = ArrayList(makeVoiceEqChain())
    fun band(kind: String, hz: Double, q: Double, db: Int) {
        if (db != 0) chain += BiquadFilter(designBiquad(kind, hz, fs, q, db.toDouble()))
    }
    band("lowshelf", 120.0, 0.707, lowDb)
    band("peak", 250.0, 1.0, lowerMidDb)
    band("peak", 1500.0, 1.0, midDb)
    band("peak", 2200.0, 1.0, highMidDb)
    band("highshelf", 3200.0, 0.707, highDb)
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


// ============================================================
// AUDIO ENGINE — Implementasi Normal
//
// Fitur:
//   - Compressor otomatis (TxLeveler), diatur lewat setCompressorPercent()
//   - EQ Bass/Mid/Treble: nilai -10..+10 dB (setTxEq), atau EQ 5-band (setTxEq5)
//   - Dual mic source: VOICE_COMMUNICATION diutamakan, MIC sebagai fallback
//     (kebalikannya bila preferVoiceCallSource mati).
//   - Keluaran: AudioTrack pakai STREAM_MUSIC, atau STREAM_VOICE_CALL bila
//     useMusicStream mati.
// ============================================================

class AudioEngineNormal : AudioEngineCommon {

    companion object {
        /**
         * Starting and minimum number of queued frames that playback waits for before leaving
         * prebuffer; 4 frames of 20 ms is 80 ms.
         */
        private const val PREBUFFER_FRAMES_UNSTABLE = 4
        /**
         * Ceiling for the adaptive prebuffer target; 10 frames is 200 ms.
         */
        private const val PREBUFFER_FRAMES_MAX      = 10
        /**
         * Prebuffer stops waiting after this long; at 20 ms per silent frame that is 15 passes.
         */
        private const val PREBUFFER_MAX_WAIT_MS     = 300L
        /**
         * After this many consecutive missing frames, playback ends the session and pauses the
         * track.
         */
        private const val MAX_CONCEAL_FRAMES        = 10

        /**
         * Capture drift (wall time minus 20 ms per frame read) above which backlog is drained.
         */
        private const val CATCHUP_DRIFT_THRESHOLD_MS = 300L
        private const val CATCHUP_TARGET_DRIFT_MS    = 100L
        /**
         * Draining stops near the target drift, or after this many frames (500 ms) in one pass.
         */
        private const val CATCHUP_MAX_DRAIN_FRAMES   = 25

        /**
         * Level callbacks fire every third frame, which is about every 60 ms.
         */
        private const val LEVEL_UPDATE_EVERY_N_FRAMES = 3

        /**
         * DTX treats a frame as silent when the vocal detector's level is at or below this value.
         */
        private const val TX_SILENCE_LEVEL_THRESHOLD_VOCAL = 3
        private const val TX_SILENCE_LEVEL_THRESHOLD       = 3
        /**
         * Silence must last this long before DTX starts thinning frames; after that, one frame
         * goes out per keepalive interval.
         */
        private const val TX_SILENCE_HOLD_MS               = 300L
        private const val TX_SILENCE_KEEPALIVE_MS          = 150L

        /**
         * write() ke AudioTrack dengan pencatatan kegagalan. Fungsi ini TIDAK
         * mengubah data maupun ukuran buffer — hanya log kalau hasilnya negatif
         * (kode error).
         */
        private fun writeChecked(track: AudioTrack, data: ShortArray, size: Int) {
            // Writes from offset 0. In stream mode the call returns the number of shorts written
            // or a negative error code, and an error is only logged.
            val result = track.write(data, 0, size)
            if (result < 0) {
                Log.w("NORRITEC-AudioTrack", "write() gagal, kode=$result")
            }
        }
    }

    // ── Pemrosesan sinyal audio ──────────────────────────────
    /** Gain saat capture (transmisi). 1.0 = unity. */
    var txGain = 1.0f
    /** Gain saat playback (penerimaan). 1.0 = unity. */
    var rxGain = 1.0f

    /** true = AudioTrack pakai STREAM_MUSIC, false = STREAM_VOICE_CALL. */
    var useMusicStream = true

    /** Rantai EQ terpisah untuk TX / RX. */
    private var txEq: List<BiquadFilter> = makeVoiceEqChain()
    /**
     * The RX chain is built with the default settings and is never replaced by any setter.
     */
    private val rxEq: List<BiquadFilter> = makeVoiceEqChain()

    /**
     * configureNormalMode and setNoiseGateSensitivity both reconfigure this same gate instance.
     */
    private val noiseGate    = NoiseGateNormal()
    private val txLimiter    = TxLimiterNormal()
    // TX auto-leveler (compressor), diatur lewat setCompressorPercent().
    private val txLeveler    = TxLeveler()

    // Voice Effects TX (Bass/Pitch/Echo/Reverb), diatur lewat
    // setVoiceFx()/setReverbMode().
    private val txBassKin    = TxBassKin()
    private val txPitchKin   = TxPitchKin()
    private val txEchoKin    = TxEchoKin()
    // @Volatile karena diganti dari UI thread, dibaca dari thread capture loop.
    @Volatile private var txReverb: TxReverb? = null

    /**
     * EQ TX 3-band (Bass/Mid/Treble), nilai di-clamp ke -10..+10 dB.
     * Bass mendapat tambahan +3 dB dan treble +2 dB.
     */
    fun setTxEq(bassDb: Int, midDb: Int, trebleDb: Int) {
        // Each band is clamped before its offset is added, so bass 12 becomes 10 + 3 = 13.0 dB and
        // treble -15 becomes -10 + 2 = -8.0 dB. Arguments go in bass, treble, mid order. The whole
        // list is replaced by new filter objects, and the capture loop uses them from its next
        // frame.
        txEq = makeVoiceEqChain(
            bassDb.coerceIn(-10, 10) + 3.0,
            trebleDb.coerceIn(-10, 10) + 2.0,
            midDb.coerceIn(-10, 10).toDouble()
        )
    }

    fun configureNormalMode() {
        // Delegates to the gate's screen-mode preset; only the noise gate changes.
        noiseGate.configureForScreenMode()
    }

    /** EQ TX 5-band, nilai dalam dB. */
    fun setTxEq5(lowDb: Int, lowerMidDb: Int, midDb: Int, highMidDb: Int, highDb: Int) {
        // Values are passed unclamped, unlike setTxEq, and the 5-band chain replaces any 3-band
        // chain entirely.
        txEq = makeTxEq5Chain(lowDb, lowerMidDb, midDb, highMidDb, highDb)
    }

    /**
     * Voice Compressor TX, persen 0..100 (di-clamp), diteruskan ke [TxLeveler].
     *
     * @param percent Nilai 0..100.
     */
    fun setCompressorPercent(percent: Int) {
        // For example, 150 is passed as 100 and -5 is passed as 0.
        txLeveler.setPercent(percent.coerceIn(0, 100))
    }

    /** Voice Effects TX: Bass boost + Pitch shift + Echo. */
    fun setVoiceFx(bassDb: Int, pitchPercent: Int, echoPercent: Int) {
        // Values are passed as given; any range limits belong to each effect.
        txBassKin.setBassDb(bassDb)
        txPitchKin.setPercent(pitchPercent)
        txEchoKin.setPercent(echoPercent)
    }

    /**
     * Mode reverb TX (lihat [TxReverb]): 0 = OFF, 1 atau 2 = mode reverb;
     * nilai lain dianggap 0. Instance baru hanya dibuat bila mode berubah,
     * lalu referensi [txReverb] diganti.
     */
    fun setReverbMode(mode: Int) {
        // For example, mode 3 maps to 0, which turns reverb off.
        val clampedMode = when (mode) { 1 -> 1; 2 -> 2; else -> 0 }
        // A null reverb counts as mode 0, so calling with 0 while reverb is already off does
        // nothing, and repeating the current mode keeps the existing instance.
        val currentMode = txReverb?.mode ?: 0
        if (currentMode != clampedMode) {
            // This is a single reference write. The capture thread reads the volatile field once
            // per frame, so it gets either the old instance or the new one.
            txReverb = if (clampedMode == 0) null else TxReverb(clampedMode)
        }
    }

    /** Sensitivitas noise gate dalam persen; lihat [NoiseGateNormal.setSensitivity]. */
    fun setNoiseGateSensitivity(percent: Int) {
        noiseGate.setSensitivity(percent)
    }

    /** true = VOICE_COMMUNICATION sebagai source utama, MIC sebagai fallback. */
    @Volatile var preferVoiceCallSource: Boolean = true

    /** true = mic dibuka lewat [MicCapture]. */
    @Volatile var useNewEngine: Boolean = false

    /**
     * Membuka lalu langsung melepas AudioRecord (pemanasan mikrofon).
     * Semua exception ditelan.
     */
    override fun warmUpCapture() {
        try {
            // The 8000 Hz mono 16-bit format matches capture. A non-positive result is the
            // platform's error signal for an unsupported configuration.
            val minBuf = AudioRecord.getMinBufferSize(
                AudioConstants.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            if (minBuf <= 0) return

            // 16000 bytes is 8000 samples, which is one second of audio in this format.
            val bufSizeBytes = maxOf(minBuf, 16000)

            // The source order mirrors startCapture, so the warm-up opens the same source that
            // capture would try first.
            val primarySource  = if (preferVoiceCallSource) MediaRecorder.AudioSource.VOICE_COMMUNICATION
                                 else MediaRecorder.AudioSource.MIC
            val fallbackSource = if (preferVoiceCallSource) MediaRecorder.AudioSource.MIC
                                 else MediaRecorder.AudioSource.VOICE_COMMUNICATION

            if (useNewEngine) {
                // Only the AudioRecord of the opened capture is released; a null from open is
                // ignored.
                MicCapture.open(primarySource, fallbackSource)?.record?.release()
                return
            }

            var rec = tryCreateAudioRecord(primarySource, bufSizeBytes)
            // A record that was created but never initialized is released before the fallback
            // source is tried.
            if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
                rec?.release()
                rec = tryCreateAudioRecord(fallbackSource, bufSizeBytes)
            }
            // Whatever was opened is released at once; nothing is kept.
            rec?.release()
        } catch (_: Exception) {}
    }

    /** AudioRecord aktif selama capture; null bila capture tidak berjalan. */
    private var audioRecord: AudioRecord? = null
    /**
     * Kept so that stopPlayback can stop and release the track that the playback thread writes to.
     */
    private var audioTrack: AudioTrack? = null

    private var playThread: Thread? = null
    /**
     * The volatile flags are the stop signals. The worker loops check them on every iteration, and
     * the stop methods clear them.
     */
    @Volatile private var playing = false
    private var recordThread: Thread? = null
    @Volatile private var capturing = false

    /**
     * Holds up to 50 frames, about one second of 20 ms audio; enqueueRxFrame drops the oldest
     * frame when the queue is full.
     */
    private val playQueue = ArrayBlockingQueue<ByteArray>(50)

    /**
     * Set only when the capture session was opened through MicCapture; stopCapture releases its
     * effects.
     */
    private var micCapture: MicCapture? = null

    /** Callback level TX (dipanggil tiap beberapa frame). */
    var onTxLevel: ((Int) -> Unit)? = null
    /** Callback level RX (dipanggil tiap beberapa frame). */
    var onRxLevel: ((Int) -> Unit)? = null
    /**
     * Callback dipanggil ketika capture AudioRecord gagal
     * (misalnya karena device tidak mendukung 8kHz 16-bit atau mic diblokir).
     */
    var onCaptureError: ((String) -> Unit)? = null

    /** Sumber frame PCM16 pengganti (PLC) saat frame RX tidak datang. */
    @Volatile var concealSource: (() -> ByteArray?)? = null

    /** DTX TX: saat hening, frame hanya dikirim tiap TX_SILENCE_KEEPALIVE_MS. */
    @Volatile var dtxEnabled: Boolean = false

    fun startCapture(onFrame: (ByteArray) -> Unit) {
        // Returns silently if a capture thread is already running.
        if (capturing) return

        val minBuf = AudioRecord.getMinBufferSize(
            AudioConstants.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // A failure here is reported through onCaptureError and leaves capturing false, so a later
        // call can try again.
        if (minBuf <= 0) {
            onCaptureError?.invoke(
                "Device tidak mendukung konfigurasi audio 8kHz mono 16-bit (getMinBufferSize <= 0)."
            )
            return
        }

        val bufSizeBytes = maxOf(minBuf, 16000)

        val primarySource  = if (preferVoiceCallSource) MediaRecorder.AudioSource.VOICE_COMMUNICATION
                             else MediaRecorder.AudioSource.MIC
        val fallbackSource = if (preferVoiceCallSource) MediaRecorder.AudioSource.MIC
                             else MediaRecorder.AudioSource.VOICE_COMMUNICATION

        var rec: AudioRecord? = null
        var usedSource = primarySource
        var chosenMic: MicCapture? = null

        // With the new engine, MicCapture chooses between the two sources itself. If it returns
        // null, the code below opens an AudioRecord directly.
        if (useNewEngine) {
            chosenMic = MicCapture.open(primarySource, fallbackSource)
            rec = chosenMic?.record
        }

        if (chosenMic == null || rec == null) {
            rec = tryCreateAudioRecord(primarySource, bufSizeBytes)
            usedSource = primarySource
        }

        // true bila source yang dipakai adalah MIC (efek platform perlu dimatikan).
        var usedFallback = if (chosenMic != null) chosenMic.isMurni
                           else usedSource == MediaRecorder.AudioSource.MIC

        // A null record means construction threw. A record that is not initialized is released
        // before the fallback source is tried, and usedFallback is recomputed for that source.
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
            rec?.release()
            onCaptureError?.invoke("AudioSource utama gagal -- mencoba AudioSource fallback...")
            rec = tryCreateAudioRecord(fallbackSource, bufSizeBytes)
            usedSource = fallbackSource
            usedFallback = usedSource == MediaRecorder.AudioSource.MIC
        }

        // Both sources failed; nothing is held and capturing stays false.
        if (rec == null) {
            onCaptureError?.invoke(
                "Gagal membuka mikrofon (exception saat konstruksi AudioRecord, " +
                "kedua AudioSource dicoba)."
            )
            return
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            onCaptureError?.invoke(
                "Gagal membuka mikrofon (AudioRecord.STATE_INITIALIZED tidak " +
                "tercapai, kedua AudioSource dicoba)."
            )
            return
        }

        // State is published only after a usable, initialized record exists.
        audioRecord = rec
        capturing   = true
        micCapture  = chosenMic
        // Reset state DSP per sesi capture.
        txLeveler.reset()
        // Instance [TxReverb] baru per sesi agar buffer lama tidak terbawa;
        // mode yang dipilih user tetap dipertahankan.
        txReverb?.let { txReverb = TxReverb(it.mode) }
        // Effect state from the previous session is cleared so that old samples do not carry into
        // the new one.
        txBassKin.reset()
        txPitchKin.reset()
        txEchoKin.reset()

        // MicCapture applies its own effect policy. A directly opened MIC source has its platform
        // effects turned off, while VOICE_COMMUNICATION keeps them.
        if (chosenMic != null) {
            chosenMic.applyEffectPolicy()
            Log.i("NORRITEC-MesinAudio", "Mesin Audio Baru: ${chosenMic.getDescription()}")
        } else if (usedFallback) {
            // Source MIC: matikan efek audio platform pada sesi ini.
            disablePlatformAudioEffects(rec.audioSessionId)
        }

        rec.startRecording()

        recordThread = Thread {
            // Prioritas audio mendesak untuk thread capture.
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            } catch (e: Exception) {}

            // 160 samples at 8000 Hz is one 20 ms frame, the unit for every step below.
            val frameBuf      = ShortArray(AudioConstants.FRAME_SAMPLES)
            // A value of -1 means no silence run is being timed.
            var silenceStartMs = -1L
            var dtxActive      = false
            var lastSentMs     = 0L
            val vocalDetector  = VocalActivityDetectorNormal()
            var levelFrameCounter = 0
            // Buffer dipakai ulang agar tidak alokasi ShortArray per frame.
            val txScaleBuf     = ShortArray(AudioConstants.FRAME_SAMPLES)
            // Buffer byte dipakai ulang untuk callback onFrame; hindari alokasi per frame.
            val txEncodeBuf    = ByteArray(AudioConstants.FRAME_BYTES)
            // Patokan waktu untuk mendeteksi capture yang tertinggal dari waktu nyata.
            val captureStartNanos = System.nanoTime()
            // Counts full frames read plus frames drained; expected elapsed time is this count
            // times 20 ms.
            var frameIndex        = 0L

            // Buffer untuk membuang frame backlog; isinya tidak dipakai.
            val discardBuf = ShortArray(AudioConstants.FRAME_SAMPLES)
            // Waktu (millis) terakhir log catchup keluar; log dibatasi paling sering tiap 3 detik.
            var lastCatchupLogAt = 0L
            while (capturing) {
                var totalRead = 0
                var readFailed = false
                chosenMic?.let {
                    // readFrame receives a lambda that reads capturing; a true result means
                    // frameBuf was filled completely.
                    if (it.readFrame(frameBuf) { capturing }) {
                        totalRead = frameBuf.size
                        if (it.silencedWarning()) {
                            onCaptureError?.invoke(
                                "Mikrofon tidak menghasilkan suara sama sekali -- " +
                                "kemungkinan diblokir sistem (sakelar privasi mikrofon), " +
                                "sedang dipakai aplikasi lain, atau izin mikrofon dicabut."
                            )
                        }
                    } else {
                        // A failed read sleeps 5 ms so that a broken source does not spin the
                        // thread.
                        readFailed = true
                        try { Thread.sleep(5) } catch (_: InterruptedException) {}
                    }
                }
                // The direct AudioRecord path can return partial reads, so it loops until 160
                // samples are collected. A result of 0 means no data yet, and the loop sleeps 2 ms
                // before trying again.
                while (chosenMic == null && totalRead < frameBuf.size && capturing) {
                    val ret = rec.read(frameBuf, totalRead, frameBuf.size - totalRead)
                    // A negative result is an AudioRecord error code, and the partial frame is
                    // dropped.
                    if (ret < 0) { readFailed = true; break }
                    if (ret == 0) { try { Thread.sleep(2) } catch (_: InterruptedException) {}; continue }
                    totalRead += ret
                }
                // Partial or failed frames are never processed, so every frame downstream has
                // exactly 160 samples.
                if (readFailed || totalRead < frameBuf.size) continue
                if (totalRead <= 0) continue
                frameIndex++

                // Tiap frame 20 ms; bila tertinggal jauh, buang backlog.
                val expectedElapsedMs = frameIndex * AudioConstants.FRAME_MS
                val actualElapsedMs   = (System.nanoTime() - captureStartNanos) / 1_000_000L
                // Example: after 100 frames the expected time is 2000 ms. If 2450 ms have passed,
                // drift is 450 ms and draining starts.
                val driftMs = actualElapsedMs - expectedElapsedMs
                if (driftMs > CATCHUP_DRIFT_THRESHOLD_MS) {
                    var discarded = 0
                    // driftMs is not recomputed; each discarded frame counts as 20 ms. Starting
                    // from 450 ms, the loop stops after 18 frames (450 - 360 = 90, which is at
                    // most 100), and it never drains more than 25.
                    while (
                        (driftMs - discarded * AudioConstants.FRAME_MS) > CATCHUP_TARGET_DRIFT_MS &&
                        discarded < CATCHUP_MAX_DRAIN_FRAMES &&
                        capturing
                    ) {
                        // MicCapture reads give either a full frame or -1, while direct reads give
                        // a count or an error code. Any non-positive result stops draining.
                        val drained = chosenMic?.let {
                            if (it.readFrame(discardBuf) { capturing }) discardBuf.size else -1
                        } ?: rec.read(discardBuf, 0, discardBuf.size)
                        if (drained <= 0) break
                        discarded++
                    }
                    // Drained frames advance the expected time, so the same backlog is not counted
                    // again on the next frame.
                    frameIndex += discarded
                    val nowMs = System.currentTimeMillis()
                    // Logging is throttled to at most once every 3 s.
                    if (nowMs - lastCatchupLogAt > 3000L) {
                        lastCatchupLogAt = nowMs
                        Log.w(
                            "NORRITEC-TxCatchup",
                            "TX ketinggalan waktu-nyata ${driftMs}ms -- buang $discarded frame " +
                                "backlog utk kejar ketertinggalan."
                        )
                    }
                }

                // Order matters. EQ shapes the raw signal, then the gate and leveler act on it,
                // then the effects run. scaleGain produces the gained frame using txScaleBuf, and
                // the limiter runs last on that scaled output.
                processEqChain(txEq, frameBuf)
                noiseGate.process(frameBuf)
                txLeveler.process(frameBuf)
                txBassKin.process(frameBuf)
                txPitchKin.process(frameBuf)
                txReverb?.process(frameBuf)
                txEchoKin.process(frameBuf)
                val out = scaleGain(frameBuf, txGain, txScaleBuf)
                txLimiter.process(out)

                // The level is measured after the limiter, so it reflects what is sent. The
                // callback runs on this capture thread.
                val txLevel = computeLevel(out)
                levelFrameCounter++
                if (levelFrameCounter >= LEVEL_UPDATE_EVERY_N_FRAMES) {
                    levelFrameCounter = 0
                    onTxLevel?.invoke(txLevel)
                }

                val now = System.currentTimeMillis()

                // DTX state: a quiet frame starts the silence timer, and a voiced frame resets the
                // timer and ends DTX.
                if (dtxEnabled) {
                    val vocalLevel = vocalDetector.vocalLevel(out)

                    if (vocalLevel <= TX_SILENCE_LEVEL_THRESHOLD_VOCAL) {
                        if (silenceStartMs < 0) silenceStartMs = now
                    } else {
                        silenceStartMs = -1L
                        dtxActive      = false
                    }
                    // After 300 ms of silence, DTX turns on. Setting lastSentMs to 0 makes the
                    // next check send a frame immediately.
                    if (!dtxActive && silenceStartMs >= 0 &&
                        (now - silenceStartMs) >= TX_SILENCE_HOLD_MS) {
                        dtxActive  = true
                        lastSentMs = 0L
                    }
                } else {
                    // With DTX off, the silence state is cleared so that enabling DTX later starts
                    // fresh.
                    silenceStartMs = -1L
                    dtxActive      = false
                }

                // Frames are withheld only while DTX is active and a frame went out less than 150
                // ms ago. With 20 ms frames, this sends roughly every eighth frame (160 ms) during
                // silence, and voice returns to full rate at once.
                val shouldSend = !(dtxEnabled && dtxActive &&
                    (now - lastSentMs) < TX_SILENCE_KEEPALIVE_MS)

                if (shouldSend) {
                    // txEncodeBuf is the same array on every call and is overwritten by the next
                    // frame, so onFrame must copy it if it keeps the data.
                    fillBytesFromShorts(out, txEncodeBuf)
                    onFrame(txEncodeBuf)
                    lastSentMs = now
                }
            }
        }.apply { isDaemon = true; name = "AudioEngine-Capture" }
        recordThread!!.start()
    }

    /**
     * Returns null instead of throwing so that callers can fall back. A non-null result may still
     * be uninitialized, so callers must check it.
     */
    private fun tryCreateAudioRecord(audioSource: Int, bufSizeBytes: Int): AudioRecord? {
        return try {
            AudioRecord(
                audioSource,
                AudioConstants.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufSizeBytes
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Mematikan NoiseSuppressor/AutomaticGainControl/AcousticEchoCanceler
     * pada [sessionId]. Efek yang tidak tersedia dilewati. Exception apapun
     * ditelan & tidak ikut menggagalkan startCapture().
     */
    private fun disablePlatformAudioEffects(sessionId: Int) {
        // Each effect is created on the session, disabled and released inside its own try, so one
        // failure does not stop the others.
        try {
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor.create(sessionId)?.apply {
                    enabled = false
                    release()
                }
            }
        } catch (_: Exception) {}
        try {
            if (AutomaticGainControl.isAvailable()) {
                AutomaticGainControl.create(sessionId)?.apply {
                    enabled = false
                    release()
                }
            }
        } catch (_: Exception) {}
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler.create(sessionId)?.apply {
                    enabled = false
                    release()
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Clearing capturing ends the loop. join waits up to 500 ms, and then the record is stopped
     * and released whether or not the thread has exited.
     */
    fun stopCapture() {
        capturing = false
        recordThread?.join(500)
        recordThread = null
        try { audioRecord?.stop() } catch (_: Exception) {}
        try { audioRecord?.release() } catch (_: Exception) {}
        // Releases the effects of a MicCapture session; on the direct path micCapture is null and
        // nothing happens.
        micCapture?.releaseEffects()
        micCapture = null
        audioRecord = null
        // Reset indikator level TX.
        onTxLevel?.invoke(0)
    }

    /**
     * Synchronized so that two concurrent calls cannot both pass the playing check and open two
     * tracks.
     */
    @Synchronized
    fun startPlayback() {
        if (playing) return
        val minBuf = AudioTrack.getMinBufferSize(
            AudioConstants.SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBuf <= 0) return
        // The buffer is at least 1280 bytes, which is 640 samples or 80 ms at 8 kHz.
        val bufSizeBytes = maxOf(minBuf, 640 * 2)

        val track = try {
            // The stream type follows useMusicStream at start time; changing it later affects only
            // the next startPlayback.
            AudioTrack(
                if (useMusicStream) AudioManager.STREAM_MUSIC else AudioManager.STREAM_VOICE_CALL,
                AudioConstants.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufSizeBytes,
                AudioTrack.MODE_STREAM
            )
        } catch (e: Exception) {
            // On failure, playing stays false and nothing is held.
            return
        }
        audioTrack = track

        // playing is set before the thread starts so that its loop runs.
        playing = true
        track.play()

        playThread = Thread {
            // Prioritas audio mendesak untuk thread playback.
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            } catch (e: Exception) {}

            // A zeroed 160-sample frame, written during prebuffer and during long gaps.
            val silenceFrame  = ShortArray(AudioConstants.FRAME_SAMPLES)
            // The last decoded frame, kept for short-gap repeats; null means there is nothing to
            // repeat.
            var lastRealFrame: ShortArray? = null
            var concealCount  = 0

            // The target adapts per burst: +2 after a burst that needed concealment, up to 10, and
            // -1 after a clean burst, down to 4.
            var prebufferTarget  = PREBUFFER_FRAMES_UNSTABLE
            var sessionHadConcel = false

            var inPrebuffer      = false
            var sessionActive    = false
            var trackPausedIdle  = false

            // Idle time is counted in 200 ms polls, so five empty polls reach IDLE_PAUSE_MS and
            // pause the track.
            var idleAccumMs      = 0L
            val IDLE_PAUSE_MS    = 1000L

            var prebufferWaitMs  = 0L

            var levelFrameCounter = 0
            // Buffer dipakai ulang per frame, tanpa alokasi baru.
            val rxScaleBuf    = ShortArray(AudioConstants.FRAME_SAMPLES)
            val rxDecodeBuf   = ShortArray(AudioConstants.FRAME_SAMPLES)
            val plcOutBuf     = ShortArray(AudioConstants.FRAME_SAMPLES)

            // Saat antrean menganggur, track di-pause; saat frame pertama sesi
            // baru datang, track di-flush lalu play() lagi.
            while (playing) {
                // Outside a session, the loop waits for the first frame of a new burst.
                if (!sessionActive) {
                    val frame = playQueue.poll(200, TimeUnit.MILLISECONDS)
                    if (frame == null) {
                        idleAccumMs += 200
                        if (idleAccumMs >= IDLE_PAUSE_MS && !trackPausedIdle) {
                            try { track.pause() } catch (_: Exception) {}
                            trackPausedIdle = true
                        }
                        continue
                    }

                    idleAccumMs = 0L
                    // A paused track is flushed so that stale buffered audio is not played, then
                    // it is restarted.
                    if (trackPausedIdle) {
                        try {
                            track.flush()
                            track.play()
                        } catch (_: Exception) {}
                        trackPausedIdle = false
                    }
                    // Entering a session resets the prebuffer wait and the RX level, and writes
                    // one silent frame.
                    sessionActive    = true
                    inPrebuffer      = true
                    prebufferWaitMs  = 0L
                    onRxLevel?.invoke(0)
                    writeChecked(track, silenceFrame, silenceFrame.size)
                    continue
                }

                if (inPrebuffer) {
                    // Each pass writes one 20 ms silent frame, so the wait is counted in 20 ms
                    // steps. It ends once the queue holds prebufferTarget frames or 300 ms have
                    // passed.
                    prebufferWaitMs += AudioConstants.FRAME_MS
                    if (playQueue.size >= prebufferTarget ||
                            prebufferWaitMs >= PREBUFFER_MAX_WAIT_MS) {
                        inPrebuffer = false
                    } else {
                        writeChecked(track, silenceFrame, silenceFrame.size)
                        continue
                    }
                }

                // The 20 ms timeout matches one frame period; null means the frame is late or
                // lost.
                val frame = playQueue.poll(AudioConstants.FRAME_MS, TimeUnit.MILLISECONDS)

                if (frame == null) {
                    // Concealment needs a previous real frame, allows fewer than 10 gaps in a row,
                    // and is disabled after clearRxQueue.
                    if (lastRealFrame != null && concealCount < MAX_CONCEAL_FRAMES && !dropConceal) {
                        // Counts this gap. The repeat fade gain is 0.6 - 0.06 per gap, so it is
                        // 0.54 on the first missing frame and 0.48 on the second.
                        concealCount++
                        val gain = (0.6f - concealCount * 0.06f).coerceAtLeast(0f)
                        sessionHadConcel = true
                        val realPlc = try { concealSource?.invoke() } catch (_: Exception) { null }
                        // A PLC frame is used only if it has exactly 320 bytes, one 160-sample
                        // frame. It gets RX EQ and rxGain but no fade.
                        if (realPlc != null && realPlc.size == plcOutBuf.size * 2) {
                            fillShortsFromBytes(realPlc, plcOutBuf)
                            processEqChain(rxEq, plcOutBuf)
                            writeChecked(track, scaleGain(plcOutBuf, rxGain, rxScaleBuf), plcOutBuf.size)
                        } else if (concealCount <= 2) {
                            // Without PLC, the last real frame is repeated with the fade for the
                            // first two gaps, and after that silence is written until the limit.
                            writeChecked(track, scaleGain(lastRealFrame!!, gain * rxGain, rxScaleBuf), lastRealFrame!!.size)
                        } else {
                            writeChecked(track, silenceFrame, silenceFrame.size)
                        }
                    } else {
                        // When the gap is too long, there is nothing to repeat, or concealment was
                        // dropped, the burst ends, the prebuffer target adapts and the track is
                        // paused.
                        lastRealFrame = null
                        concealCount  = 0
                        // Example: a target of 4 becomes 6 after a concealed burst, and a clean
                        // burst after that brings it back to 5.
                        prebufferTarget = if (sessionHadConcel)
                            minOf(prebufferTarget + 2, PREBUFFER_FRAMES_MAX)
                        else
                            maxOf(prebufferTarget - 1, PREBUFFER_FRAMES_UNSTABLE)
                        sessionHadConcel = false
                        inPrebuffer      = false
                        sessionActive    = false
                        onRxLevel?.invoke(0)
                        idleAccumMs      = 0L
                        if (!trackPausedIdle) {
                            try { track.pause() } catch (_: Exception) {}
                            trackPausedIdle = true
                        }
                    }
                    continue
                }

                // Decodes into the reused rxDecodeBuf, which lastRealFrame then points to; the
                // next real frame overwrites it.
                fillShortsFromBytes(frame, rxDecodeBuf)
                val decoded = rxDecodeBuf
                processEqChain(rxEq, decoded)
                concealCount  = 0
                lastRealFrame = decoded
                dropConceal   = false   // frame nyata datang, PLC boleh aktif lagi

                val scaled = scaleGain(decoded, rxGain, rxScaleBuf)

                levelFrameCounter++
                if (levelFrameCounter >= LEVEL_UPDATE_EVERY_N_FRAMES) {
                    levelFrameCounter = 0
                    // The RX level is measured after gain, on every third frame.
                    onRxLevel?.invoke(computeLevel(scaled))
                }
                writeChecked(track, scaled, scaled.size)
            }
        }.apply { isDaemon = true; name = "AudioEngine-Playback" }
        playThread!!.start()
    }

    fun stopPlayback() {
        // Follows the same shutdown order as stopCapture. The queue is cleared last so that the
        // next session starts empty.
        playing = false
        playThread?.join(500)
        playThread = null
        try { audioTrack?.stop() } catch (_: Exception) {}
        audioTrack?.release()
        audioTrack = null
        playQueue.clear()
    }

    /**
     * Set by clearRxQueue from another thread, and cleared by the playback thread when a real
     * frame arrives.
     */
    @Volatile private var dropConceal = false

    /**
     * Mengosongkan antrean RX dan menonaktifkan PLC sampai frame nyata
     * berikutnya diterima.
     */
    fun clearRxQueue() {
        // The flag is set before clearing, so the gap the clear causes ends the session instead of
        // being concealed.
        dropConceal = true
        playQueue.clear()
    }

    /**
     * Mengantrekan frame PCM16 hasil decode untuk playback; bila antrean
     * penuh, frame tertua dibuang.
     */
    fun enqueueRxFrame(pcm16: ByteArray) {
        // offer returns false when 50 frames are queued; the oldest frame is then removed and the
        // new one offered again. The array is queued by reference, so the caller must not reuse
        // it.
        val put = playQueue.offer(pcm16)
        if (!put) {
            playQueue.poll()
            playQueue.offer(pcm16)
        }
    }
}
