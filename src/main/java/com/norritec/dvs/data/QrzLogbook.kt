/*
 * Sends logged QSOs to the QRZ.com Logbook API when the user has stored a key and switched
 * auto-send on. The key and the switch live in private preferences. Each upload is one form POST
 * on a daemon thread, and its result is posted to the main looper as a readable message.
 */
package com.norritec.dvs.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URLDecoder
import java.util.concurrent.Executors

/** Kirim QSO ke logbook QRZ.com (ACTION=INSERT) dengan API Key Logbook pengguna. */
object QrzLogbook {

    private const val API = "https://logbook.qrz.com/api"
    private const val PREFS = "diva_qrz_logbook"

    /** Hasil kiriman untuk ditampilkan ke pengguna. */
    class Result(val message: String)

    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "QrzLogbook").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun apiKey(ctx: Context): String = prefs(ctx).getString("key", "") ?: ""

    fun setApiKey(ctx: Context, key: String) = prefs(ctx).edit().putString("key", key.trim()).apply()

    fun autoSend(ctx: Context): Boolean = prefs(ctx).getBoolean("auto", false)

    fun setAutoSend(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("auto", on).apply()

    /** Kirim [rec] bila kirim otomatis nyala dan API Key ada; selain itu tidak berbuat apa-apa. */
    fun sendIfActive(ctx: Context, rec: Map<String, String>, cb: (Result) -> Unit) {
        val app = ctx.applicationContext
        val key = apiKey(app)
        if (!autoSend(app) || key.isBlank()) return
        val call = rec["CALL"].orEmpty()
        worker.execute {
            val (code, body) = kirimForm(app, API, linkedMapOf(
                "KEY" to key, "ACTION" to "INSERT", "ADIF" to QsoLog.encodeRecord(rec)))
            // QRZ answers in form encoding: RESULT=OK&LOGID=..., RESULT=FAIL&REASON=..., RESULT=AUTH.
            val r = body.trim().split('&').mapNotNull {
                val i = it.indexOf('=')
                if (i <= 0) null
                else it.substring(0, i).uppercase() to try { URLDecoder.decode(it.substring(i + 1), "UTF-8") } catch (_: Exception) { it.substring(i + 1) }
            }.toMap()
            val msg = when {
                code == 0 -> "QRZ: tidak tersambung, QSO $call belum terkirim ke QRZ."
                code != 200 -> "QRZ: server menjawab kode $code, QSO $call belum terkirim."
                r["RESULT"] == "OK" ->
                    "QRZ: QSO $call masuk logbook QRZ" + (r["LOGID"]?.let { " (LOGID $it)." } ?: ".")
                r["RESULT"] == "AUTH" -> "QRZ: API Key tidak berlaku atau tanpa hak menulis logbook."
                r["RESULT"] == "FAIL" -> "QRZ menolak QSO $call: ${r["REASON"]?.ifBlank { null } ?: "tanpa alasan"}"
                else -> "QRZ: jawaban tidak dikenal, QSO $call mungkin belum terkirim."
            }
            main.post { cb(Result(msg)) }
        }
    }
}
