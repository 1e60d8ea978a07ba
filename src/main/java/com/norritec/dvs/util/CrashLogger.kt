/*
 * Writes a crash report file for every uncaught exception, then hands the exception on to the
 * handler that was installed before, so the process still ends the way Android ends it.
 */
package com.norritec.dvs.util

import android.app.Application
import android.content.Context
import android.os.Build
import com.norritec.dvs.BuildConfig
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Penangkap crash global: simpan crash_<yyyyMMdd>_<HHmmss>.txt di filesDir. */
object CrashLogger {

    private var terpasang = false

    /** Pasang sekali per proses; panggilan berikutnya tidak berbuat apa-apa. */
    @Synchronized
    fun install(app: Application) {
        if (terpasang) return
        terpasang = true
        val dir = app.filesDir
        val sebelumnya = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try { tulis(dir, t, e) } catch (_: Throwable) { }
            sebelumnya?.uncaughtException(t, e)
        }
    }

    private fun tulis(dir: File, t: Thread, e: Throwable) {
        val now = Date()
        val jejak = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()
        val isi = buildString {
            append("Waktu   : ").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)).append('\n')
            append("Thread  : ").append(t.name).append('\n')
            append("Versi   : ").append(BuildConfig.VERSION_NAME).append(" (").append(BuildConfig.VERSION_CODE).append(")\n")
            append("Perangkat: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" / Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n\n")
            append(jejak)
        }
        val nama = "crash_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now) + ".txt"
        File(dir, nama).writeText(isi)
    }

    /** Berkas log crash, terbaru dulu. */
    fun listLogs(ctx: Context): List<File> =
        (ctx.applicationContext.filesDir.listFiles { f -> f.isFile && f.name.startsWith("crash_") && f.name.endsWith(".txt") }
            ?: emptyArray()).sortedByDescending { it.name }
}
