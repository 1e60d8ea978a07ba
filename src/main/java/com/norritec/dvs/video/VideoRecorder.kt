/*
 * Muxes already-encoded H.264 or VP8 access units into a file without re-encoding. feed is called
 * once per access unit, and nothing is written until the first keyframe. At that keyframe, buka
 * creates the output target (a pending MediaStore entry or a plain file), builds the track format
 * and starts the muxer. Each later unit is normalized (VP8 copied as is, H.264 stripped of SPS/PPS
 * and rewritten with 4-byte start codes), given a strictly rising timestamp and written. stop
 * finalizes and then publishes or deletes the target; after stop or any failure, feed only returns
 * false.
 */
package com.norritec.dvs.video

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Perekam sisi penerima: menerima access-unit H.264/VP8,
 * lalu menyimpannya ke MP4/WebM lewat MediaMuxer (muxing saja, tanpa re-encode).
 *
 * Lokasi simpan:
 *  - Android 10+ (API 29): MediaStore -> Movies/NORRITEC/ (via ContentResolver).
 *  - Lebih lama: getExternalFilesDir(Movies)/NORRITEC/ (atau filesDir bila tidak ada).
 *
 * Seluruh operasi di-synchronized. Exception di jalur rekam ditelan agar tidak
 * menjalar ke pemanggil.
 *
 * VP8-in-WebM butuh API 26+; di bawahnya rekaman VP8 dianggap tidak didukung
 * (muxer tidak dibuka, feed() mengembalikan false).
 */
