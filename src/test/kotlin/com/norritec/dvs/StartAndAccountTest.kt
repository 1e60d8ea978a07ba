package com.norritec.dvs

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norritec.dvs.Harness.fill
import com.norritec.dvs.Harness.frag
import com.norritec.dvs.Harness.idle
import com.norritec.dvs.Harness.seen
import com.norritec.dvs.Harness.top
import com.norritec.dvs.Harness.waitSeen
import com.norritec.dvs.data.AkunVerifikasi
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.data.TrialGuard
import com.norritec.dvs.data.UserDatabase
import com.norritec.dvs.data.UserProfile
import com.norritec.dvs.ui.ChannelHomeFragment
import com.norritec.dvs.ui.ChannelListFragment
import com.norritec.dvs.ui.OnlineFragment
import com.norritec.dvs.ui.SettingsNormalFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

/**
 * Job 1 (start: sync database operator pertama, layar loading, ulang & watchdog, footer empat tab),
 * job 2 (gerbang akun dengan akun sendiri) dan job 4 (kelola profil dari tab Profil).
 * Urutan nama: a (instal baru → masuk), b (kelola profil, masuk dulu bila gerbang tampil), c (sync gagal),
 * d (sync selesai saat aktivitas berhenti).
 */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StartAndAccountTest {
    private fun gate() = Harness.dialogs().filterIsInstance<AlertDialog>()
        .last { it.getButton(AlertDialog.BUTTON_NEUTRAL)?.text?.startsWith("Coba aplikasi") == true }

    @Test fun aFreshInstallSyncsDatabaseThenGateLogsInOwnAccount() {
        var loading = emptyList<String>()
        val c = Harness.launch { loading = Harness.texts(it, all = true) }
        val a = c.get()
        assertTrue(loading.toString(), "Menyiapkan database operator..." in loading)
        waitSeen(a, "Coba aplikasi (sisa 3)")
        // The first sync has finished: it is marked done, and the operator database holds the server's stations.
        assertTrue(ChannelStorage.isFirstLaunchDbSynced(a))
        assertEquals("YC1BBB", UserDatabase.lookupById(5101002)?.callsign)
        assertTrue(Harness.texts(a).containsAll(listOf("Channel", "Daftar CH", "Online", "Profil")))

        // Account check: a callsign + DMR ID of someone else = not registered, and the Daftar button opens the sign-up page.
        val d = gate()
        fill(d, "yb0aaa", "5101002")
        waitSeen(a, "Akun YB0AAA / 5101002 belum terdaftar.")
        assertTrue(Harness.click(a, "Daftar"))
        assertEquals(AkunVerifikasi.REGISTER_URL, shadowOf(a).nextStartedActivity.dataString)
        fill(d, "YB0AAA", "5101001")
        waitSeen(a, "✓ Akun YB0AAA terdaftar.")
        assertFalse(Harness.texts(a).contains("Daftar"))

        // With a wrong password, or a DMR ID of another callsign, the gate stays and the server's message is shown.
        fill(d, "YB0AAA", "5101001", "salah")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitSeen(a, "Login ditolak: callsign, DMR ID atau password salah", 15_000)
        fill(d, "YB0AAA", "5101002", "budi-0002")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitSeen(a, "DMR ID 5101002 terdaftar atas callsign YC1BBB, bukan YB0AAA.", 15_000)
        assertTrue(d.isShowing && AkunVerifikasi.gateNeeded(a))

        // The right account closes the gate, opens the radio screen on that profile and registers on the reflector.
        assertTrue(Harness.login("YB0AAA", 5101001, "andi-0001"))
        assertTrue(Harness.waitFor(15_000) { Harness.me() != null })
        assertEquals("YB0AAA", ChannelRepository.activeAccount()?.callsign)
        assertFalse(ChannelRepository.profiles.any { AkunVerifikasi.isGuest(it.callsign) })
        assertFalse(AkunVerifikasi.gateNeeded(a))
        assertTrue(frag(a) is ChannelHomeFragment)
        waitSeen(a, "DMR ID 5101001")

        // Footer empat tab.
        for ((tab, cls) in listOf(a.navOnlineBtn to OnlineFragment::class.java, a.navTalkgroupBtn to ChannelListFragment::class.java,
                a.navSettingsBtn to SettingsNormalFragment::class.java, a.navChannelBtn to ChannelHomeFragment::class.java)) {
            tab.performClick(); Harness.waitFor(300)
            assertTrue("${frag(a)} bukan $cls", cls.isInstance(frag(a)))
        }
        // Back from a second screen returns to the radio screen.
        a.navSettingsBtn.performClick(); Harness.waitFor(300)
        a.onBackPressed(); Harness.waitFor(300)
        assertTrue(frag(a) is ChannelHomeFragment)

        // An own account never hits the 5-day guest limit, even when the guest was first used 6 days ago.
        a.getSharedPreferences("diva_trial_guard", Context.MODE_PRIVATE).edit()
            .putLong("tamu_mulai", System.currentTimeMillis() - 6 * 86_400_000L).commit()
        assertFalse(TrialGuard.isBlocked(a))
        c.pause().resume(); Harness.waitFor(300)
        assertFalse(seen(a, "Masa coba PC00CA habis"))
    }

    private fun row(a: MainActivity, call: String): View =
        Harness.roots(a).reversed().firstNotNullOf { r -> Harness.find(r, TextView::class.java) { it.text.startsWith("$call · ") } }.parent as View

    /** Menu satu profil di Kelola Profil: 0 aktifkan, 1 ubah, 2 verifikasi, 3 hapus. */
    private fun menu(a: MainActivity, call: String, item: Int) {
        row(a, call).performClick(); Harness.waitFor(100)
        shadowOf(top()).clickOnItem(item); Harness.waitFor(100)
    }

    private fun status(a: MainActivity, call: String) = ((row(a, call) as ViewGroup).getChildAt(1) as TextView).text.toString()

    private fun editor(a: MainActivity, vararg s: String) {
        val d = top(); fill(d, *s)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Harness.waitFor(100)
    }

    @Test fun bManageProfilesFromProfilTab() {
        val c = Harness.launchPastGate()
        val a = c.get()
        a.navSettingsBtn.performClick(); Harness.waitFor(300)
        assertTrue(Harness.click(a, "Kelola profil (tambah / ubah / hapus)"))
        waitSeen(a, "Kelola Profil")
        val list = top()
        assertEquals(listOf("YB0AAA"), ChannelRepository.profiles.map { it.callsign })
        fun tambah(vararg s: String) { list.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Harness.waitFor(100); editor(a, *s) }

        // Missing fields and a guest callsign are refused (by the repository too), and nothing is saved.
        tambah("YC1BBB", "", "budi-0002")
        assertEquals("Callsign dan DMR ID wajib diisi.", ShadowToast.getTextOfLatestToast()); top().cancel()
        tambah("guest7", "2000007", "x")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Callsign tamu tidak bisa dipakai")); top().cancel()
        assertFalse(ChannelRepository.addProfile(UserProfile("PC00CA", "x", 2000001)))
        assertEquals(1, ChannelRepository.profiles.size)

        // Adding with a wrong password saves the profile, and the server refuses verification.
        tambah("yc1bbb", "5101002", "salah")
        waitSeen(a, "YC1BBB · 5101002")
        assertTrue(Harness.waitFor(12_000) { ShadowToast.getTextOfLatestToast()?.startsWith("Login ditolak") == true })
        assertEquals("Belum terverifikasi", status(a, "YC1BBB"))

        // Changing the password saves it in the same place, and then it is verified.
        menu(a, "YC1BBB", 1)
        editor(a, "YC1BBB", "5101002", "budi-0002")
        waitSeen(a, "YC1BBB · 5101002  ✓", 12_000)
        assertEquals(UserProfile("YC1BBB", "budi-0002", 5101002), ChannelRepository.profiles.last())
        assertEquals(2, ChannelRepository.profiles.size)

        // Verifikasi dari menu.
        menu(a, "YB0AAA", 2)
        assertTrue(Harness.waitFor(12_000) { ShadowToast.getTextOfLatestToast() == "Akun YB0AAA terverifikasi." })
        waitSeen(a, "YB0AAA · 5101001  ✓")

        // At most 4 profiles.
        tambah("YD2CCC", "5101003", "citra-0003"); tambah("YE3DDD", "5101004", "dewi-0004")
        waitSeen(a, "YE3DDD · 5101004  ✓", 12_000); waitSeen(a, "YD2CCC · 5101003  ✓")
        tambah("YF5FFF", "5101005", "x")
        assertEquals("Maksimal 4 profil.", ShadowToast.getTextOfLatestToast()); top().cancel()
        assertEquals(4, ChannelRepository.profiles.size)

        // Delete with confirmation: the active profile after the deleted one stays active. Then make YE3DDD active.
        menu(a, "YD2CCC", 0)
        menu(a, "YC1BBB", 3)
        waitSeen(a, "Hapus profil YC1BBB?")
        top().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Harness.waitFor(100)
        assertFalse(ChannelRepository.profiles.any { it.callsign == "YC1BBB" })
        assertEquals("YD2CCC", ChannelRepository.profiles[ChannelRepository.activeProfileIndex].callsign)
        menu(a, "YE3DDD", 0)
        assertEquals("YE3DDD", ChannelRepository.profiles[ChannelRepository.activeProfileIndex].callsign)

        // Tutup: the Profil page is recreated with the newly chosen account.
        list.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(Harness.waitFor { c.get() !== a && Harness.texts(c.get()).contains("YE3DDD") })
    }

    @Test fun cFirstSyncWithoutAnswerRetriesThenStartsAndResyncsOnNetwork() {
        val loading = ArrayList<String>()
        val toasts = LinkedHashSet<String>()
        // The database server does not answer within the watchdog limit, because the looper is advanced before the answer arrives.
        val a = Harness.launch { a ->
            idle(8_100); loading += Harness.texts(a, all = true)
            repeat(220) { idle(100); ShadowToast.getTextOfLatestToast()?.let { toasts += it } }
        }.get()
        assertTrue(loading.toString(), loading.any { it.startsWith("Jaringan belum siap, mencoba lagi (percobaan 2/3)") })
        assertTrue(toasts.toString(), toasts.any { it.startsWith("Database caller-id belum terunduh") })
        Harness.waitFor(300)
        assertTrue(Harness.texts(a).contains("Profil"))
        assertFalse(seen(a, "Menyiapkan database operator"))
        assertFalse(ChannelStorage.isFirstLaunchDbSynced(a))

        // When the network is available again, a silent re-sync runs and is then marked done.
        Thread.getAllStackTraces().keys.filter { it.name == "UserDatabase-Sync" }.forEach { it.join(20_000) }
        val cm = shadowOf(a.getSystemService(ConnectivityManager::class.java))
        val cb = cm.networkCallbacks.single { it.javaClass.name.startsWith(MainActivity::class.java.name) }
        cb.onAvailable(ShadowNetwork.newInstance(7))
        assertTrue(Harness.waitFor(15_000) { ChannelStorage.isFirstLaunchDbSynced(a) })
        assertFalse(cb in cm.networkCallbacks)
    }

    @Test fun dFirstSyncFinishingAfterHomeDoesNotCrash() {
        Harness.launchPastGate()
        // A start before the first sync is marked done shows the loading screen; Home leaves it before the sync answers.
        Harness.app.getSharedPreferences("k2pi_dvs_prefs", 0).edit().remove("first_launch_db_synced").commit()
        val c = Harness.launch().pause().stop().saveInstanceState(Bundle())
        assertTrue(seen(c.get(), "Menyiapkan database operator..."))
        assertTrue(Harness.waitFor(15_000) { ChannelStorage.isFirstLaunchDbSynced(c.get()) })
        Harness.waitFor(300)
        // The radio screen built while stopped is there on return.
        c.restart().resume()
        assertTrue(Harness.waitFor { frag(c.get()) is ChannelHomeFragment })
    }
}
