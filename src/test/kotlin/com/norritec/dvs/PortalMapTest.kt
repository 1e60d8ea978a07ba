/*
 * Robolectric tests launch the app past its gate and check the location map, the Portal card and
 * e-KTA, member photos on the caller card, and portal login recovery, end to end. Each test calls
 * masuk() to launch the main activity and keep its radio service, and putus() disconnects that
 * service after every test. Tests run in name order (a, b, c, d). Several tests stop the stand's
 * portal to simulate having no signal, and restart it in a finally block so that later tests can
 * still reach it. Checks poll with waitFor because location reports, page scripts, downloads and
 * calls finish asynchronously.
 */
package com.norritec.dvs

import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.norritec.dvs.Harness.stand
import com.norritec.dvs.Harness.tap
import com.norritec.dvs.Harness.texts
import com.norritec.dvs.Harness.waitFor
import com.norritec.dvs.data.ChannelProfile
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.MemberPhotos
import com.norritec.dvs.data.PortalApp
import com.norritec.dvs.data.QsoLog
import com.norritec.dvs.data.QsoSync
import com.norritec.dvs.data.QsoSyncSetup
import com.norritec.dvs.data.TalkgroupRepository
import com.norritec.dvs.data.UserProfile
import com.norritec.dvs.protocol.UsrpClientNormal
import com.norritec.dvs.service.RadioServiceNormal
import com.norritec.dvs.ui.RadioFragment
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** Job 16 (peta & lokasi), 15 (portal: lencana, peringkat, e-KTA) dan 25 (foto anggota). */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PortalMapTest {
    private var svc: RadioServiceNormal? = null
    /**
     * Records the service as a side effect of launching; the cast expects the Normal service
     * variant.
     */
    private fun masuk() = Harness.launchPastGate().get().also { svc = it.radioService as RadioServiceNormal }

    @After fun putus() { svc?.disconnectAll() }

    /** Anggota lain melapor posisinya dari aplikasinya sendiri. */
    private fun laporRekan(call: String, id: Int, pw: String, lat: Double, lon: Double) {
        // Posts another member's position straight to the portal's location endpoint, so the
        // roster already has a peer before this device reports; check fails the test on any status
        // other than 200.
        val c = URL("https://portal.example/login/lokasi_api.php").openConnection() as HttpsURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write("v=1&call=$call&dmr_id=$id&password=$pw&a=lapor&lat=$lat&lon=$lon&acc=20".toByteArray()) }
        check(c.responseCode == 200); c.disconnect()
    }

    /**
     * Lokasi GPS dilaporkan dengan akun aktif (sekali per menit); Peta dari tab Profil memuat peta.html dan
     * halaman menerima roster (posisi saya + rekan); tautan Alamat mendapat alamat terdekat atau kosong; saat portal
     * tak terjangkau, pembaruan 20 detik mengirim daftar kosong.
     */
    @Test fun aPetaDanLokasi() {
        val a = masuk()
        laporRekan("YC1BBB", 5101002, "budi-0002", -6.9175, 107.6191)
        val lm = Harness.app.getSystemService(LocationManager::class.java)!!
        // Builds a fresh GPS fix stamped on both the wall clock and the elapsed-realtime clock;
        // its accuracy of 12 later comes back from the portal as acc 12.0.
        fun posisi(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 12f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(lm).simulateLocation(posisi(-6.2088, 106.8456))
        // The failure message shows how many location listeners the app registered, which is zero
        // if it never subscribed.
        check(waitFor { stand.portal.lokasi("YB0AAA") != null }) { "lokasi tidak dilaporkan: ${shadowOf(lm).locationUpdateListeners.size}" }
        val saya = stand.portal.lokasi("YB0AAA")!!
        assertEquals(listOf(-6.2088, 106.8456, 12.0), listOf(saya.lat, saya.lon, saya.acc))
        shadowOf(lm).simulateLocation(posisi(-7.0, 110.0))                 // < 1 minute: not reported

        a.navSettingsBtn.performClick(); waitFor(300)
        tap(a, "Buka Peta rekan online")
        val web = Harness.find(a.window.decorView, WebView::class.java) { true }!!
        val sw = shadowOf(web)
        assertEquals("file:///android_asset/peta.html", sw.lastLoadedUrl)
        assertTrue(a.assets.open("peta.html").reader().readText().contains("window.setRoster=function(a,b)"))
        sw.webViewClient.onPageFinished(web, sw.lastLoadedUrl)              // the page has finished loading
        // The roster is pushed only after onPageFinished, so the test fires that callback by hand
        // and then polls until the last evaluated script is the setRoster call.
        check(waitFor { sw.lastEvaluatedJavascript?.startsWith("window.setRoster(") == true }) { "${sw.lastEvaluatedJavascript}" }
        // Parses the call arguments as JSON: first this device's position object, then a comma,
        // then the peer array, which holds one entry for the peer reported above.
        val t = JSONTokener(sw.lastEvaluatedJavascript.removePrefix("window.setRoster(").removeSuffix(")"))
        val aku = t.nextValue() as JSONObject
        assertEquals(',', t.nextClean())
        val rekan = t.nextValue() as JSONArray
        assertEquals(listOf("YB0AAA", -6.2088, 106.8456), listOf(aku.getString("call"), aku.getDouble("lat"), aku.getDouble("lon")))
        assertEquals(listOf("YC1BBB" to -6.9175), (0 until rekan.length()).map { rekan.getJSONObject(it).run { getString("call") to getDouble("lat") } })

        // The page bridge is registered under the name Android; its alamat method takes (lat, lon,
        // request id) and answers through setAlamat with the same id.
        val jembatan = sw.getJavascriptInterface("Android")
        val alamat = jembatan.javaClass.getDeclaredMethod("alamat", Double::class.java, Double::class.java, String::class.java)
            .apply { isAccessible = true }
        alamat.invoke(jembatan, -6.2088, 106.8456, "r0")
        check(waitFor { sw.lastEvaluatedJavascript == "window.setAlamat(\"r0\",\"Jakarta, DKI Jakarta, Indonesia\")" }) { "${sw.lastEvaluatedJavascript}" }
        // At 0,0 there is no nearby address, so the reply carries an empty string.
        alamat.invoke(jembatan, 0.0, 0.0, "r1")
        check(waitFor { sw.lastEvaluatedJavascript == "window.setAlamat(\"r1\",\"\")" }) { "${sw.lastEvaluatedJavascript}" }

        // With the portal unreachable, the 20-second roster refresh still fires and sends an empty
        // pin list.
        stand.portal.stop()
        try {
            // Advances the clock 20 seconds so that the periodic refresh runs.
            Harness.idle(20_000)
            check(waitFor { sw.lastEvaluatedJavascript == "window.setPins([])" }) { "${sw.lastEvaluatedJavascript}" }
        } finally { stand.portal.start() }
    }

    /**
     * Kartu Portal di tab Profil dan jendela Buka Portal: lencana dari portal, pengumuman, peringkat bulan ini
     * (setelah satu QSO terkirim), tombol halaman portal; e-KTA diunduh dan disimpan, tanpa sinyal tetap tampil dari
     * berkas, dan versi yang sama tidak diunduh ulang.
     */
    @Test fun bPortalLencanaPeringkatDanKta() {
        val a = masuk()
        // Starts QSO sync and queues one contact, then waits until its sync state reads 2 so the
        // portal has one QSO to rank this month.
        QsoSyncSetup.start(a, true)
        val q = QsoLog.buildRecord(null, mapOf("call" to "YC1BBB", "my_call" to "YB0AAA", "channel" to "K2PI Nasional", "band" to "70cm"))
        assertTrue(QsoSync.enqueue(q))
        check(waitFor(15_000) { QsoSync.stateOf(q["APP_NORRITEC_UID"]) == 2 }) { QsoSync.statusLine() }

        a.navSettingsBtn.performClick()
        check(waitFor { "Pesan 1 · Surat 1 · Pengumuman 1\nPengumuman baru: Net mingguan Kamis 20.00 WIB di TG 555" in texts(a) }) { texts(a) }
        tap(a, "Buka Portal")
        // The month name and year are matched loosely so the test holds in any month; one QSO
        // gives one participant, 1.0 point and rank #1.
        val rank = Regex("\\p{L}+ \\d{4}  ·  1 peserta\nANDA: #1  1\\.0 poin\n0\\.0 mnt · 1 hari · 1 net\n\n 1\\. YB0AAA   Andi Saputra 1\\.0")
        check(waitFor { "Pesan 1  ·  Surat 1  ·  Pengumuman 1" in texts(a) && texts(a).any { rank.matches(it) } }) { texts(a) }
        assertTrue(texts(a).containsAll(listOf("YB0AAA", "Pengumuman baru: Net mingguan Kamis 20.00 WIB di TG 555")))
        tap(a, "Pesan")
        // The Pesan button starts an activity on the portal login page with next set to the
        // message page.
        assertEquals("https://portal.example/login/login.php?next=pesan.php", shadowOf(Harness.app).nextStartedActivity.dataString)

        // Opens the e-KTA dialog, waits for the given status line and returns the visible image in
        // the newest dialog.
        fun kta(status: String): ImageView {
            tap(a, "KTA Digital")
            check(waitFor { status in texts(a) }) { texts(a) }
            return Harness.find(Harness.dialogs().last().window!!.decorView, ImageView::class.java) { it.isShown }!!
        }
        assertNotNull(kta("e-KTA terbaru · tersimpan di perangkat (bisa dibuka tanpa sinyal)").drawable)
        val berkas = PortalApp.ktaFile(a)!!
        // The stored card must begin with the JPEG marker bytes FF D8.
        assertEquals(listOf(0xFF, 0xD8), berkas.readBytes().take(2).map { it.toInt() and 0xFF })
        Harness.dialogs().forEach { it.dismiss() }
        // Backdates the file to a known time; finding that time unchanged after the final open
        // shows the same version was not downloaded again.
        berkas.setLastModified(1_000_000L)
        stand.portal.stop()
        try {
            // With the portal stopped, the dialog falls back to the stored file and shows the
            // offline status.
            assertNotNull(kta("Menampilkan e-KTA tersimpan (tidak terhubung ke portal)").drawable)
        } finally { stand.portal.start() }
        Harness.dialogs().forEach { it.dismiss() }
        kta("e-KTA terbaru · tersimpan di perangkat (bisa dibuka tanpa sinyal)")
        assertEquals(1_000_000L, berkas.lastModified())
    }

    /**
     * Foto anggota di kartu penelepon: bawaan mati; dinyalakan di tab Profil dengan "hanya lewat Wi-Fi" bawaan nyala,
     * lewat seluler tidak diunduh; di Wi-Fi panggilan pertama memulai unduhan dan foto tampil di panggilan kedua;
     * stasiun tanpa foto (404) tetap inisial.
     */
    @Test fun cFotoAnggota() {
        val port = 41770; val tg = 7170
        // The reflector maps this test's local port to its own talkgroup.
        val ref = stand.reflector.apply { start(channelTg = mapOf(port to tg)) }
        val a = masuk()
        val s = a.radioService as RadioServiceNormal
        val cm = Harness.app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network a single transport type, so the Wi-Fi-only photo rule sees
        // either cellular or Wi-Fi.
        fun jaringan(jenis: Int) = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { Shadow.extract<ShadowNetworkCapabilities>(it).addTransportType(jenis) })
        jaringan(NetworkCapabilities.TRANSPORT_CELLULAR)
        s.connectToChannel(ChannelProfile("Lokal Foto", "127.0.0.1", port, tg))
        check(waitFor(15_000) { s.activeProfile?.port == port && s.client?.regStatus == UsrpClientNormal.RegStatus.REGISTERED }) { texts(a) }
        val reg = System.currentTimeMillis()
        // Lets more than 3.2 seconds pass after registration before any call is sent.
        waitFor(3_500) { System.currentTimeMillis() - reg > 3_200 }

        // The photo view is the ImageView whose FrameLayout parent holds the initials TextView as
        // its first child.
        fun foto() = Harness.find(a.window.decorView, ImageView::class.java) { (it.parent as? FrameLayout)?.getChildAt(0) is TextView }!!
        /** Satu panggilan dari [call]; foto yang tampil saat kartunya muncul (null = inisial). */
        fun panggil(call: String): android.graphics.Bitmap? {
            // Transmits 25 frames of 320 zero bytes as the given account.
            val th = ref.transmit(port, tg, stand.accounts.byCall(call)!!, List(25) { ByteArray(320) })
            var hasil: Any? = null
            // Records the photo state the first time the card shows ON AIR with the caller: the
            // drawable if the view is shown, otherwise false, so a missing photo returns null.
            check(waitFor { if ("●  ON AIR" in texts(a) && call in texts(a)) hasil = foto().takeIf { it.isShown }?.drawable ?: false; hasil != null }) { texts(a) }
            th.join()
            check(waitFor { "Menunggu panggilan" in texts(a) }) { texts(a) }
            return (hasil as? BitmapDrawable)?.bitmap
        }
        assertEquals(null, panggil("YC1BBB"))                               // off by default
        a.navSettingsBtn.performClick(); waitFor(300)
        assertTrue("Unduh foto hanya lewat Wi-Fi  — NYALA" in texts(a))
        Harness.click(a, "Tampilkan foto  — MATI")
        assertTrue(MemberPhotos.isEnabled(a) && MemberPhotos.isWifiOnly(a))
        a.navRadioBtn.performClick(); waitFor(300)
        assertEquals(null, panggil("YC1BBB"))                               // cellular: not downloaded
        assertEquals(null, panggil("YC1BBB"))
        jaringan(NetworkCapabilities.TRANSPORT_WIFI)
        // The first call on Wi-Fi only starts the download, so the card still shows initials; the
        // next call finds the bitmap ready.
        assertEquals(null, panggil("YC1BBB"))                               // Wi-Fi: the download starts
        val bmp = panggil("YC1BBB")
        assertNotNull(bmp)
        // The lookup at the card's width returns the same bitmap instance, so the card draws from
        // that cache entry.
        assertSame(MemberPhotos.get(a, "YC1BBB", foto().layoutParams.width), bmp)
        // A 404 leaves initials on every call, including the repeat.
        assertEquals(null, panggil("YE3DDD"))                               // no photo (404)
        assertEquals(null, panggil("YE3DDD"))

        // On the classic screen, Last Heard starts a download at its row size; YC1BBB's photo shows after the next call.
        TalkgroupRepository.saveClassicRadio(a, true); a.goToRadioScreen()
        check(waitFor { Harness.frag(a) is RadioFragment })
        ref.transmit(port, tg, stand.accounts.byCall("YE3DDD")!!, List(25) { ByteArray(320) }).join()
        // A call from another station moves YC1BBB down the Last Heard list; the test looks for an
        // ImageView with a drawable whose sibling at index 1 reads YC1BBB.
        assertTrue(texts(a).toString(), waitFor { Harness.find(a.window.decorView, ImageView::class.java) {
            it.drawable != null && ((it.parent as? ViewGroup)?.getChildAt(1) as? TextView)?.text == "YC1BBB" } != null })
    }

    /** Token portal basi → login ulang sekali lalu berhasil; sandi salah → pesan portal, lalu 10 menit tanpa mencoba login. */
    @Test fun dTokenBasiDanSandiSalah() {
        val a = masuk()
        // Finds or adds a profile for the second account and then connects the channel with that
        // profile index.
        var i = ChannelRepository.profiles.indexOfFirst { it.callsign == "YC1BBB" }
        if (i < 0) { check(ChannelRepository.addProfile(UserProfile("YC1BBB", "budi-0002", 5101002))); i = ChannelRepository.profiles.lastIndex }
        // The radio uses the YC1BBB account (profile per channel), so the portal uses that account too.
        svc!!.connectToChannel(ChannelRepository.channels[0].copy(profileIndex = i))
        check(waitFor(15_000) { svc!!.registeredNow && svc!!.activeProfile?.profileIndex == i }) { texts(a) }
        // Turns the callback-based badges request into a blocking call that returns one reply.
        fun lencana(): PortalApp.Reply<PortalApp.Badges> {
            var r: PortalApp.Reply<PortalApp.Badges>? = null
            PortalApp.badges(a) { r = it }
            check(waitFor { r != null })
            return r!!
        }
        val prefs = a.getSharedPreferences("diva_portal_app", 0)
        // Plants a stale token under the account's key; the badges call must log in once, succeed
        // and replace the token.
        prefs.edit().putString("tok_YC1BBB", "basi").commit()
        assertEquals(PortalApp.Reply(true, PortalApp.Badges(0, 1, 1, "Net mingguan Kamis 20.00 WIB di TG 555"), ""), lencana())
        assertNotEquals("basi", prefs.getString("tok_YC1BBB", "basi"))

        // A wrong password with no stored token forces a login, which fails with the portal's own
        // message.
        ChannelRepository.updateProfile(i, UserProfile("YC1BBB", "salah", 5101002))
        prefs.edit().remove("tok_YC1BBB").commit()
        assertEquals(PortalApp.Reply<PortalApp.Badges>(false, null, "Callsign, DMR ID atau password salah."), lencana())
        ChannelRepository.updateProfile(i, UserProfile("YC1BBB", "budi-0002", 5101002))
        // Even after the password is restored, the next call returns the local refusal message
        // without a new login, and no token is stored.
        assertEquals("Login portal ditolak -- periksa password di Profil User", lencana().message)
        assertFalse(prefs.contains("tok_YC1BBB"))
    }
}
