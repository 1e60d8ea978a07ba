package com.norritec.dvs

import android.app.AlertDialog
import android.widget.TextView
import com.norritec.dvs.Harness.joined
import com.norritec.dvs.Harness.row
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.OnlineList
import com.norritec.dvs.data.UserProfile
import com.norritec.dvs.input.DialStepper
import com.norritec.dvs.input.PttBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.annotation.Config

/**
 * Tab Daftar CH (job 11: pilih, tambah channel ke 127.0.0.1, ★ favorit dial, hapus) dan tab Online (job 12: siapa
 * di host/TG tersambung, yang bicara ditandai), lalu state OnlineList (tanpa akun, tamu, ditolak, belum tersambung).
 */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ChannelListOnlineTest {
    private val stand get() = Harness.stand

    @Test fun channelListThenOnlineTab() {
        stand.reflector.start(channelTg = mapOf(56100 to 7100))   // local reflector for the added channel
        val a = Harness.launchLoggedIn()
        assertTrue(Harness.waitFor(20_000) { a.radioService?.registeredNow == true })
        assertTrue(a.navTalkgroupBtn.performClick())
        assertTrue(Harness.waitFor(5000) { "K2PI Nasional   ● tersambung" in Harness.texts(a) })

        // + Tambah: a USRP channel to 127.0.0.1:56100 TG 7100.
        assertTrue(Harness.click(a, "+ Tambah"))
        val d = Harness.top()
        Harness.fill(d, "Uji Lokal", "127.0.0.1", "56100", "7100")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(Harness.waitFor(2000) { "TG 7100 · 127.0.0.1:56100 · USRP" in Harness.texts(a) })
        val n = ChannelRepository.channels.size

        // ★ dial favorites: only Uji Lokal and SIDGAB Nasional are stepped by the dial.
        for (t in listOf("Uji Lokal", "SIDGAB Nasional")) {
            val star = row(a, t).getChildAt(2) as TextView
            star.performClick(); assertEquals("★", star.text.toString())
        }
        assertEquals(listOf(2, n - 1), DialStepper.dialChannelIndices(a))

        // A tap connects and returns to the radio screen.
        row(a, "Uji Lokal").performClick()
        assertTrue(Harness.waitFor(20_000) { joined(56100, 7100) })
        assertFalse("Daftar Channel" in Harness.texts(a))

        // Online tab: the stations on this host + TG, with YC1BBB (virtual) talking.
        stand.reflector.transmit(56100, 7100, stand.accounts.byCall("YC1BBB")!!, List(500) { ByteArray(320) })
        assertTrue(a.navOnlineBtn.performClick())
        assertTrue(Harness.texts(a).toString(), Harness.waitFor(10_000) { "2 online · bicara: YC1BBB" in Harness.texts(a) })
        assertTrue("Uji Lokal · 127.0.0.1 · TG 7100" in Harness.texts(a))
        assertEquals("TX", (row(a, "YC1BBB").getChildAt(1) as TextView).text.toString())
        assertEquals(1, row(a, "YB0AAA").childCount)

        // Dial +1 from the last channel jumps to the favorite SIDGAB Nasional; the Online tab follows the new target.
        PttBridge.dialListener!!.invoke(1)
        assertTrue(Harness.waitFor(20_000) { joined(55999, 999) })
        assertTrue(Harness.waitFor(10_000) { "1 online" in Harness.texts(a) && "SIDGAB Nasional · national-hub.example · TG 999" in Harness.texts(a) })

        // Long press → confirm → delete.
        assertTrue(a.navTalkgroupBtn.performClick())
        assertTrue(Harness.waitFor(5000) { "SIDGAB Nasional   ● tersambung" in Harness.texts(a) })
        assertTrue(row(a, "Uji Lokal").performLongClick())
        assertTrue(Harness.click(a, "Hapus"))
        assertTrue(Harness.waitFor(2000) { Harness.texts(a).none { it.startsWith("Uji Lokal") } })
        assertEquals(n - 1, ChannelRepository.channels.size)
        assertTrue(ChannelRepository.channels.none { it.host == "127.0.0.1" })
    }

    @Test fun onlineListStates() {
        Harness.prepare()
        val c = Harness.app
        ChannelRepository.init(c)
        while (ChannelRepository.profiles.isNotEmpty()) ChannelRepository.deleteProfile(0)
        ChannelRepository.setGuestProfile(c)
        val got = ArrayList<OnlineList.State>()
        val l: (OnlineList.State) -> Unit = { got += it }
        fun tunggu(st: String) = Harness.waitFor(10_000) { got.lastOrNull()?.status == st }
        try {
            // Not connected yet (no host/TG): no request and no state.
            OnlineList.start(c, null, 0, l)
            Harness.waitFor(300)
            assertTrue(got.isEmpty())
            // Only a guest account: nothing is sent to the server → noaccount (the host is normalized).
            OnlineList.setTarget(" National-Hub.example ", 555)
            assertTrue(tunggu("noaccount"))
            assertEquals(listOf("loading", "noaccount"), got.map { it.status })
            assertEquals("national-hub.example", got.last().host)
            // Wrong password → 401 → auth; a new target cancels the 30-minute pause.
            ChannelRepository.addProfile(UserProfile("YC1BBB", "salah", 5101002))
            OnlineList.setTarget("national-hub.example", 999)
            assertTrue(tunggu("auth"))
            // The next account is tried only after a 401: the second account is valid → the list.
            ChannelRepository.addProfile(UserProfile("YD2CCC", "citra-0003", 5101003))
            OnlineList.setTarget("national-hub.example", 200)
            assertTrue(tunggu("ok"))
        } finally { OnlineList.stop(l) }
    }
}