class VideoRecorder(
    private val ctx: Context,
    private val tag: String,
    private val vp8: Boolean,
    private val lebar: Int,
    private val tinggi: Int,
    private val rotasi: Int
) {
    private var muxer: MediaMuxer? = null
    /**
     * Track index returned by addTrack; it stays -1 until buka succeeds.
     */
    private var jalur = -1
    private var mulai = false          // muxer.start() sudah dipanggil
    private var selesai = false        // sudah stop()/gagal -> feed() no-op
    private var jumlah = 0             // jumlah sampel tertulis
    /**
     * Arrival time in ms of the first written sample; every pts is measured from it.
     */
    private var tsDasar = -1L
    /**
     * Last pts in microseconds passed to the muxer, used to force strictly increasing values.
     */
    private var ptsTerakhir = -1L
    private val kunci = Any()

    // Target simpan (salah satu terisi sesuai versi Android)
    private var pfd: ParcelFileDescriptor? = null
    private var uri: Uri? = null
    private var berkas: File? = null

    // Lokasi simpan (kosong sebelum muxer dibuka)
    @Volatile var lokasi: String = ""
        private set

    /** Cocok dengan parameter ini? */
    fun cocok(vp8Baru: Boolean, w: Int, h: Int, r: Int) =
        vp8Baru == vp8 && w == lebar && h == tinggi && (r % 360) == (rotasi % 360)

    /** VP8 tapi OS < 8.0: tidak bisa dikemas ke WebM -> rekaman dilewati */
    fun tidakDidukung() = vp8 && Build.VERSION.SDK_INT < 26

    /**
     * Umpan satu access-unit. Muxer dibuka di keyframe pertama; untuk H.264,
     * SPS/PPS dari keyframe itu jadi csd-0/csd-1 dan dibuang dari aliran sampel.
     * Return true = sampel tertulis atau dilewati, false = sudah selesai/gagal.
     */
    fun feed(buf: ByteArray, off: Int, len: Int, key: Boolean, tsMs: Long): Boolean {
        synchronized(kunci) {
            // Once finished, every later call returns at once without touching the released muxer.
            if (selesai) return false
            try {
                if (!mulai) {
                    if (!key) return true   // sebelum keyframe pertama: lewati diam-diam
                    // A failed open marks the recorder finished; any target already created is
                    // cleaned up later by stop, because ok stays false.
                    if (!buka(buf, off, len)) { selesai = true; return false }
                }
                val data = if (vp8) {
                    // The copy starts at index 0 and holds only this unit, which matches the
                    // offset 0 and size given to BufferInfo below.
                    buf.copyOfRange(off, off + len)
                } else {
                    buangSpsPps(buf, off, len)
                }
                // access-unit yang isinya cuma SPS/PPS tidak punya sampel video
                if (data.isEmpty()) return true

                if (tsDasar < 0) tsDasar = tsMs
                // Example: a first sample at 5000 ms gets pts 0, and one at 5033 ms gets 33000 us;
                // a repeated 5033 ms becomes 34000 us through the next line.
                var pts = (tsMs - tsDasar) * 1000L   // ms -> mikrodetik
                if (pts <= ptsTerakhir) pts = ptsTerakhir + 1000L   // pts harus naik ketat
                ptsTerakhir = pts

                val info = MediaCodec.BufferInfo().apply {
                    set(0, data.size, pts, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                }
                muxer?.writeSampleData(jalur, ByteBuffer.wrap(data), info)
                jumlah++
                return true
            } catch (e: Exception) {
                // Any exception ends the recording; stop still finalizes whatever samples were
                // written.
                Log.w("NORRITEC-Rekam", "feed gagal: ${e.message}")
                selesai = true
                return false
            }
        }
    }

    /** Tutup file. Return lokasi simpan, atau null bila gagal/tidak ada frame. */
    fun stop(): String? = synchronized(kunci) {
        selesai = true
        // The muxer is stopped only if it started and at least one sample was written; ok then
        // decides whether the target is kept or removed.
        val ok = muxer?.let { m ->
            try { if (mulai && jumlah > 0) { m.stop(); true } else false }
            catch (_: Exception) { false }
        } ?: false
        // Release and close run whatever ok is, so the descriptor is freed before the MediaStore
        // entry is updated or deleted.
        try { muxer?.release() } catch (_: Exception) {}
        muxer = null
        try { pfd?.close() } catch (_: Exception) {}
        pfd = null
        uri?.let {
            try {
                if (ok) {
                    // Clearing IS_PENDING makes the finished video visible to other apps.
                    val cv = ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }
                    ctx.contentResolver.update(it, cv, null, null)
                } else {
                    ctx.contentResolver.delete(it, null, null)   // buang entri yatim
                }
            } catch (_: Exception) {}
        }
        // Below API 29 a failed recording's file is removed; a successful one is left in place.
        berkas?.let { if (!ok) try { it.delete() } catch (_: Exception) {} }
        if (ok) lokasi else null
    }

    // ---- internal ----

    /** Buka muxer di keyframe pertama. false = gagal. */
    private fun buka(buf: ByteArray, off: Int, len: Int): Boolean {
        // VP8 below API 26 has no WebM output, so feed treats this as a failed open.
        if (tidakDidukung()) return false
        val mime = if (vp8) MediaFormat.MIMETYPE_VIDEO_VP8 else MediaFormat.MIMETYPE_VIDEO_AVC
        val fmt = MediaFormat.createVideoFormat(mime, lebar, tinggi)
        if (!vp8) {
            // Cari SPS (tipe 7) & PPS (tipe 8) di keyframe -> csd-0/csd-1
            var sps: ByteArray? = null
            var pps: ByteArray? = null
            for (p in pecahNal(buf, off, len)) {
                // The low five bits of a NAL's first byte give nal_unit_type: 7 is SPS and 8 is
                // PPS. Only the first of each is kept.
                val tipe = buf[p[0]].toInt() and 0x1F
                if (tipe == 7 && sps == null) sps = mulaiKode(buf, p[0], p[1])
                if (tipe == 8 && pps == null) pps = mulaiKode(buf, p[0], p[1])
            }
            if (sps == null || pps == null) return false   // keyframe tanpa SPS/PPS: tidak usah rekam
            fmt.setByteBuffer("csd-0", ByteBuffer.wrap(sps))
            fmt.setByteBuffer("csd-1", ByteBuffer.wrap(pps))
        }
        // Locale.US keeps the digits ASCII whatever the device locale is.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val ext = if (vp8) "webm" else "mp4"
        val nama = "NORRITEC_${tag}_$stamp.$ext"

        val m = if (Build.VERSION.SDK_INT >= 29) {
            val cv = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, nama)
                put(MediaStore.Video.Media.MIME_TYPE, if (vp8) "video/webm" else "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/NORRITEC")
                // IS_PENDING 1 hides the entry until stop either clears the flag or deletes the
                // entry.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val u = ctx.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv)
                ?: return false
            uri = u
            // If this returns null, uri is already stored, so stop deletes the empty entry.
            val p = ctx.contentResolver.openFileDescriptor(u, "rw") ?: return false
            pfd = p
            val mx = MediaMuxer(p.fileDescriptor, if (vp8) MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
                                                   else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            lokasi = "${Environment.DIRECTORY_MOVIES}/NORRITEC/$nama"
            mx
        } else {
            // Uses internal filesDir when getExternalFilesDir returns null.
            val dir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: ctx.filesDir,
                "NORRITEC").apply { mkdirs() }
            val f = File(dir, nama)
            berkas = f
            // VP8 reaches this branch only on API 26 to 28, because buka returned earlier below
            // 26; the MPEG-4 branch serves H.264.
            val mx = if (Build.VERSION.SDK_INT >= 26 && vp8)
                MediaMuxer(f.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM)
            else
                MediaMuxer(f.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            lokasi = f.absolutePath
            mx
        }
        // Stored before addTrack and start, so stop still releases it if either of them throws.
        muxer = m
        // Normalizes to 0..359: -90 becomes 270 and 450 becomes 90.
        m.setOrientationHint(((rotasi % 360) + 360) % 360)   // hint putar (metadata, bukan re-encode)
        // addTrack must come before start, because a started muxer accepts no new tracks.
        jalur = m.addTrack(fmt)
        m.start()
        mulai = true
        return true
    }

    /** Daftar (mulai,akhir) NAL unit di buf[off, off+len) lintas kode start 3-byte. */
    private fun pecahNal(b: ByteArray, off: Int, len: Int): List<IntArray> {
        val hasil = ArrayList<IntArray>()
        val akhir = off + len
        var awal = -1
        var i = off
        // Scans for 00 00 01. A 4-byte code 00 00 00 01 matches at its last three bytes, and its
        // extra leading zero is trimmed from the previous NAL's end.
        while (i + 2 < akhir) {
            if (b[i].toInt() == 0 && b[i + 1].toInt() == 0 && b[i + 2].toInt() == 1) {
                if (awal >= 0) {
                    var e = i
                    while (e > awal && b[e - 1].toInt() == 0) e--   // buang 0 ekor (kode 4-byte)
                    hasil.add(intArrayOf(awal, e))
                }
                // Bytes before the first start code are never part of any NAL.
                awal = i + 3
                i += 3
            } else i++
        }
        // The last NAL runs to the end of the range; input with no start code gives an empty list.
        if (awal >= 0 && awal < akhir) hasil.add(intArrayOf(awal, akhir))
        return hasil
    }

    /** Ekstrak NAL ke format csd: kode start 4-byte (00 00 00 01) + payload. */
    private fun mulaiKode(b: ByteArray, awal: Int, akhir: Int): ByteArray {
        // New arrays are zero-filled, so only byte 3 needs setting to form 00 00 00 01.
        val o = ByteArray(4 + (akhir - awal))
        o[3] = 1
        System.arraycopy(b, awal, o, 4, akhir - awal)
        return o
    }

    /**
     * Buang NAL SPS/PPS; tiap NAL lain yang tidak kosong ditulis ulang dengan
     * kode start 4-byte (00 00 00 01). Hasil kosong = tidak ada NAL video.
     */
    private fun buangSpsPps(b: ByteArray, off: Int, len: Int): ByteArray {
        // The extra capacity covers growth from 3-byte start codes being rewritten as 4-byte ones.
        val keluar = ByteArrayOutputStream(len + 16)
        for (p in pecahNal(b, off, len)) {
            val tipe = b[p[0]].toInt() and 0x1F
            if (tipe == 7 || tipe == 8) continue   // SPS/PPS: dari csd-0/csd-1, bukan sampel
            // Skips empty NALs, such as those produced by two adjacent start codes.
            if (p[1] > p[0]) {
                keluar.write(0)
                keluar.write(0)
                keluar.write(0)
                keluar.write(1)
                keluar.write(b, p[0], p[1] - p[0])
            }
        }
        return keluar.toByteArray()
    }
}
