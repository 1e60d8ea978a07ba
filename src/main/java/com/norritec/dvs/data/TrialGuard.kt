/*
 * Enforces the 5-day limit of the built-in guest profile. The first time a guest account is seen
 * in use on this device is stored once in private preferences and never moved, together with the
 * latest time seen, so setting the clock back neither restarts nor shortens the count.
 */
package com.norritec.dvs.data

import android.content.Context

/** Masa coba profil tamu bawaan (PC00CA/GUESTn): 5 hari sejak pertama dipakai di perangkat ini. */
object TrialGuard {

    private const val PREFS = "diva_trial_guard"
    private const val KEY_MULAI = "tamu_mulai"
    private const val KEY_TERAKHIR = "tamu_terakhir"
    private const val MASA_MS = 5 * 24 * 60 * 60 * 1000L

    /** True bila [akun] (bawaan: akun yang dipakai) adalah tamu dan 5 hari sejak pertama dipakai sudah lewat. */
    @Synchronized
    fun isBlocked(ctx: Context, akun: UserProfile? = ChannelRepository.activeAccount()): Boolean {
        if (akun == null) return false
        // An own account (not a guest) is never blocked.
        if (!AkunVerifikasi.isGuest(akun.callsign)) return false
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val mulai = p.getLong(KEY_MULAI, 0L)
        // The last-seen time only moves forward, so a clock set back does not shorten the count.
        val terakhir = maxOf(now, p.getLong(KEY_TERAKHIR, 0L))
        val e = p.edit().putLong(KEY_TERAKHIR, terakhir)
        // The first time a guest is seen in use is recorded once and never changed again.
        if (mulai == 0L) { e.putLong(KEY_MULAI, now).commit(); return false }
        e.apply()
        return terakhir - mulai >= MASA_MS
    }
}
