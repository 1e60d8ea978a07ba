package com.norritec.dvs

import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.data.UserDatabase
import com.norritec.dvs.data.UserDatabase.LookupSource
import com.norritec.dvs.protocol.OpusCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Database operator (job 9): unduhan user.csv di atas lapis asset alluser.dat, hitungan baru/diganti/dihapus,
 * unduhan gagal menyimpan data lama, dan nama penelepon yang hanya ada di unduhan.
 * Urutan nama metode dipakai: merge... memuat cache lebih dulu (UserDatabase dimuat sekali per JVM).
 */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class UserDatabaseTest {

    /** Satu sync; thread sync sebelumnya melepas tandanya sesudah callback, jadi "sedang berjalan" diulang. */
    private fun sync(): UserDatabase.SyncResult {
        repeat(100) {
            val q = ArrayBlockingQueue<UserDatabase.SyncResult>(1)
            UserDatabase.syncFromNetwork(Harness.app) { q.offer(it) }
            val r = q.poll(30, TimeUnit.SECONDS) ?: error("sync tidak menjawab")
            if (!r.message.contains("sedang berjalan")) return r
            Thread.sleep(20)
        }
        error("sync terus ditolak")
    }

    @Test fun mergeCountsLayersAndBrokenDownload() {
        Harness.prepare()
        val app = Harness.app
        // The old download (CSV cache file): YB0AAA under another name (to be replaced), YB9ZZZ no longer on the
        // server (to be deleted), YB9KKK not there yet (to be added); broken lines are skipped.
        File(app.filesDir, "alluser_cache.csv").writeText("""
            RADIO_ID,CALLSIGN,FIRST_NAME,LAST_NAME,CITY,STATE,COUNTRY,GROUP,LOTW
            5101001,YB0AAA,Andika,Lama,Jakarta,DKI Jakarta,Indonesia,ORARI,
            5101002,YC1BBB,Budi,Santoso,Bandung,Jawa Barat,Indonesia,ORARI,
            5109999, yb9zzz ,,Zaki,Palu,Sulawesi Tengah,ID,,1
            abc,YB9XXX,Salah,Id,,,,,
            9999999999,YB9YYY,Luber,Id,,,,,
            5109998,,Tanpa,Callsign,,,,,
        """.trimIndent() + "\n")
        UserDatabase.loadFromCache(app)
        assertTrue(Harness.waitFor { UserDatabase.loaded })
        val asetN = UserDatabase.assetRecordCount
        assertEquals(asetN + 3, UserDatabase.recordCount)
        // Layers: BOTH = asset first; DOWNLOADED_THEN_ASSET = download first.
        assertEquals("Saputra", UserDatabase.lookupById(5101001)!!.lastName)
        assertEquals("Lama", UserDatabase.lookupById(5101001, LookupSource.DOWNLOADED_THEN_ASSET)!!.lastName)
        val z = UserDatabase.lookupByCallsign("yb9zzz")!!
        assertEquals(listOf("YB9ZZZ", "Zaki", "Indonesia", "AMATEUR (Lotw user)"), listOf(z.callsign, z.firstName, z.country, z.group))
        assertNull(UserDatabase.lookupByCallsign("YB9YYY"))
        assertNull(UserDatabase.lookupById(5101007))

        // A failed download (server down) keeps the old data.
        Harness.stand.portal.stop()
        try {
            val gagal = sync()
            assertFalse(gagal.message, gagal.success)
            assertEquals(listOf(0, 0, 0), listOf(gagal.added, gagal.replaced, gagal.deleted))
        } finally { Harness.stand.portal.start() }
        assertEquals(asetN + 3, UserDatabase.recordCount)
        assertEquals("Zaki", UserDatabase.lookupById(5109999)!!.firstName)
        assertEquals("Lama", UserDatabase.lookupById(5101001, LookupSource.DOWNLOADED_ONLY)!!.lastName)

        // A successful sync counts against the old download, and a second sync at the same time is refused.
        val q = ArrayBlockingQueue<UserDatabase.SyncResult>(2)
        UserDatabase.syncFromNetwork(app) { q.offer(it) }
        UserDatabase.syncFromNetwork(app) { q.offer(it) }
        val ditolak = q.poll(30, TimeUnit.SECONDS)!!
        assertFalse(ditolak.success); assertTrue(ditolak.message, ditolak.message.contains("sedang berjalan"))
        val ok = q.poll(30, TimeUnit.SECONDS)!!
        val n = Harness.stand.accounts.all.size
        assertTrue(ok.message, ok.success)
        assertEquals(listOf(n - 2, 1, 1), listOf(ok.added, ok.replaced, ok.deleted))
        assertEquals(asetN + n, UserDatabase.recordCount)
        assertEquals("Saputra", UserDatabase.lookupById(5101001, LookupSource.DOWNLOADED_ONLY)!!.lastName)
        assertNull(UserDatabase.lookupById(5109999))
        assertEquals("Kartika", UserDatabase.lookupByCallsign("YB9KKK")!!.firstName)
        assertNull(UserDatabase.lookupById(5101007, LookupSource.ASSET_ONLY))

        // With the same data nothing is counted.
        val sama = sync()
        assertTrue(sama.message, sama.success)
        assertEquals(listOf(0, 0, 0), listOf(sama.added, sama.replaced, sama.deleted))
    }

    @Test fun startupSyncNamesCallerOnlyInDownload() {
        // Open the app like a user: loading screen + first sync, account gate, radio connected on TG 555.
        val a = Harness.launchLoggedIn()
        assertTrue(ChannelStorage.isFirstLaunchDbSynced(a))
        assertTrue(Harness.texts(a).toString(), Harness.waitFor(20_000) { a.radioService?.registeredNow == true })
        val me = Harness.stand.reflector.online(null, null).last { it.callsign == "YB0AAA" }
        // YB9KKK (not in alluser.dat) talks, and the bridge reflector sends only its DMR ID.
        val pcm = ByteArray(320).also { b ->
            for (i in 0 until 160) { val s = (6000 * Math.sin(2 * Math.PI * 1000 * i / 8000.0)).toInt()
                b[2 * i] = s.toByte(); b[2 * i + 1] = (s shr 8).toByte() }
        }
        val frame = OpusCodec.encode(pcm) ?: error("Opus tidak tersedia")
        Harness.stand.reflector.transmit(me.port, me.tg, Harness.stand.accounts.byCall("YB9KKK")!!, List(150) { frame })
        assertTrue(Harness.texts(a).toString(), Harness.waitFor(10_000) { "YB9KKK" in Harness.texts(a) })
        assertTrue(Harness.texts(a).toString(), Harness.texts(a).any { it.startsWith("Wulandari · Makassar") })
    }
}
