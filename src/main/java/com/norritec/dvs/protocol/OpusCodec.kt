/*
 * Wraps native Opus through JNI for the gateway's 8 kHz mono audio, and returns null instead of
 * failing when the library cannot be loaded. The TX path boosts and soft-clips PCM before
 * encoding. RX either uses the handle-less decode or a per-connection Decoder holding its own
 * native handle, created on the first packet and freed by release(). A Decoder switches to the
 * handle-less decode for good if its native functions are missing. setUnstable caches the last
 * flag sent to native, so repeating the same flag costs no JNI call.
 */
package com.norritec.dvs.protocol

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import kotlin.math.abs
import kotlin.math.tanh

/**
 * Opus codec wrapper for NORRITEC-Gateway native protocol audio.
 *
 * Parameters:
 *   Sample rate : 8000 Hz
 *   Channels    : 1 (mono)
 *   Frame size  : 160 samples (20 ms)
 *   PCM format  : int16, little-endian
 *
 * NOTE: Uses JNI bindings to libopusjni.so.
 */
object OpusCodec {

    /**
     * Gain tambahan untuk TX (encode path) saja;
     * RX / playback dekode gateway tidak diubah di sini.
     */
    private const val BRIDGE_TX_EXTRA_GAIN = 1.6f
    /**
     * Boosted magnitudes at or below this pass through linearly; anything above is compressed with
     * tanh.
     */
    private const val SOFT_CLIP_THRESHOLD = 26000.0
    /**
     * The tanh curve approaches this value but never reaches it.
     */
    private const val HARD_CEILING = 32767.0

    /**
     * State unstable terakhir yang sudah diterapkan ke native, disimpan agar
     * tak panggil JNI tiap paket.
     */
    @Volatile private var unstableApplied: Boolean? = null

    /**
     * Kalau .so belum tersedia, `encode/decode` cuma mengembalikan null --
     * login, PTT, watchdog, dan app lain TIDAK ikut mati.
     */
    private val nativeAvailable: Boolean = try {
        // Runs once, when the object is first touched; every native entry point checks the result.
        System.loadLibrary("opusjni")
        true
    } catch (e: UnsatisfiedLinkError) {
        Log.w("NORRITEC-Opus", "libopusjni.so belum tersedia -- audio norritec_bridge " +
                "tidak akan berfungsi sampai native Opus disambung. " +
                "Login/PTT/watchdog tetap bisa diuji normal tanpa ini.")
        false
    }

    /**
     * Encode PCM int16 mono 8kHz -> Opus bytes.
     * @param pcm16 PCM samples, int16 little-endian
     * @return Opus encoded bytes, or null on failure / bila .so belum ada
     */
    fun encode(pcm16: ByteArray): ByteArray? {
        if (!nativeAvailable) return null
        return try {
            // Works on a copy, so the caller's buffer is not changed.
            val boosted = applyBridgeExtraGain(pcm16)
            nativeEncode(boosted, sampleRate = NorritecBridgeProtocol.AUDIO_SAMPLE_RATE, channels = 1)
        } catch (e: Exception) {
            Log.w("NORRITEC-Opus", "Encode gagal: ${e.message}")
            null
        }
    }

    /** Pre-boost TX sebelum Opus: linear gain + kompresi lembut tepi mendekati 32767. */
    private fun applyBridgeExtraGain(pcm16: ByteArray): ByteArray {
        // The sample count is size/2; with an odd byte count, the last byte of the output stays
        // zero.
        val src = ByteBuffer.wrap(pcm16).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val dst = ByteArray(pcm16.size)
        val out = ByteBuffer.wrap(dst).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        for (i in 0 until src.capacity()) {
            out.put(i, softClipBridgeGain(src.get(i)))
        }
        return dst
    }

