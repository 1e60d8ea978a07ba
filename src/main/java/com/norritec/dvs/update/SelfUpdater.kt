/*
 * Installs a downloaded update APK inside the app through a PackageInstaller session. The APK is
 * written into the session on a daemon thread and committed with a PendingIntent that comes back
 * to a receiver registered for that session. When the system asks for the user's confirmation its
 * screen is opened; any failure falls back to the caller's system-installer route.
 */
package com.norritec.dvs.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File

/** Pasang update APK langsung dari aplikasi (PackageInstaller). */
object SelfUpdater {

    private val main = Handler(Looper.getMainLooper())

    /** Sesi PackageInstaller dipakai mulai Android 8 (izin "instal aplikasi tak dikenal" per aplikasi). */
    fun didukung(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /** Tulis [apk] ke sesi lalu commit; gagal di mana pun → [cadangan] (installer sistem). */
    fun pasang(ctx: Context, apk: File, cadangan: () -> Unit) {
        val app = ctx.applicationContext
        Thread({
            var penerima: BroadcastReceiver? = null
            try {
                val pi = app.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                    .apply { setAppPackageName(app.packageName) }
                val id = pi.createSession(params)
                pi.openSession(id).use { s ->
                    apk.inputStream().use { inp ->
                        s.openWrite("update.apk", 0, apk.length()).use { out ->
                            inp.copyTo(out)
                            s.fsync(out)
                        }
                    }
                    val aksi = "${app.packageName}.UPDATE_STATUS_$id"
                    penerima = daftar(app, aksi, cadangan)
                    val flag = PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    val pending = PendingIntent.getBroadcast(app, id, Intent(aksi).setPackage(app.packageName), flag)
                    s.commit(pending.intentSender)
                }
            } catch (e: Exception) {
                Log.w("NORRITEC-Update", "pasang lewat sesi gagal: ${e.message}")
                penerima?.let { app.unregisterReceiver(it) }
                main.post { cadangan() }
            }
        }, "SelfUpdater").apply { isDaemon = true; start() }
    }

    /** Penerima status sesi: minta konfirmasi pengguna bila diminta sistem; gagal → cadangan. */
    private fun daftar(app: Context, aksi: String, cadangan: () -> Unit): BroadcastReceiver {
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // The system always sends EXTRA_STATUS; a missing status means the session ended without an error.
                when (val st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)) {
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        @Suppress("DEPRECATION")
                        val konfirmasi = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        try {
                            c.startActivity(konfirmasi!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        } catch (_: Exception) {
                            app.unregisterReceiver(this); cadangan()
                        }
                    }
                    PackageInstaller.STATUS_SUCCESS -> app.unregisterReceiver(this)
                    else -> {
                        Log.w("NORRITEC-Update", "sesi gagal ($st): ${i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
                        app.unregisterReceiver(this); cadangan()
                    }
                }
            }
        }
        val f = IntentFilter(aksi)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) app.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED)
        else app.registerReceiver(r, f)
        return r
    }
}
