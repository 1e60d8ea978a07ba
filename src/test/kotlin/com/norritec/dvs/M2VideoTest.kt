package com.norritec.dvs

import android.content.ContentProvider
import android.content.ContentValues
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.LocationManager
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.TextView
import com.norritec.dvs.Harness.app
import com.norritec.dvs.Harness.launchRegistered
import com.norritec.dvs.Harness.pick
import com.norritec.dvs.Harness.stand
import com.norritec.dvs.Harness.texts
import com.norritec.dvs.Harness.toneOpus
import com.norritec.dvs.Harness.waitFor
import com.norritec.dvs.data.VideoPrefs
import com.norritec.dvs.protocol.NorritecBridgeClientNormal
import com.norritec.dvs.protocol.NorritecBridgeProtocol.Incoming.VideoTiket
import com.norritec.dvs.service.M2Gate
import com.norritec.dvs.service.MonitorM2Normal
import com.norritec.dvs.service.RadioServiceNormal
import com.norritec.dvs.video.VideoLayar
import com.norritec.dvs.video.WsClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Monitor kedua M2 (menu, gerbang, tukar) dan video TG 555 (kirim lewat relay, tonton, rekam). */
@RunWith(AppRunner::class)
class M2VideoTest {

    @Test fun m2FromMenuListensOnSecondChannelAndSwaps() {
        m2BelumDipilih()
        Harness.toneMic()
        val a = launchRegistered()
        val s = a.radioService as RadioServiceNormal
        check(waitFor { s.activeProfile?.name == "K2PI Nasional" && s.registeredNow })
        val badge = Harness.find(a.window.decorView, TextView::class.java) { it.text.startsWith("M2 ·") }!!
        assertEquals("M2 · OFF", badge.text.toString())
        fun menu(item: String) { badge.performClick(); Harness.tap(a, item) }

        menu("Tukar M1 ⇄ M2")
        assertEquals("M2 belum aktif.", ShadowToast.getTextOfLatestToast())
        menu("Nyalakan M2")
        assertEquals("Pilih channel M2 dulu.", ShadowToast.getTextOfLatestToast())
        // A KR channel (the TG 200s) is refused for non-JZ callsigns, so M2 stays silent and the menu gives the reason.
        menu("Channel M2: belum dipilih  ▾")
        pick("RAPI NASIONAL · TG 200")
        menu("Nyalakan M2")
        badge.performClick()
        assertTrue(waitFor { "Status: OFF · M2: RAPI NASIONAL (KR/KRAP) hanya untuk callsign berawalan JZ." in texts(a) })
        assertTrue(Harness.click(a, "Channel M2: RAPI NASIONAL  ▾"))
        pick("SIDGAB Nasional · TG 999")
        assertTrue(badge.text.toString(), waitFor { badge.text == "M2 · STANDBY · SIDGAB Nasional" })
        assertTrue(stand.reflector.online(55999, 999).any { it.callsign == "YB0AAA" && it.device.startsWith("diva-m2") })

        // While M1 transmits, the gate holds M2 audio back (still "received", never RX) and a swap is refused.
        s.handlePttTrigger(true, false)
        check(waitFor { s.txActiveNow })
        val t1 = stand.reflector.transmit(55999, 999, budi, toneOpus(50))
        assertTrue(waitFor { s.m2Gate.isM2Receiving(SystemClock.elapsedRealtime()) })
        assertFalse(badge.text.startsWith("M2 · RX"))
        menu("Tukar M1 ⇄ M2")
        assertEquals("Lepas PTT dulu sebelum menukar.", ShadowToast.getTextOfLatestToast())
        t1.join(); s.handlePttTrigger(false, false)

        // After M1's hold time M2 audio is heard (RX badge); a swap is refused while someone is talking.
        check(waitFor { !s.txActiveNow && !s.m2Gate.m1Busy(SystemClock.elapsedRealtime()) })
        val t2 = stand.reflector.transmit(55999, 999, budi, toneOpus(100))
        assertTrue(badge.text.toString(), waitFor { badge.text.startsWith("M2 · RX") })
        menu("Tukar M1 ⇄ M2")
        assertEquals("Ada yang sedang bicara -- tunggu selesai lalu tukar.", ShadowToast.getTextOfLatestToast())
        t2.join()
        check(waitFor { s.m2.state == MonitorM2Normal.State.STANDBY && !s.m2Gate.isM2Receiving(SystemClock.elapsedRealtime()) })

        menu("Tukar M1 ⇄ M2")
        assertTrue(waitFor(15_000) { s.activeProfile?.name == "SIDGAB Nasional" && s.registeredNow && badge.text == "M2 · STANDBY · K2PI Nasional" })
        assertTrue(stand.reflector.online(55555, 555).any { it.callsign == "YB0AAA" && it.device.startsWith("diva-m2") })
        s.m2.shutdown(); s.disconnectAll()
    }

