/*
 * Switches the radio service between the Parrot channel and the profile that was active before it.
 * The earlier profile lives in this object's only field, so the way back survives UI rebuilds.
 * aktif checks whether Parrot is active, and toggle either saves the current profile and connects
 * to Parrot or reconnects to the saved profile.
 */
package com.norritec.dvs.ui

import android.content.Context
import android.widget.Toast
import com.norritec.dvs.data.ChannelProfile
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.service.RadioServiceCommon

/**
 * Tombol 🦜 parrot: toggle ke channel Parrot untuk cek suara (TX lalu
 * suara diputar ulang).
 *
 * Klik pertama: simpan channel asal lalu connect ke channel Parrot.
 * Klik kedua (saat sedang di parrot): kembali ke channel asal.
 */
object ParrotToggle {

    // Channel asal sebelum masuk parrot — disimpan di sini (singleton di
    // proses yang sama) supaya persist walau UI rebuild.
    private var kembaliKe: ChannelProfile? = null

    /**
     * True only when a service exists, the repository reports a Parrot index, and the active
     * profile equals that entry by ==.
     */
    fun aktif(svc: RadioServiceCommon?): Boolean {
        val idx = ChannelRepository.parrotIndex()
        return svc != null && idx >= 0 && svc.activeProfile == ChannelRepository.channels[idx]
    }

    /** Toggle parrot ↔ kembali. No-op kalau svc belum tersedia. */
    fun toggle(ctx: Context, svc: RadioServiceCommon?) {
        if (svc == null) return
        val idx = ChannelRepository.parrotIndex()
        if (idx < 0) {
            Toast.makeText(ctx, "Channel Parrot tidak ditemukan", Toast.LENGTH_SHORT).show()
            return
        }
        val parrot = ChannelRepository.channels[idx]
        val cur = svc.activeProfile
        if (cur == parrot) {
            // Sudah di parrot → kembali ke channel asal
            val back = kembaliKe
            // Cleared before reconnecting, so a later return with nothing saved falls back to the
            // first channel instead of reusing a stale origin.
            kembaliKe = null
            // Tetap via gateway kalau asalnya TG.
            if (back != null) {
                if (back.viaGateway) svc.selectTalkgroup(back) else svc.connectToChannel(back)
            } else {
                // Used when nothing was saved, for example when Parrot was reached some other way;
                // an empty channel list does nothing.
                ChannelRepository.channels.firstOrNull()?.let { svc.connectToChannel(it) }
            }
        } else {
            // Can store null when no profile was active, which later leads to the first-channel
            // fallback.
            kembaliKe = cur
            svc.connectToChannel(parrot)
            Toast.makeText(
                ctx,
                "Parrot: bicara 3-5 detik, lepas PTT, suara Anda diputar ulang. Tekan 🦜 lagi untuk kembali.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
