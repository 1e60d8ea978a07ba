package com.norritec.dvs

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.norritec.dvs.Harness.seen
import com.norritec.dvs.Harness.waitSeen
import com.norritec.dvs.data.AkunVerifikasi
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.TrialGuard
import com.norritec.dvs.service.RadioServiceNormal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.security.MessageDigest

/**
 * Job 2 (coba aplikasi sebagai tamu: 3 sesi, yang ke-4 ditolak; tutup aplikasi) dan job 3 (profil tamu
 * bawaan habis setelah 5 hari: dialog, sambungan ditolak, "Tambah profil").
 */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GuestTrialTest {
    private val hari = 86_400_000L
    private fun toast(s: String) =
        assertTrue("toast: ${ShadowToast.getTextOfLatestToast()}", Harness.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith(s) == true })

    /** Proses baru: activity lama ditutup, status sesi dalam memori hilang, aplikasi dibuka lagi. */
    private fun restart(c: ActivityController<MainActivity>): ActivityController<MainActivity> {
        (c.get().radioService as? RadioServiceNormal)?.disconnectAll()
        c.pause().stop().destroy()
        // The closed activity's windows go with it, as on a device, so its gate can't stand in for the new one.
        Harness.dialogs().forEach { it.dismiss() }
        AkunVerifikasi.sesiDiizinkan = false
        return Harness.launch()
    }

    /** ID perangkat yang dilaporkan aplikasi ke api.example (untuk membaca catatan server). */
    private fun dev(ctx: Context): String {
        val aid = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val raw = "diva-tamu:" + if (aid.isNotEmpty()) aid else ("x" + Build.MODEL + Build.SERIAL)
        return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    @Test fun guestTrialThreeSessionsExpiryAfterFiveDaysFourthRefusedThenClose() {
        var c = Harness.launch()
        var a = c.get()
        waitSeen(a, "Coba aplikasi (sisa 3)")
        // The built-in guest profile is active from the start, and its first-use time is recorded once.
        assertTrue(AkunVerifikasi.isGuest(ChannelRepository.activeAccount()?.callsign))
        val tg = a.getSharedPreferences("diva_trial_guard", Context.MODE_PRIVATE)
        val mulai = tg.getLong("tamu_mulai", 0)
        assertTrue(mulai != 0L)

        // Trial session 1: name and address are required, then it enters TG555 as GUESTn from a server slot.
        assertTrue(Harness.click(a, "Coba aplikasi (sisa 3)"))
        waitSeen(a, "Isi nama dan alamat Anda untuk mencoba aplikasi.")
        assertTrue(Harness.click(a, "Lanjut"))
        toast("Nama dan alamat wajib diisi.")
        Harness.fill(Harness.top(), "Sari", "Bogor")
        assertTrue(Harness.click(a, "Lanjut"))
        toast("Mode Coba GUEST")
        val t = Harness.stand.portal.tamu(dev(a))!!
        assertEquals(listOf(1, "Sari", "Bogor"), listOf(t.pakai, t.nama, t.alamat))
        val g = ChannelRepository.activeAccount()!!
        assertEquals("GUEST${t.slot}" to 2_000_000 + t.slot, g.callsign to g.norriTec)
        assertEquals("Mode Coba ${g.callsign} (1/3) — masuk TG555.", ShadowToast.getTextOfLatestToast())
        assertTrue(Harness.waitFor(15_000) { Harness.stand.reflector.online(null, null).any { it.callsign == g.callsign } })
        assertFalse(TrialGuard.isBlocked(a))
        assertEquals(mulai, tg.getLong("tamu_mulai", 0))

        // One minute before 5 days is still allowed; once 5 days have passed, returning to the app shows a dialog and connecting is refused.
        tg.edit().putLong("tamu_mulai", mulai - 5 * hari + 60_000).commit()
        assertFalse(TrialGuard.isBlocked(a))
        tg.edit().putLong("tamu_mulai", mulai - 5 * hari - 60_000).commit()
        c.pause().resume()
        waitSeen(a, "Masa coba PC00CA habis")
        val svc = a.radioService as RadioServiceNormal
        svc.disconnectAll()
        svc.connectToChannel(ChannelRepository.channels.first { it.talkgroup == 555 && !it.viaGateway })
        waitSeen(a, "Masa coba PC00CA (5 hari) habis -- tambah profil sendiri")
        assertTrue(Harness.click(a, "Tambah profil"))
        waitSeen(a, "Kelola Profil"); waitSeen(a, "Tamu · aktif")
        // An own profile is stored even when the server refuses it; made active, it must not carry the
        // seed channels (profile 0, the guest) past the limit, on M1 or on M2.
        Harness.tap(a, "Tambah")
        Harness.fill(Harness.top(), "YB9ZZZ", "5109999", "salah")
        Harness.tap(a, "Simpan")
        waitSeen(a, "YB9ZZZ · 5109999")
        Harness.tap(a, "YB9ZZZ · 5109999"); Harness.pick("Jadikan aktif")
        assertTrue(Harness.click(a, "Tutup"))
        Harness.idle(6_500)   // the earlier refusal banner lasts 6 s
        assertFalse(seen(a, "Masa coba PC00CA (5 hari)"))
        val ketuk = System.currentTimeMillis()
        Harness.tap(a, "Daftar CH"); Harness.tap(a, "K2PI Nasional")
        waitSeen(a, "Masa coba PC00CA (5 hari) habis -- tambah profil sendiri")
        assertEquals("M2: masa coba PC00CA habis.", svc.m2Validate(ChannelRepository.channels[0]))
        assertTrue(Harness.stand.reflector.online(null, null).none { AkunVerifikasi.isGuest(it.callsign) && it.since >= ketuk })
        // A clock turned back (last seen time 4 days ahead) stays blocked, and the start time does not change.
        val kini = tg.getLong("tamu_terakhir", 0)
        tg.edit().putLong("tamu_mulai", kini - 2 * hari).putLong("tamu_terakhir", kini + 4 * hari).commit()
        assertTrue(TrialGuard.isBlocked(a, g))
        assertEquals(kini - 2 * hari, tg.getLong("tamu_mulai", 0))

        // YB9ZZZ fails its check at each start, so sessions 2 and 3 go through the gate; at "sisa 0" the
        // first tap refuses and the account API records no 4th use.
        for (ke in 2..4) {
            c = restart(c); a = c.get()
            waitSeen(a, "Coba aplikasi (sisa ${4 - ke})")
            waitSeen(a, "Akun YB9ZZZ / 5109999 belum terdaftar.")   // the gate's own check line, written once it answers
            assertTrue(Harness.click(a, "Coba aplikasi (sisa ${4 - ke})"))
            if (ke < 4) toast("Mode Coba ${g.callsign} ($ke/3)")
        }
        waitSeen(a, "Masa coba tamu sudah habis (3/3).")
        assertEquals(3, Harness.stand.portal.tamu(dev(a))!!.pakai)
        // With no own profile the 4th start asks for a guest session by itself: the server refuses it,
        // the guest profile is dropped and the gate returns.
        ChannelRepository.deleteProfile(ChannelRepository.profiles.indexOfFirst { it.callsign == "YB9ZZZ" })
        c = restart(c); a = c.get()
        waitSeen(a, "Coba aplikasi (sisa 0)")
        assertFalse(ChannelRepository.profiles.any { AkunVerifikasi.isGuest(it.callsign) })
        assertEquals(4, Harness.stand.portal.tamu(dev(a))!!.pakai)
        assertTrue(Harness.click(a, "Coba aplikasi (sisa 0)"))
        waitSeen(a, "Masa coba tamu sudah habis (3/3).")
        assertTrue(Harness.texts(a).contains("Daftar"))

        // Tutup: the app finishes and its process is killed.
        assertTrue(Harness.click(a, "Tutup"))
        assertTrue(Harness.waitFor(3_000) { ShadowProcess.wasKilled(android.os.Process.myPid()) })
        assertTrue(a.isFinishing)
    }
}
