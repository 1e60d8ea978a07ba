/*
 * The connection log: timestamped lines appended to one file in filesDir, from any thread. The
 * file is kept bounded by dropping its oldest lines, and no call ever throws to its caller.
 */
package com.norritec.dvs.util

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Catatan riwayat koneksi (service, M2) untuk dialog Log Koneksi. */
object ConnectionEventLogger {

    private const val FILE = "connection_events.log"
    /** Batas ukuran berkas; bila lewat, baris tertua dibuang sampai tersisa separuhnya. */
    private const val MAKS_BYTE = 256 * 1024

    private val lock = Any()

    private fun file(ctx: Context) = File(ctx.applicationContext.filesDir, FILE)

    fun log(ctx: Context, msg: String) {
        try {
            val waktu = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            synchronized(lock) {
                val f = file(ctx)
                f.appendText("$waktu  $msg\n")
                if (f.length() > MAKS_BYTE) {
                    val t = f.readText()
                    val potong = t.indexOf('\n', t.length - MAKS_BYTE / 2)
                    f.writeText(if (potong >= 0) t.substring(potong + 1) else "")
                }
            }
        } catch (_: Throwable) { }
    }

    /** Seluruh isi log; null bila belum ada yang tercatat. */
    fun readAll(ctx: Context): String? = try {
        synchronized(lock) { file(ctx).takeIf { it.isFile }?.readText() }?.ifEmpty { null }
    } catch (_: Throwable) { null }

    fun clear(ctx: Context) {
        try { synchronized(lock) { file(ctx).delete() } } catch (_: Throwable) { }
    }
}
