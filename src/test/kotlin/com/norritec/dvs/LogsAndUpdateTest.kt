package com.norritec.dvs

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import com.norritec.dvs.Harness.seen
import com.norritec.dvs.Harness.tap
import com.norritec.dvs.Harness.top
import com.norritec.dvs.data.ChannelProfile
import com.norritec.dvs.service.RadioServiceNormal
import com.norritec.dvs.update.SelfUpdater
import com.norritec.dvs.util.ConnectionEventLogger
import com.norritec.dvs.util.CrashLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** Job 24 (log crash & log koneksi dari tab Profil) dan job 17 (update mandiri: daftar APK, unduh, pasang). */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LogsAndUpdateTest {
    private val app get() = Harness.app

    @Test fun aCrashAndConnectionLogsFromProfilTab() {
        Harness.stand.reflector.start(channelTg = mapOf(41760 to 7160))
        val a = Harness.launchLoggedIn()
        // Connecting a USRP channel makes the client write connection events to the connection log.
        (a.radioService as RadioServiceNormal).connectToChannel(ChannelProfile("Uji Log", "127.0.0.1", 41760, 7160))
        assertTrue(Harness.waitFor(15_000) { ConnectionEventLogger.readAll(app).orEmpty().contains("[Uji Log] REGISTERED") })
        // A crash on a worker thread: the global handler writes crash_<date>_<time>.txt, then passes the crash on.
        Thread({ throw IllegalStateException("uji crash pekerja") }, "pekerja-uji").apply { start(); join() }
        val f = CrashLogger.listLogs(app).single()
        tap(a, "Profil")
        tap(a, "Log crash")
        val label = f.name.removePrefix("crash_").removeSuffix(".txt").replace("_", " ")
        assertTrue(Regex("\\d{8} \\d{6}").matches(label))
        tap(a, label)
        assertTrue(seen(a, "Thread  : pekerja-uji"))
        assertTrue(seen(a, "IllegalStateException: uji crash pekerja"))
        top().dismiss(); Harness.waitFor(100)
        top().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); Harness.waitFor(100)   // Hapus Semua
        assertTrue(CrashLogger.listLogs(app).isEmpty())
        tap(a, "Log crash")
        assertTrue(seen(a, "Belum ada log crash tersimpan."))
        top().dismiss(); Harness.waitFor(100)

        // Connection log: the channel connection events are shown, and Hapus Log empties it.
        tap(a, "Log koneksi")
        assertTrue(seen(a, "[Uji Log] REGISTERED (join berhasil)"))
        top().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); Harness.waitFor(100)   // Hapus Log
        assertNull(ConnectionEventLogger.readAll(app))
        tap(a, "Log koneksi")
        assertTrue(seen(a, "Belum ada event koneksi tercatat."))
    }

    private val apks = listOf("DVS-v1.3.90.apk", "DVS-v1.3.100.apk")

    /** Peran layanan unduhan sistem: ambil URL permintaan dari situs update, tulis ke tujuan, kabarkan selesai. */
    private fun download(ok: Boolean = true): File {
        val dm = app.getSystemService(DownloadManager::class.java)!!
        val id = dm.query(DownloadManager.Query()).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.max() }
        val req = shadowOf(shadowOf(dm).getRequest(id))
        val dest = File(req.destination.path!!)
        if (ok) URL(req.uri.toString()).openStream().use { i -> dest.outputStream().use { i.copyTo(it) } }
        req.status = if (ok) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        Harness.waitFor(300)
        return dest
    }

    @Test fun bUpdateListsNewestFirstDownloadsAndInstallsThroughSession() {
        for (n in apks) File(Harness.stand.apkDir, n).writeBytes(ByteArray(4096) { it.toByte() })
        try {
            val a = Harness.launchPastGate().get()
            // Tapping the "DIVA" title on the Channel screen -> the APK list from the update site, newest version first.
            tap(a, "DIVA")
            assertTrue(Harness.waitFor { seen(a, "DVS-v1.3.100.apk") })
            val t = Harness.texts(a)
            assertTrue(t.indexOf("DVS-v1.3.100.apk") < t.indexOf("DVS-v1.3.90.apk"))

            // Without the "install unknown apps" permission nothing is downloaded, and the user is taken to that permission's page.
            tap(a, "DVS-v1.3.100.apk")
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity?.action)

            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            val pi = app.packageManager.packageInstaller
            val selesai = ArrayList<Pair<Int, Boolean>>()
            pi.registerSessionCallback(object : PackageInstaller.SessionCallback() {
                override fun onCreated(id: Int) {}
                override fun onBadgingChanged(id: Int) {}
                override fun onActiveChanged(id: Int, active: Boolean) {}
                override fun onProgressChanged(id: Int, progress: Float) {}
                override fun onFinished(id: Int, success: Boolean) { selesai += id to success }
            })
            tap(a, "DIVA")
            assertTrue(Harness.waitFor { seen(a, "DVS-v1.3.100.apk") })
            tap(a, "DVS-v1.3.100.apk")
            val apk = download()
            assertEquals(File(app.getExternalFilesDir(null), "DVS-v1.3.100.apk"), apk)
            // The downloaded APK is installed inside the app through a PackageInstaller session, without the system installer.
            assertTrue(Harness.waitFor { selesai.isNotEmpty() })
            val s = pi.getSessionInfo(selesai.single().first)!!
            assertEquals(app.packageName, s.appPackageName)
            assertTrue(selesai.single().second)
            assertNull(shadowOf(app).nextStartedActivity)
        } finally { for (n in apks) File(Harness.stand.apkDir, n).delete() }
    }

    @Test fun cUpdateFailuresFallBack() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val a = Harness.launchPastGate().get()
        // Empty folder: a filelist.txt without names -> the folder page, which has no .apk either.
        tap(a, "DIVA")
        assertTrue(Harness.waitFor { seen(a, "Tidak ada file .apk ditemukan di:") })
        top().dismiss()
        File(Harness.stand.apkDir, apks[0]).writeBytes(ByteArray(1024))
        try {
            // A failed download shows a failure message and creates no install session.
            tap(a, "DIVA")
            assertTrue(Harness.waitFor { seen(a, apks[0]) })
            tap(a, apks[0])
            download(ok = false)
            assertEquals("Gagal mengunduh ${apks[0]}.", ShadowToast.getTextOfLatestToast())
            assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
        } finally { File(Harness.stand.apkDir, apks[0]).delete() }

        // A failed install session (unreadable APK) calls the fallback (the system installer) on the main thread.
        var cadangan: Thread? = null
        SelfUpdater.pasang(app, File(app.cacheDir, "hilang.apk")) { cadangan = Thread.currentThread() }
        assertTrue(Harness.waitFor { cadangan != null })
        assertEquals(android.os.Looper.getMainLooper().thread, cadangan)
    }
}
