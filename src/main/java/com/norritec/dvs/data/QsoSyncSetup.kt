/*
 * Wires QsoSync to the app: loads its queue, gives it the app label and keeps the on/off switch
 * for sending QSOs to the member dashboard in private preferences.
 */
package com.norritec.dvs.data

import android.content.Context

/** Penyiapan sinkron QSO ke server + sakelar "Kirim ke server". */
object QsoSyncSetup {

    private const val PREFS = "diva_qso_sync"
    private const val KEY_ON = "kirim_server"

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Siapkan QsoSync (aman dipanggil berulang); [persist] = sekaligus nyalakan kirim ke server. */
    fun start(ctx: Context, persist: Boolean) {
        QsoSync.init(ctx)
        QsoSync.appTag = AkunVerifikasi.appTag(ctx)
        if (persist && !isSyncEnabled(ctx)) setSyncEnabled(ctx, true)
    }

    /** Bawaan: nyala. */
    fun isSyncEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ON, true)

    fun setSyncEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_ON, on).apply()
        // Switched on: the queue that was held back is sent right away.
        QsoSync.kick(true)
    }

    fun isGuest(callsign: String?): Boolean = AkunVerifikasi.isGuest(callsign)
}
