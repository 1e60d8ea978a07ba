/*
 * Member photos for the caller card. get never blocks: it answers from a memory cache of about
 * 2 MB and otherwise starts one background download on a daemon thread, so the photo shows on a
 * later call. A 404 is remembered as "no photo" for the rest of the process. The on/off and
 * Wi-Fi-only switches live in private preferences; downloads happen only while photos are on and,
 * when Wi-Fi-only is set, only on Wi-Fi.
 */
package com.norritec.dvs.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.LruCache
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** Foto profil anggota klub-radio.example (bawaan: mati). */
object MemberPhotos {

    private const val PREFS = "diva_member_photos"
    private const val URL_FOTO = "https://klub-radio.example/foto/"

    /** Foto di memori dibatasi ± 2 MB. */
    private val cache = object : LruCache<String, Bitmap>(2 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    /** Callsign yang fotonya tidak ada (404). */
    private val tanpaFoto = ConcurrentHashMap.newKeySet<String>()
    /** Unduhan yang sedang berjalan, supaya satu foto tidak diunduh dua kali. */
    private val diambil = ConcurrentHashMap.newKeySet<String>()
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "MemberPhotos").apply { isDaemon = true }
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("on", false)
    fun setEnabled(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("on", on).apply()
    fun isWifiOnly(ctx: Context): Boolean = prefs(ctx).getBoolean("wifi_only", true)
    fun setWifiOnly(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("wifi_only", on).apply()

    /** Foto [callsign] selebar maks. [sizePx]; null bila belum ada di memori (unduhan dimulai). */
    fun get(ctx: Context, callsign: String, sizePx: Int): Bitmap? {
        if (!isEnabled(ctx)) return null
        val call = callsign.trim().uppercase()
        val key = "$call@$sizePx"
        cache.get(key)?.let { return it }
        if (call in tanpaFoto) return null
        // Wi-Fi-only: nothing is downloaded over mobile data.
        if (isWifiOnly(ctx) && !diWifi(ctx)) return null
        if (!diambil.add(key)) return null
        val app = ctx.applicationContext
        worker.execute {
            try { unduh(app, call, sizePx)?.let { cache.put(key, it) } }
            catch (_: Exception) { }
            finally { diambil.remove(key) }
        }
        return null
    }

    private fun diWifi(ctx: Context): Boolean {
        val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    private fun unduh(app: Context, call: String, sizePx: Int): Bitmap? {
        val conn = bukaKoneksi(app, URL_FOTO + URLEncoder.encode(call, "UTF-8") + ".jpg")
        try {
            val code = conn.responseCode
            if (code == 404) { tanpaFoto.add(call); return null }
            if (code != 200) return null
            val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) } ?: return null
            // Scales so that the longest side equals sizePx.
            val skala = sizePx.toFloat() / maxOf(bmp.width, bmp.height)
            if (skala >= 1f) return bmp
            return Bitmap.createScaledBitmap(bmp, maxOf(1, (bmp.width * skala).toInt()),
                maxOf(1, (bmp.height * skala).toInt()), true)
        } finally {
            conn.disconnect()
        }
    }
}
