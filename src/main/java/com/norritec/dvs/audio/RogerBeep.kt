/*
 * Holds the selectable intro and outro tones as key, label and raw-resource entries. It loads a
 * tone's resource bytes once, caches them by key, and plays a byte array through a short-lived
 * background AudioTrack. introPcm and outroPcm resolve the stored key through ChannelStorage, fall
 * back to option 1 when the key is unknown, and return null for the off entries because those have
 * no resource. The bytes are given to AudioTrack unchanged, so a resource is played as raw 16-bit
 * mono 8 kHz samples.
 */
package com.norritec.dvs.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.norritec.dvs.R
import com.norritec.dvs.data.ChannelStorage

/**
 * Daftar nada Intro/Outro dan pemutaran lokalnya. Pilihan (key) disimpan lewat
 * ChannelStorage dan diterjemahkan ke PCM via [introOptions]/[outroOptions].
 */
object RogerBeep {

    /**
     * A null resId marks an off entry; loadPcm then returns null and caches nothing.
     */
    data class SoundOption(val key: String, val label: String, val resId: Int?)

    val introOptions: List<SoundOption> = listOf(
        SoundOption("intro_off", "Mati (Tanpa Intro)", null),
        SoundOption("intro_1", "Intro 1", R.raw.intro_1),
        SoundOption("intro_2", "Intro 2 (Default Lama)", R.raw.intro_2),
        SoundOption("intro_3", "Intro 3", R.raw.intro_3),
        SoundOption("intro_4", "Intro 4", R.raw.intro_4),
        SoundOption("intro_5", "Intro 5", R.raw.intro_5),
        SoundOption("intro_6", "Intro 6", R.raw.intro_6),
        SoundOption("intro_7", "Intro 7", R.raw.intro_7),
        SoundOption("intro_8", "Intro 8", R.raw.intro_8),
        SoundOption("intro_9", "Intro 9", R.raw.intro_9),
    )
    val outroOptions: List<SoundOption> = listOf(
        SoundOption("outro_off", "Mati (Tanpa Outro)", null),
        SoundOption("outro_1", "Outro 1", R.raw.outro_1),
        SoundOption("outro_2", "Outro 2", R.raw.outro_2),
        SoundOption("outro_3", "Outro 3", R.raw.outro_3),
        SoundOption("outro_4", "Outro 4", R.raw.outro_4),
        SoundOption("outro_5", "Outro 5", R.raw.outro_5),
        SoundOption("outro_6", "Outro 6", R.raw.outro_6),
        SoundOption("outro_7", "Outro 7", R.raw.outro_7),
        SoundOption("outro_8", "Outro 8", R.raw.outro_8),
        SoundOption("outro_9", "Outro 9", R.raw.outro_9),
    )

    /**
     * Byte mentah resource per key, dimuat sekali saat pertama dibutuhkan lalu
     * dipakai ULANG tiap kali dibutuhkan.
     */
    private val pcmCache = HashMap<String, ByteArray>()

    private fun loadPcm(context: Context, option: SoundOption): ByteArray? {
        val resId = option.resId ?: return null
        /**
         * Every call for a key returns the same array, so a caller that modifies it changes later
         * playback too.
         */
        pcmCache[option.key]?.let { return it }
        val appCtx = context.applicationContext
        /**
         * use closes the stream even if reading fails; exceptions from opening or reading reach
         * the caller.
         */
        val bytes = appCtx.resources.openRawResource(resId).use { it.readBytes() }
        pcmCache[option.key] = bytes
        return bytes
    }

    /** Intro pilihan (ChannelStorage.loadIntroSound), atau intro_1 bila key tak dikenal; null untuk "off". */
    fun introPcm(context: Context): ByteArray? {
        val key = ChannelStorage.loadIntroSound(context)
        // "intro_off" matches the off entry and yields null; only an unmatched key falls back to
        // intro_1.
        val option = introOptions.firstOrNull { it.key == key }
            ?: introOptions.first { it.key == "intro_1" }
        return loadPcm(context, option)
    }

    /** Outro pilihan (ChannelStorage.loadOutroSound), atau outro_1 bila key tak dikenal; null untuk "off". */
    fun outroPcm(context: Context): ByteArray? {
        val key = ChannelStorage.loadOutroSound(context)
        // "outro_off" yields null, and any unmatched key, such as an empty one, plays outro_1.
        val option = outroOptions.firstOrNull { it.key == key }
            ?: outroOptions.first { it.key == "outro_1" }
        return loadPcm(context, option)
    }

    /**
     * PCM untuk nada apa pun dari daftar [introOptions]/[outroOptions], bukan hanya
     * pilihan tersimpan. Memakai CACHE YANG SAMA lewat [loadPcm].
     */
    fun pcmFor(context: Context, option: SoundOption): ByteArray? = loadPcm(context, option)

    /**
     * Putar PCM (16-bit, mono, 8 kHz) ke speaker lokal di thread terpisah.
     *
     * @param useMusic true  = stream MUSIC.
     *                 false = stream VOICE_CALL.
     */
    fun playLocal(pcm: ByteArray, useMusic: Boolean) {
        // An empty array returns immediately without starting a thread.
        if (pcm.isEmpty()) return
        Thread {
            var track: AudioTrack? = null
            try {
                val minBuf = AudioTrack.getMinBufferSize(AudioConstants.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT)
                // A non-positive minimum buffer size is an error code; playback is skipped
                // silently.
                if (minBuf <= 0) return@Thread
                // MODE_STATIC with a buffer of at least pcm.size lets the whole clip be written
                // once before play().
                track = AudioTrack(
                    if (useMusic) AudioManager.STREAM_MUSIC else AudioManager.STREAM_VOICE_CALL,
                    AudioConstants.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minBuf, pcm.size), AudioTrack.MODE_STATIC
                )
                track.write(pcm, 0, pcm.size)
                track.play()
                // Bytes / 2 gives the sample count, and at 8 000 samples per second, 16 000 bytes
                // gives 1 000 ms; the thread sleeps 1 120 ms before stopping.
                val ms = (pcm.size / 2) * 1_000L / AudioConstants.SAMPLE_RATE
                Thread.sleep(120 + ms)
            } catch (_: Throwable) {
                // gagal memutar → diam
            } finally {
                // stop and release run on every path, including failure. The daemon flag means
                // this thread never keeps the process alive.
                try { track?.stop() } catch (_: Throwable) {}
                try { track?.release() } catch (_: Throwable) {}
            }
        }.apply { isDaemon = true; name = "RogerLocal" }.start()
    }
}
