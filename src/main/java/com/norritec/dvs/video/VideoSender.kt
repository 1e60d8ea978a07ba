/*
 * Streams camera video and the phone's location to a server over one WebSocket, with the server
 * steering quality. start connects, and nothing is captured until the server's first "mode"
 * message. That message starts mulaiEncoder, which builds an H.264 encoder, opens the camera into
 * the encoder's input surface and starts the kuras drain thread that sends framed packets. Camera,
 * session, codec and preview state is changed only on the handler thread h, except for the drain
 * thread and the location callbacks. tutup is the single teardown path for every error, server
 * stop or user stop, and runs at most once.
 */
package com.norritec.dvs.video

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Size
import android.view.Surface

import androidx.core.content.ContextCompat

import com.norritec.dvs.data.VideoPrefs

import java.io.ByteArrayOutputStream
import java.util.Locale

import kotlin.math.abs

import org.json.JSONObject

/**
 * Pengirim video: kamera (Camera2) -> MediaCodec H.264 -> WebSocket biner.
 *
 * Byte 0 frame biner:
 *  - 0x01 konfigurasi: [0x01][panjang codec][codec ascii][lebar 16][tinggi 16][rotasi 16]
 *  - 0x02 frame video: [0x02][flags][pts ms 32][data]
 *    flags bit0 = keyframe; jika keyframe, data diawali SPS+PPS (Annex-B).
 */