    /**
     * For example, 10000 becomes 16000, which is linear. 20000 becomes 32000, which is 6000 over
     * the threshold; with headroom 6767, tanh(0.887)≈0.71 gives about 30802. -32768 comes out near
     * -32761.
     */
    private fun softClipBridgeGain(sample: Short): Short {
        val boosted = sample.toFloat() * BRIDGE_TX_EXTRA_GAIN
        val mag = abs(boosted)
        if (mag <= SOFT_CLIP_THRESHOLD) {
            return boosted.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        val over = mag - SOFT_CLIP_THRESHOLD
        val headroom = HARD_CEILING - SOFT_CLIP_THRESHOLD
        val compressed = SOFT_CLIP_THRESHOLD + headroom * tanh(over / headroom)
        // The curve works on magnitude, so the sign of the boosted sample is put back here.
        val signed = if (boosted >= 0.0f) compressed else -compressed
        return signed.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
    }

    /**
     * Decode Opus bytes -> PCM int16 mono 8kHz.
     * @param opusData Opus encoded bytes
     * @return PCM int16 samples, or null on failure / bila .so belum ada
     */
    fun decode(opusData: ByteArray): ByteArray? {
        if (!nativeAvailable) return null
        return try {
            // Unlike Decoder, no handle is passed, so packets from different callers reach the
            // same native decode call.
            nativeDecode(opusData, sampleRate = NorritecBridgeProtocol.AUDIO_SAMPLE_RATE, channels = 1, frameSize = NorritecBridgeProtocol.AUDIO_FRAME_SAMPLES)
        } catch (e: Exception) {
            Log.w("NORRITEC-Opus", "Decode gagal: ${e.message}")
            null
        }
    }

    // JNI declarations
    private external fun nativeEncode(pcm16: ByteArray, sampleRate: Int, channels: Int): ByteArray?
    private external fun nativeDecode(opusData: ByteArray, sampleRate: Int, channels: Int, frameSize: Int): ByteArray?

    // Dekoder STATEFUL per sambungan: tiap Decoder memegang handle native
    // sendiri, jadi urutan paket satu sambungan tidak tercampur sambungan lain.
    private external fun nativeDecoderCreate(sampleRate: Int, channels: Int): Long
    private external fun nativeDecoderDecode(handle: Long, opusData: ByteArray,
                                             channels: Int, frameSize: Int): ByteArray?
    private external fun nativeDecoderDestroy(handle: Long)

    /** Decoder stateful per-sambungan (urutan RX satu sambungan = satu stream). */
    class Decoder {
        // Zero means not created yet, released, or a failed creation.
        private var handle: Long = 0L
        // Kalau .so tak punya fungsi per-sambungan, UnsatisfiedLinkError
        // muncul SAAT FUNGSI DIPANGGIL, bukan saat load -- ditangkap di
        // decode() lalu fallback ke dekoder global. Flag ini mengunci path
        // global setelah kejadian pertama.
        @Volatile private var pakaiGlobal = false
        // Handle native per-instance; lock bikin decode & release serial.
        private val lock = Any()

        // The lock keeps decode and release from interleaving on one handle.
        fun decode(opusData: ByteArray): ByteArray? = synchronized(lock) {
            if (!nativeAvailable) return null
            // Once set, every later packet uses the handle-less decode.
            if (pakaiGlobal) return OpusCodec.decode(opusData)
            return try {
                // Dibuat LAZY di paket RX pertama, bukan di init;
                // panggil release() untuk membebaskannya.
                if (handle == 0L) {
                    handle = nativeDecoderCreate(NorritecBridgeProtocol.AUDIO_SAMPLE_RATE, 1)
                }
                // A zero handle returns null, and creation is tried again on the next packet.
                if (handle == 0L) null
                else nativeDecoderDecode(handle, opusData, channels = 1, frameSize = NorritecBridgeProtocol.AUDIO_FRAME_SAMPLES)
            } catch (e: UnsatisfiedLinkError) {
                Log.w("NORRITEC-Opus", "JNI dekoder per-sambungan tidak ada, pakai dekoder global: ${e.message}")
                pakaiGlobal = true
                OpusCodec.decode(opusData)
            } catch (e: Exception) {
                Log.w("NORRITEC-Opus", "Decode gagal: ${e.message}")
                null
            }
        }

        /** Bebaskan dekoder native -- WAJIB setelah koneksi ditutup. */
        fun release() = synchronized(lock) {
            // Repeated calls do nothing. A decode after release lazily creates a new handle.
            if (handle != 0L) {
                // Errors from destroy are ignored; the handle is cleared either way.
                try { nativeDecoderDestroy(handle) } catch (_: Exception) {}
                handle = 0L
            }
        }
    }

    fun setUnstable(unstable: Boolean) {
        // unstableApplied starts null, so the first call always reaches native.
        if (!nativeAvailable || unstableApplied == unstable) return
        try {
            nativeSetUnstable(unstable)
            // Only a successful call, or a missing native function, records the flag. Other
            // exceptions leave it unchanged, so the next call retries.
            unstableApplied = unstable
        } catch (_: UnsatisfiedLinkError) {
            // Lib lama yang belum expose fungsi ini; jangan retry tiap paket.
            unstableApplied = unstable
        } catch (e: Exception) {
            Log.w("NORRITEC-Opus", "setUnstable gagal: ${e.message}")
        }
    }

    private external fun nativeSetUnstable(unstable: Boolean)
}