    @Test fun m2GateTiming() {
        val g = M2Gate()
        // When quiet, an M2 chunk passes and stays "audible" for 400 ms.
        assertTrue(g.onM2Frame(1_000)); assertTrue(g.isM2Audible(1_399)); assertFalse(g.isM2Audible(1_400))
        // When M1 receives, M2 is cut (reporting that it had been audible) and held for 2 s after the last M1 activity.
        assertTrue(g.onM1Rx(1_100)); assertFalse(g.isM2Audible(1_100))
        assertFalse(g.onM2Frame(3_099)); assertTrue(g.isM2Receiving(3_099)); assertFalse(g.isM2Audible(3_099))
        assertTrue(g.m1Busy(1_600)); assertFalse(g.isM1Active(1_600))
        assertTrue(g.onM2Frame(3_100))
        // A cut while M2 is not audible reports false.
        assertFalse(g.onM1Rx(3_600))
        // M1 TX holds M2 back however long it lasts; the 2 s hold counts from the PTT release.
        assertFalse(g.onM1Tx(true, 6_000))
        assertFalse(g.onM2Frame(60_000)); assertTrue(g.isM1Active(60_000))
        assertFalse(g.onM1Tx(false, 60_000))
        assertFalse(g.onM2Frame(61_999)); assertTrue(g.onM2Frame(62_000))
        assertTrue(g.onM1Tx(true, 62_100))
        g.resetM2(); assertFalse(g.isM2Receiving(62_100))
        // M2 PCM scaling rounds toward zero, clamps to the Short range and copies an odd trailing byte.
        val pcm = byteArrayOf(0x31, 0x75, 0xCF.toByte(), 0x8A.toByte(), 7)     // 30001, -30001, odd tail 7
        assertEquals(listOf<Short>(22500, -22500), shorts(M2Gate.scalePcm16(pcm, 0.75f, ByteOrder.LITTLE_ENDIAN)))
        val dua = M2Gate.scalePcm16(pcm, 2f, ByteOrder.LITTLE_ENDIAN)
        assertEquals(listOf<Short>(32767, -32768), shorts(dua)); assertEquals(7.toByte(), dua[4])
    }