class VideoSender(
    private val ctx: Context,
    private val host: String,
    private val token: String,
    depanAwal: Boolean,
    private val onInfo: (String) -> Unit,
    private val onEnd: (String) -> Unit
) {
    /**
     * Lens in use, true for front; pilihKamera can overwrite it when the requested lens is
     * missing, so it always reflects the camera actually opened.
     */
    var depan = depanAwal
        private set
    /**
     * Either "360" or "240" in practice, set from the server's "mode" message and read by
     * pilihUkuran to pick the target pixel count.
     */
    var res = "360"
        private set

    // Pesan lokasi dari server
    @Volatile var onLok: ((JSONObject) -> Unit)? = null

    // Konfigurasi stream: lebar, tinggi, rotasi, apakah kamera depan
    @Volatile var onKonfig: ((Int, Int, Int, Boolean) -> Unit)? = null

    /**
     * Single worker thread that serializes all state changes; WebSocket and camera callbacks post
     * onto it, and tutup quits it.
     */
    private val thread = HandlerThread("video-kirim").apply { start() }
    private val h = Handler(thread.looper)

    private var ws: WsClient? = null
    @Volatile private var running = false
    /**
     * Latch that makes tutup run only once even when close, error and stop arrive together.
     */
    @Volatile private var selesai = false
    /**
     * Base time for the millisecond timestamps written into every video frame header.
     */
    private var t0 = 0L

    private var codec: MediaCodec? = null
    private var inputSurface: Surface? = null
    private var session: CameraCaptureSession? = null
    private var camera: CameraDevice? = null
    private var previewTex: SurfaceTexture? = null
    private var previewSurface: Surface? = null
    private var drain: Thread? = null
    /**
     * Latest codec config (SPS+PPS) from the drain thread, cleared on each new encoder so old
     * parameters are never glued to new keyframes.
     */
    @Volatile private var csd: ByteArray? = null
    private var w = 640; private var hgt = 480; private var rot = 90
    private var kbps = 400; private var fps = 15
    /**
     * Last position sent, used to skip resending a position that has barely moved.
     */
    private var lokTerakhir: Pair<Double, Double>? = null
    @Volatile private var locListener: LocationListener? = null
    @Volatile private var locAktif: Location? = null

    /**
     * Self-rescheduling location task, first posted 800 ms after the first "mode"; it stops on its
     * own once running is false and is also removed by tutup.
     */
    private val lokTick = object : Runnable {
        override fun run() {
            if (!running) return
            kirimLokasi()
            h.postDelayed(this, LOK_DTK)
        }
    }

    /**
     * Requires camera permission up front; otherwise the session ends immediately through tutup,
     * which reports onEnd and quits the worker thread, without touching the network.
     */
    fun start() {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            tutup("izin kamera belum diberikan"); return
        }
        running = true; t0 = System.currentTimeMillis()
        // The subprotocol list carries "video" and the token, and the server replies with "mode"
        // after the "pub" text below.
        val c = WsClient(host, PORT, "/ws/video", listOf("video", token))
        c.onOpen = { c.sendText("""{"type":"pub"}""") }
        // Socket callbacks arrive on the socket's own thread, so both are posted to h to keep all
        // state changes on one thread.
        c.onText = { s -> h.post { pesan(s) } }
        c.onClose = { alasan -> h.post { tutup(alasan) } }
        ws = c
        c.connect()
    }

    fun stop() {
        h.post { tutup("PTT dilepas") }
    }

    /** Pasang/ganti Surface pratinjau dari TextureView. */
    fun setPreview(st: SurfaceTexture?) {
        // An unchanged texture only needs its buffer size refreshed and the session rebuilt,
        // because the camera surface list is fixed when a session is created.
        h.post {
            if (st != null && st == previewTex) {
                st.setDefaultBufferSize(w, hgt)
                if (camera != null && inputSurface != null) bukaSesi()
                return@post
            }
            // Going from no preview to no preview changes nothing, so the session is left alone.
            if (st == null && previewTex == null) return@post
            previewTex = st
            try { previewSurface?.release() } catch (_: Exception) {}
            previewSurface = null
            if (st != null) {
                st.setDefaultBufferSize(w, hgt)
                previewSurface = Surface(st)
            }
            // Rebuilds the session only when both a camera and an encoder surface exist; otherwise
            // the next onOpened picks up the new preview.
            if (camera != null && inputSurface != null) bukaSesi()
        }
    }

    /**
     * Lens choice happens inside mulaiEncoder, so switching means tearing down and rebuilding the
     * encoder and camera, not just the session.
     */
    fun gantiKamera() {
        h.post {
            depan = !depan
            if (running && codec != null) mulaiEncoder()
        }
    }

    private fun pesan(s: String) {
        val j = try { JSONObject(s) } catch (_: Exception) { return }
        when (j.optString("type")) {
            "mode" -> {
                val baru = j.optString("res", "360")   // 360 | 240
                val awal = codec == null
                // catat kbps/fps walau resolusi sama
                kbps = j.optInt("kbps", if (baru == "240") 200 else 400)
                fps = j.optInt("fps", 15).coerceIn(5, 30)
                // A mode with the same resolution only stores kbps and fps; they take effect the
                // next time mulaiEncoder runs, such as on a camera switch.
                if (awal || baru != res) {
                    res = baru; onInfo("Video ${res}p dikirim")
                    mulaiEncoder()
                    if (awal) h.postDelayed(lokTick, 800)
                }
            }
            "lok" -> onLok?.invoke(j)
            "stop" -> tutup(j.optString("alasan", "dihentikan server"))
        }
    }

    private fun izinLokasi(): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Mulai listener lokasi aktif sekali (cache posisi terbaru) */
    @SuppressLint("MissingPermission")
    private fun mulaiLokasiAktif(lm: LocationManager) {
        // The listener field doubles as the once-only guard, so repeated ticks register updates
        // just once per session.
        if (locListener != null || !izinLokasi()) return
        val l = object : LocationListener {
            override fun onLocationChanged(loc: Location) { locAktif = loc }
            @Deprecated("legacy") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
            override fun onProviderEnabled(p: String) {}
            override fun onProviderDisabled(p: String) {}
        }
        locListener = l
        try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                // Updates arrive on the main looper, which is why locAktif is volatile: it is
                // written there and read on h.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0f, l, Looper.getMainLooper())
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0f, l, Looper.getMainLooper())
        } catch (_: Exception) {}
    }

    private fun hentikanLokasiAktif() {
        val l = locListener ?: return
        try { (ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.removeUpdates(l) }
        catch (_: Exception) {}
        locListener = null; locAktif = null
    }

    /**
     * Baca lokasi HP (listener aktif + getLastKnownLocation, best-effort) lalu kirim ke server
     * bila posisinya berubah.
     */
    @SuppressLint("MissingPermission")
    private fun kirimLokasi() {
        if (!izinLokasi()) return
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        mulaiLokasiAktif(lm)   // listener aktif sekali sepanjang sesi
        // The newest fix by timestamp wins among the live listener fix and each provider's
        // last-known fix.
        var best: Location? = locAktif
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                         LocationManager.PASSIVE_PROVIDER)) {
            val l = try { lm.getLastKnownLocation(p) } catch (_: Exception) { null } ?: continue
            if (best == null || l.time > best.time) best = l
        }
        best ?: return
        // Fixes older than 1,800,000 ms are dropped rather than reported as current.
        if (System.currentTimeMillis() - best.time > 30 * 60_000) return  // basi >30 mnt
        val lat = best.latitude; val lon = best.longitude
        val ll = Pair(lat, lon)
        lokTerakhir?.let { (la, lo) ->
            if (abs(la - lat) < 0.00005 && abs(lo - lon) < 0.00005) return  // tak berubah
        }
        lokTerakhir = ll
        // Locale.US forces a dot as the decimal separator so the JSON stays valid on any device
        // locale.
        ws?.sendText("""{"type":"lok","lat":%.6f,"lon":%.6f,"akurasi":%.0f}"""
            .format(Locale.US, ll.first, ll.second, best.accuracy))
    }

    /**
     * For "360" the target is 640*360 = 230400 pixels; among landscape sizes up to 1280 wide with
     * both sides divisible by 16, 640x352 (diff 5120) beats 640x480 (diff 76800).
     */
    private fun pilihUkuran(mgr: CameraManager, id: String): Size {
        val map = mgr.getCameraCharacteristics(id)
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val ukuran = map?.getOutputSizes(MediaCodec::class.java)?.toList() ?: emptyList()
        val target = if (res == "240") 320 * 240 else 640 * 360
        val cocok = ukuran.filter { it.width <= 1280 && it.width % 16 == 0 && it.height % 16 == 0 && it.width >= it.height }
        val pool = if (cocok.isNotEmpty()) cocok else ukuran
        // The fixed sizes apply only when the camera reports no encoder-capable sizes at all.
        return pool.minByOrNull { abs(it.width * it.height - target) }
            ?: if (res == "240") Size(320, 240) else Size(640, 480)
    }

    private fun pilihKamera(mgr: CameraManager): String? {
        val yang = if (depan) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        for (id in mgr.cameraIdList) {
            val fac = mgr.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
            if (fac == yang) return id
        }
        // fallback: pakai kamera apa pun
        val id = mgr.cameraIdList.firstOrNull() ?: return null
        depan = mgr.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
            CameraCharacteristics.LENS_FACING_FRONT
        return id
    }

    @SuppressLint("MissingPermission")
    private fun mulaiEncoder() {
        // A call after tutup does nothing, which also drops late "mode" or camera-switch requests.
        if (!running) return
        // Clearing codec here also ends the previous drain loop, whose condition requires codec to
        // still be the encoder it was given.
        hentikanKamera()
        val mgr = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val id = try { pilihKamera(mgr) } catch (_: Exception) { null }
            ?: run { tutup("kamera tidak ada"); return }
        try {
            rot = mgr.getCameraCharacteristics(id).get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            // The companion keeps the raw sensor value before any manual orientation from
            // VideoPrefs replaces rot.
            rotSensor = rot
            // rotasi video = pilihan manual bila diatur, else orientasi sensor
            val ori = VideoPrefs.orientasi(ctx)
            // A negative preference means "follow the sensor", so only values of zero and above
            // override.
            if (ori >= 0) rot = ori
            val sz = pilihUkuran(mgr, id)
            w = sz.width; hgt = sz.height

            // H.264 / AVC
            val fmt = MediaFormat.createVideoFormat(MIME, w, hgt).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, kbps * 1000)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                // Requests a keyframe every 2 seconds, and each keyframe carries SPS+PPS for
                // receivers joining mid-stream.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
            }
            // Stored at once, so tutup releases it if configure, the input surface or start throws.
            val enc = MediaCodec.createEncoderByType(MIME).also { codec = it }
            enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            val surf = enc.createInputSurface()
            enc.start()
            codec = enc; inputSurface = surf; csd = null
            previewTex?.setDefaultBufferSize(w, hgt)
            // Listeners learn the new size, rotation and lens before any frame from this encoder
            // is sent.
            onKonfig?.invoke(w, hgt, rot, depan)

            val t = Thread({ kuras(enc) }, "video-enc").apply { isDaemon = true; start() }
            drain = t; cameraId = id

            // Callbacks run on h, so they see the same state as the rest of the class without
            // extra locking.
            mgr.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(cam: CameraDevice) {
                    // Guards against a late open from an encoder that was since replaced or torn
                    // down.
                    if (!running || codec != enc) { cam.close(); return }
                    camera = cam; bukaSesi()
                }
                override fun onDisconnected(cam: CameraDevice) {
                    cam.close()
                    if (camera == cam) tutup("kamera dipakai aplikasi lain")
                }
                override fun onError(cam: CameraDevice, error: Int) {
                    cam.close()
                    // camera is still null when opening fails before onOpened, and that case must
                    // also end the session.
                    if (camera == cam || camera == null) tutup("kamera error $error")
                }
            }, h)
        } catch (e: Exception) {
            tutup("video gagal: ${e.message}")
        }
    }

    private var cameraId: String? = null

    /**
     * Any previous session is closed first, because a camera has only one active session and the
     * target list may have changed.
     */
    private fun bukaSesi() {
        val cam = camera ?: return
        val encSurface = inputSurface ?: return
        try { session?.close() } catch (_: Exception) {}
        session = null
        val targets = listOfNotNull(encSurface, previewSurface)
        try {
            @Suppress("DEPRECATION")
            cam.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    // A session configured after teardown or for a replaced camera is closed
                    // instead of being used.
                    if (!running || camera != cam) { s.close(); return }
                    session = s
                    try {
                        val req = cam.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                        targets.forEach { req.addTarget(it) }
                        s.setRepeatingRequest(req.build(), null, h)
                    } catch (e: Exception) {
                        tutup("kamera gagal: ${e.message}")
                    }
                }
                override fun onConfigureFailed(s: CameraCaptureSession) {
                    // sebagian perangkat tidak mendukung 2 surface; coba tanpa pratinjau
                    if (previewSurface != null && targets.size > 1) {
                        try { previewSurface?.release() } catch (_: Exception) {}
                        previewSurface = null
                        onInfo("Pratinjau kamera tidak didukung perangkat ini")
                        bukaSesi()
                    } else tutup("kamera gagal disiapkan")
                }
            }, h)
        } catch (e: Exception) { tutup("kamera gagal: ${e.message}") }
    }

    /** Thread pembaca output encoder -> WebSocket */
    private fun kuras(enc: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        try {
            while (running && codec == enc) {
                // The 20_000 microsecond timeout keeps the loop checking running and codec at
                // least every 20 ms.
                val idx = enc.dequeueOutputBuffer(info, 20_000)
                if (idx < 0) continue
                val buf = enc.getOutputBuffer(idx)
                // The bytes are copied out so the codec buffer can be released before the slower
                // network send.
                val data = ByteArray(info.size)
                buf?.let { it.position(info.offset); it.get(data, 0, info.size) }
                enc.releaseOutputBuffer(idx, false)
                if (info.size == 0) continue
                // Config buffers are remembered for later keyframes and also announced as a 0x01
                // frame, not sent as video.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    csd = data
                    kirimConfig(data)
                    continue
                }
                val key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                val c = csd
                val out = ByteArrayOutputStream(data.size + 64)
                out.write(0x02)
                out.write(if (key) 1 else 0)
                // With ts = 70000 (0x11170) the four writes give 00 01 11 70, since write keeps
                // only the low 8 bits.
                val ts = (System.currentTimeMillis() - t0).toInt()
                out.write(ts ushr 24); out.write(ts ushr 16); out.write(ts ushr 8); out.write(ts)
                if (key && c != null) out.write(c)   // tempel SPS+PPS di depan keyframe
                out.write(data)
                // The tap receives the payload without the 6-byte header, and its exceptions are
                // swallowed so a bad tap cannot stop sending.
                try { frameTap?.invoke(if (key && c != null) c + data else data, key, ts) } catch (_: Exception) {}
                ws?.sendBinary(out.toByteArray())
            }
        } catch (e: Exception) {
            // A codec error ends the session instead of leaving it open with no video.
            if (running && codec == enc) h.post { tutup("video gagal: ${e.message}") }
        }
    }

    /** Kirim frame konfigurasi (codec + dimensi + rotasi). Codec string dari SPS csd-0. */
    private fun kirimConfig(sps: ByteArray) {
        // csd-0 biasanya Annex-B: 00 00 00 01 67 ...; cari profil-level di byte awal SPS
        var codecStr = "avc1.42E01E"
        // Looks for a byte preceded by 1 whose low five bits are 7, the H.264 SPS NAL type; the
        // bound keeps i+3 in range, and bytes 4D 40 1F would give "avc1.4D401F".
        for (i in 0 until sps.size - 4) {
            if ((sps[i].toInt() and 0x1F) == 7 && i > 0 && sps[i - 1].toInt() == 1) {
                codecStr = "avc1.%02X%02X%02X".format(
                    sps[i + 1].toInt() and 0xFF, sps[i + 2].toInt() and 0xFF, sps[i + 3].toInt() and 0xFF
                )
                break
            }
        }
        val cb = codecStr.toByteArray(Charsets.US_ASCII)
        val out = ByteArrayOutputStream()
        out.write(0x01)
        // The codec string length fits in one byte, which the short "avc1.XXXXXX" form always
        // does.
        out.write(cb.size)
        out.write(cb)
        // Dimensions and rotation are 16-bit big-endian, so width 640 is written as 02 80.
        out.write(w ushr 8); out.write(w and 0xFF)
        out.write(hgt ushr 8); out.write(hgt and 0xFF)
        out.write(rot ushr 8); out.write(rot and 0xFF)
        ws?.sendBinary(out.toByteArray())
    }

    /**
     * Stops the consumers first (session, camera), then the encoder and its input surface that the
     * camera was drawing into.
     */
    private fun hentikanKamera() {
        try { session?.close() } catch (_: Exception) {}
        session = null
        try { camera?.close() } catch (_: Exception) {}
        camera = null
        val enc = codec; codec = null
        try { enc?.stop() } catch (_: Exception) {}
        try { enc?.release() } catch (_: Exception) {}
        try { inputSurface?.release() } catch (_: Exception) {}
        inputSurface = null    // surface encoder baru dibuat per sesi encoder
    }

    /**
     * Clears running and removes lokTick before releasing anything, so the drain loop and the
     * location task stop rather than touch released objects.
     */
    private fun tutup(alasan: String) {
        if (selesai) return
        selesai = true; running = false
        h.removeCallbacks(lokTick)
        hentikanLokasiAktif()
        hentikanKamera()
        try { previewSurface?.release() } catch (_: Exception) {}
        previewSurface = null
        try { ws?.close() } catch (_: Exception) {}
        ws = null
        onEnd(alasan)
        // quitSafely lets already-queued messages run, while later posts to h never run.
        thread.quitSafely()
    }

    companion object {
        /**
         * Server port used for the video WebSocket together with host.
         */
        const val PORT = 8443
        const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        const val LOK_DTK = 15_000L   // kirim lokasi ke server tiap 15 dtk

        // Tap frame mentah (H.264; keyframe diawali SPS+PPS); null = tidak aktif
        @Volatile var frameTap: ((ByteArray, Boolean, Int) -> Unit)? = null

        @Volatile var rotSensor: Int = 0   // orientasi sensor kamera terakhir (0/90/180/270)
    }
}
