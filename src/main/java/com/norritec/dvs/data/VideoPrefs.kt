/*
 * Stores two video settings in the private shared preferences file "norritec_video": whether sending
 * video is enabled (off by default) and a fixed rotation angle. The orientation is normalized on
 * both write and read, so callers only ever get 0, 90, 180, 270 or -1 for automatic.
 */
package com.norritec.dvs.data

import android.content.Context

/**
 * Preferensi video. [kirimAktif] = checkbox "Kirim video" (default OFF).
 */
object VideoPrefs {
    private const val PREFS = "norritec_video"
    private const val KEY_KIRIM = "kirim"
    private const val KEY_ORIENTASI = "orientasi"   // derajat 0/90/180/270, -1 = auto

    fun kirimAktif(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_KIRIM, false)

    fun setKirim(ctx: Context, aktif: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_KIRIM, aktif).apply()

    /** Orientasi tersimpan: 0/90/180/270, atau -1 = otomatis. */
    fun orientasi(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_ORIENTASI, -1).let { if (it in listOf(0, 90, 180, 270)) it else -1 }

    fun setOrientasi(ctx: Context, derajat: Int) {
        // Any other angle collapses to automatic; for example, 45 is stored as -1.
        val v = if (derajat in listOf(0, 90, 180, 270)) derajat else -1
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_ORIENTASI, v).apply()
    }
}