    @Config(shadows = [PermukaanEncoder::class])
    @Test fun videoOnTg555SendsThroughRelayRecordsAndWatches() {
        m2BelumDipilih()
        VideoPrefs.setKirim(app, true)
        val cm = app.getSystemService(CameraManager::class.java)
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK) })
        val media = Robolectric.setupContentProvider(MediaUji::class.java, "media")
        Harness.toneMic()
        val a = launchRegistered()
        val s = a.radioService as RadioServiceNormal
        check(waitFor { s.activeProfile?.talkgroup == 555 && s.registeredNow && s.remoteVideoAktif })
        val b = Stasiun()

        // Sending: PTT on TG 555 -> ticket -> VideoSender -> relay, and the TX screen is shown.
        s.handlePttTrigger(true, false)
        assertTrue(waitFor { s.videoKonfig != null })
        assertTrue(waitFor { "● YB0AAA · TG555" in texts(a) })
        assertTrue(waitFor { b.video?.on == true && b.video?.callsign == "YB0AAA" })
        val sub = Ws(b.tiket(2), """{"type":"sub","ch":"TG555"}""")
        assertTrue(waitFor { sub.teks.any { "\"info\"" in it && "YB0AAA" in it } })
        // Record on the TX screen, then feed the encoder the way a camera would: SPS/PPS config, a keyframe, a P frame.
        (Harness.find(a.window.decorView, TextView::class.java) { it.text == "REC" }!!.parent as View).performClick()
        val enc = field(field(s, RadioServiceNormal::class.java, "videoSender")!!, null, "codec") as MediaCodec
        val sps = nal(0x67, 0x42, 0xE0, 0x1E, 0xDA) + nal(0x68, 0xCE, 0x3C, 0x80)
        umpan(enc, sps, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
        umpan(enc, nal(0x65, 0x88, 0x84, 0x21), MediaCodec.BUFFER_FLAG_KEY_FRAME)
        umpan(enc, nal(0x41, 0x9A, 0x02), 0)
        assertTrue(waitFor { sub.biner.size >= 3 })
        val k = sub.biner[0]
        assertEquals(1, k[0].toInt()); assertEquals("avc1.42E01E", String(k, 2, k[1].toInt()))
        assertEquals(listOf(640, 480, 90), (0..2).map { i -> k.u16(2 + k[1] + 2 * i) })
        assertEquals(listOf(2, 1), listOf(sub.biner[1][0].toInt(), sub.biner[1][1].toInt()))
        assertTrue(sub.biner[1].copyOfRange(6, sub.biner[1].size).contentEquals(sps + nal(0x65, 0x88, 0x84, 0x21)))
        assertEquals(0, sub.biner[2][1].toInt())

        s.handlePttTrigger(false, false)
        assertTrue(waitFor { !s.videoKirimAktif && sub.teks.any { "selesai" in it } && "● YB0AAA · TG555" !in texts(a) })
        assertTrue(waitFor { ShadowToast.showedToast("Rekaman tersimpan: Movies/NORRITEC/" + media.nama) })
        assertTrue(media.nama, media.nama.matches(Regex("NORRITEC_TX_\\d{8}_\\d{6}\\.mp4")) && media.berkas.length() > 0)

        // Watching: YC1BBB transmits video, so the app asks for a watch ticket and opens the viewer.
        b.c.sendPttOn()
        val pub = Ws(b.tiket(1), """{"type":"pub"}""")
        assertTrue(waitFor { pub.teks.any { "\"mode\"" in it } })
        assertTrue(texts(a).toString(), waitFor { "● YC1BBB · TG555 · 360p" in texts(a) })
        // The viewer's texture becomes ready (the system's role), then a VP8 stream is replaced by an H.264 one whose
        // keyframe follows its configuration at once: that keyframe goes to the new H.264 decoder.
        val masuk = mapOf("vp8" to AtomicInteger(), "avc" to AtomicInteger())
        for ((nama, mime) in listOf("vp8" to MediaFormat.MIMETYPE_VIDEO_VP8, "avc" to MediaFormat.MIMETYPE_VIDEO_AVC))
            ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(4096, 4096) { _, _ -> masuk[nama]!!.incrementAndGet() })
        val layar = Harness.find(a.window.decorView, VideoLayar::class.java) { true }!!
        Harness.find(layar, TextureView::class.java) { true }!!.surfaceTextureListener!!
            .onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
        fun konfig(codec: String) = byteArrayOf(1, codec.length.toByte()) + codec.toByteArray() + byteArrayOf(2, 0x80.toByte(), 1, 0x68, 0, 0)
        val kunci = byteArrayOf(2, 1, 0, 0, 0, 1) + nal(0x65, 0x88)
        pub.w.sendBinary(konfig("vp8"))
        assertTrue(waitFor { field(layar, null, "dec") != null })
        pub.w.sendBinary(kunci)
        assertTrue(waitFor { masuk["vp8"]!!.get() == 1 })
        pub.w.sendBinary(konfig("avc1.42E01E")); pub.w.sendBinary(kunci)
        Thread.sleep(500)   // both arrive before the main looper runs the configuration
        assertTrue(waitFor { masuk["avc"]!!.get() == 1 })
        assertEquals(1, masuk["vp8"]!!.get())
        pub.w.close()
        assertTrue(waitFor { texts(a).none { it.startsWith("● YC1BBB") || it.startsWith("Video ·") } })

        // On a device with a camera, the settings screen offers the video camera orientation.
        a.navSettingsBtn.performClick()
        assertTrue(waitFor { "Orientasi Kamera Video" in texts(a) })
        // The location warm-up that remote video started ends with the connection.
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        val hangat = field(s, RadioServiceNormal::class.java, "lokWarmListener")!!
        assertTrue(hangat in lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER))
        b.c.disconnect(); s.disconnectAll()
        assertFalse(hangat in lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER))
    }

    /** Stasiun kedua di sisi uji: klien bridge aplikasi sendiri, masuk sebagai YC1BBB di K2PI Nasional (TG 555). */
    private class Stasiun {
        val c = NorritecBridgeClientNormal("national-hub.example", 55555, 5101002, "budi-0002", "diva-nrm-v1")
        val tiket = LinkedBlockingQueue<VideoTiket>()
        @Volatile var video: com.norritec.dvs.protocol.NorritecBridgeProtocol.Incoming.VideoStatus? = null
        init {
            c.onVideoTiket = { tiket.add(it) }; c.onVideoStatus = { video = it }
            c.connect()
            check(waitFor { c.regStatus == NorritecBridgeClientNormal.RegStatus.REGISTERED })
        }
        fun tiket(jenis: Int): String {
            tiket.clear(); c.requestVideoTiket(jenis)
            val t = tiket.poll(5, TimeUnit.SECONDS)!!
            assertEquals(0, t.status)
            return t.token
        }
    }

    /** Klien WebSocket aplikasi ke relay video, mencatat pesan teks dan biner. */
    private class Ws(token: String, pembuka: String) {
        val teks = CopyOnWriteArrayList<String>()
        val biner = CopyOnWriteArrayList<ByteArray>()
        val w = WsClient("national-hub.example", 8443, "/ws/video", listOf("video", token))
        init {
            w.onOpen = { w.sendText(pembuka) }; w.onText = { teks += it }; w.onBinary = { biner += it }
            w.connect()
        }
    }

    private val budi get() = stand.accounts.byCall("YC1BBB")!!

    /** M2 mulai tanpa channel (seolah pengguna sudah pernah memilih), jadi menyala hanya dari menunya. */
    private fun m2BelumDipilih() {
        app.getSharedPreferences("norritec_m2", 0).edit().putBoolean("init", true).commit()
    }

    private fun shorts(b: ByteArray) = (0 until b.size / 2).map { ((b[2 * it].toInt() and 0xFF) or (b[2 * it + 1].toInt() shl 8)).toShort() }
    private fun ByteArray.u16(o: Int) = ((this[o].toInt() and 0xFF) shl 8) or (this[o + 1].toInt() and 0xFF)
    private fun nal(vararg b: Int) = byteArrayOf(0, 0, 0, 1) + ByteArray(b.size) { b[it].toByte() }

    private fun field(o: Any, c: Class<*>?, n: String): Any? =
        (c ?: o.javaClass).getDeclaredField(n).apply { isAccessible = true }.get(o)

    /** Masukan encoder H.264 seperti permukaan kamera mengisinya (Robolectric tidak punya frame kamera). */
    private fun umpan(enc: MediaCodec, b: ByteArray, flags: Int) {
        val i = enc.dequeueInputBuffer(1_000_000)
        enc.getInputBuffer(i)!!.put(b)
        enc.queueInputBuffer(i, 0, b.size, 0, flags)
    }
}

/** Encoder Robolectric tanpa permukaan masukan: beri Surface agar jalur kamera -> encoder aplikasi berjalan. */
@Implements(MediaCodec::class)
class PermukaanEncoder : ShadowMediaCodec() {
    @Implementation protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
}

/** Stand-in MediaStore perangkat (tidak ada di Robolectric): entri video disimpan ke satu berkas sementara. */
class MediaUji : ContentProvider() {
    var nama = ""
    val berkas: File get() = File(context!!.cacheDir, "rekam.mp4")
    override fun onCreate() = true
    override fun insert(uri: Uri, v: ContentValues?): Uri { nama = v?.getAsString("_display_name").orEmpty(); return Uri.withAppendedPath(uri, "1") }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(berkas, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 1
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 1
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
}
