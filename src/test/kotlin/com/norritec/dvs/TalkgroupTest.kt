package com.norritec.dvs

import android.widget.EditText
import android.widget.TextView
import com.norritec.dvs.Harness.joined
import com.norritec.dvs.Harness.row
import com.norritec.dvs.data.ChannelProfile
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.ServerProtocol
import com.norritec.dvs.data.TalkgroupRepository
import com.norritec.dvs.data.TalkgroupRepository.Filter
import com.norritec.dvs.data.TalkgroupRepository.Route
import com.norritec.dvs.data.TgPortal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.annotation.Config

/**
 * Tab Talkgroup (job 10): sinkron TG portal, cari, saring, favorit ke portal, dengarkan lewat rute (channel /
 * gerbang / ditolak), putus TG dinamis; lalu aturan route dan urutan cari/favorit.
 */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class TalkgroupTest {
    private val stand get() = Harness.stand
    private val barisTg = Regex("^\\d+ {3}")

    /** Baris TG di layar ("id   nama"), urut tampil. */
    private fun rows(a: MainActivity) = Harness.texts(a).filter { barisTg.containsMatchIn(it) }

    @Test fun listenFromTabAfterPortalSync() {
        // Like Harness.launchLoggedIn, but the controller is kept, because "Sinkron sekarang" recreates the activity.
        val c = Harness.launch()
        assertTrue(Harness.waitFor(10_000) { Harness.seen(c.get(), "Coba aplikasi") })
        assertTrue(Harness.login("YB0AAA", 5101001, "andi-0001"))
        assertTrue(Harness.waitFor(20_000) { c.get().radioService?.registeredNow == true })
        // Profil → "Sinkron sekarang": the portal TG list (groups NORRITEC/RAPI/ORARI/GLOBAL) replaces the one built into the APK.
        val lama = c.get()
        assertTrue(lama.navSettingsBtn.performClick())
        assertTrue(Harness.waitFor(5000) { Harness.click(lama, "Sinkron sekarang") })
        assertTrue(Harness.waitFor(20_000) { TalkgroupRepository.find(9932) != null && c.get() !== lama })
        val a = c.get()
        assertTrue(Harness.waitFor(10_000) { a.radioService?.registeredNow == true })
        // Radio screen: the TG pill turns on TG stepping; with no favorites it goes straight to the Talkgroup tab and the footer changes.
        assertTrue(a.navRadioBtn.performClick())
        assertTrue(Harness.waitFor(5000) { "Daftar CH" in Harness.texts(a) })
        assertTrue(Harness.click(a, "TG"))
        assertTrue(Harness.waitFor(5000) { "9932   SIDGAB Jawa Barat" in rows(a) })
        assertFalse("Daftar CH" in Harness.texts(a))

        // A number search puts ID prefixes above matches only in the middle; then a text search + the RAPI filter.
        val cari = Harness.find(a.window.decorView, EditText::class.java) { true }!!
        cari.setText("90")
        assertEquals(listOf("907   JOTA", "51990   Parrot Echo"), rows(a))
        cari.setText("jawa")
        assertTrue(Harness.click(a, "RAPI"))
        assertEquals(listOf("232   RAPIDA Jawa Barat", "233   RAPIDA Jawa Tengah", "235   RAPIDA Jawa Timur"), rows(a))
        assertTrue("Khusus JZ" in Harness.texts(a))

        // Favorites: ☆ → ★, the ★ Favorit tab in the order they were marked, and the portal receives the list.
        cari.setText("")
        assertTrue(Harness.click(a, "Semua"))
        for (t in listOf("907   JOTA", "9932   SIDGAB Jawa Barat")) {
            val star = row(a, t).getChildAt(1) as TextView
            star.performClick(); assertEquals("★", star.text.toString())
        }
        assertTrue(Harness.click(a, "★ Favorit"))
        assertEquals(listOf("907   JOTA", "9932   SIDGAB Jawa Barat"), rows(a))
        assertTrue(Harness.waitFor(15_000) { stand.portal.favorit("YB0AAA") == listOf("GLOBAL:907", "NORRITEC:9932") })

        // Tap: a TG with its own channel → that channel; RAPI (JZ only) → refused; GLOBAL → the global gateway.
        assertTrue(Harness.click(a, "Semua"))
        row(a, "999   SIDGAB Nasional").performClick()
        assertTrue(Harness.waitFor(20_000) { joined(55999, 999) })
        row(a, "232   RAPIDA Jawa Barat").performClick()
        assertTrue(Harness.waitFor(5000) { Harness.texts(a).any { it.startsWith("● Channel RAPIDA Jawa Barat (KR/KRAP, TG232) hanya untuk callsign berawalan JZ") } })
        assertFalse(joined(51232, 232))
        row(a, "91   Worldwide").performClick()
        assertTrue(Harness.waitFor(20_000) { joined(55600, 91) })
        assertTrue(Harness.waitFor(5000) { "TG 91 · Worldwide · aktif" in Harness.texts(a) })
        assertEquals(91, TalkgroupRepository.lastTg(a)?.id)

        // Dropping the dynamic TG makes the gateway release TG 91.
        assertTrue(Harness.click(a, "Putus TG dinamis"))
        assertTrue(Harness.waitFor(10_000) { !joined(55600, 91) && "TG 91 · Worldwide · TG dinamis diputus" in Harness.texts(a) })

        // Profil → "Ubah TG statis": the TS1/TS2 dialog saves to the portal through TgPortal.
        assertTrue(a.navSettingsBtn.performClick())
        fun statisDlg() = Harness.dialogs().lastOrNull { d -> Harness.find(d.window!!.decorView, TextView::class.java) { it.text.toString() == "TG statis" } != null }
        assertTrue(Harness.waitFor(10_000) { statisDlg() != null || (Harness.click(a, "Ubah TG statis") && false) })
        val d = statisDlg() as android.app.AlertDialog
        Harness.fill(d, "91, 3100", "9932")
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(Harness.waitFor(10_000) { stand.portal.statis(5101001) == (listOf(91, 3100) to listOf(9932)) })
    }

    @Test fun routeSearchAndFavouriteRules() {
        Harness.prepare()
        val c = Harness.app
        ChannelRepository.init(c)
        // A test list in the portal file format.
        TgPortal.listFile(c).writeText("""{"v":1,"g":[["NORRITEC",[[3120,"Kota 12","",""],[1200,"Seribu Dua Ratus","",""],
            [12,"Dua Belas","",""],[999,"SIDGAB Nasional","",""]]],["RAPI",[[232,"RAPIDA Jawa Barat","Jawa Barat","Bandung"]]],
            ["BANKOM",[[777,"Bankom","",""]]],["ORARI",[[500,"YBLand Indonesia","",""]]],["GLOBAL",[[91,"Worldwide","",""]]]]}""")
        TalkgroupRepository.reloadBlocking(c)
        fun ids(q: String, f: Filter) = TalkgroupRepository.search(c, q, f).map { it.id }
        fun tg(id: Int) = TalkgroupRepository.find(id)!!
        // Numbers: exact ID → prefix → other matches; text results are not re-sorted; each group's network.
        assertEquals(listOf(12, 1200, 3120), ids("12", Filter.SEMUA))
        assertEquals(listOf(232, 777), ids("", Filter.RAPI))
        assertEquals(listOf(500, 91), ids("", Filter.AMATIR))
        assertEquals(listOf(3120, 1200, 12, 999), ids("", Filter.NORRITEC))
        // Favorites keep the saved order; old keys (a plain ID) are looked up without a group; missing keys are dropped.
        TalkgroupRepository.replaceFavorites(c, listOf("GLOBAL:91", "12", "NORRITEC:4242", "RAPI:232"))
        assertEquals(listOf(91, 12, 232), ids("", Filter.FAVORIT))
        assertFalse(TalkgroupRepository.toggleFavorite(c, tg(91)))
        assertTrue(TalkgroupRepository.toggleFavorite(c, tg(500)))
        assertEquals(listOf(12, 232, 500), ids("", Filter.FAVORIT))

        // Jalur "channel": without its own channel a TG is refused with a reason; with one → that channel.
        TalkgroupRepository.saveJalur(c, TalkgroupRepository.JALUR_CHANNEL)
        val tolak = TalkgroupRepository.route(c, tg(91)) as Route.Tidak
        assertTrue(tolak.alasan, tolak.alasan.startsWith("TG 91 belum punya channel"))
        val ch = TalkgroupRepository.route(c, tg(999)) as Route.Channel
        assertEquals(listOf("national-hub.example", 55999), listOf(ch.profile.host, ch.profile.port))
        // Jalur "tg": always the gateway, even when there is a channel; a gateway index outside the list is clamped.
        TalkgroupRepository.saveJalur(c, TalkgroupRepository.JALUR_TG)
        TalkgroupRepository.saveGatewayIndex(c, 9)
        val gw = (TalkgroupRepository.route(c, tg(999)) as Route.Gerbang).profile
        assertEquals(listOf("gateway.example", 55600, 999, true), listOf(gw.host, gw.port, gw.talkgroup, gw.viaGateway))
        // An unknown jalur value = automatic: its own channel first, then the gateway.
        TalkgroupRepository.saveJalur(c, "lain")
        assertTrue(TalkgroupRepository.route(c, tg(999)) is Route.Channel)
        // GLOBAL: the Worldwide channel on intl-relay is not the global gateway host → the global gateway, amateurs only.
        val g91 = (TalkgroupRepository.route(c, tg(91)) as Route.Gerbang).profile
        assertEquals("gateway-global.example", g91.host)
        assertTrue(g91.requiresAmateurCallsign)
        // RAPI via the gateway = a KR channel (JZ only); ORARI via the gateway = amateurs only; NORRITEC is open to all.
        TalkgroupRepository.saveJalur(c, TalkgroupRepository.JALUR_TG)
        fun viaGw(id: Int) = (TalkgroupRepository.route(c, tg(id)) as Route.Gerbang).profile
        assertTrue(viaGw(232).isKrChannel)
        assertTrue(viaGw(500).requiresAmateurCallsign && !viaGw(500).isKrChannel)
        assertFalse(viaGw(12).requiresAmateurCallsign || viaGw(12).isKrChannel)
        // Automatic: channels via the gateway do not count; a GLOBAL channel to the global gateway host (any letter case) is used.
        TalkgroupRepository.saveJalur(c, TalkgroupRepository.JALUR_AUTO)
        val n = ChannelRepository.channels.size
        ChannelRepository.addChannel(ChannelProfile("TG 12 gerbang", "gateway.example", 55600, 12,
            protocol = ServerProtocol.NORRITEC_BRIDGE, viaGateway = true))
        ChannelRepository.addChannel(ChannelProfile("Global Lokal", "GATEWAY-GLOBAL.example", 55600, 91,
            protocol = ServerProtocol.NORRITEC_BRIDGE))
        try {
            assertTrue(TalkgroupRepository.route(c, tg(12)) is Route.Gerbang)
            assertEquals(n + 1, (TalkgroupRepository.route(c, tg(91)) as Route.Channel).index)
        } finally { ChannelRepository.deleteChannel(n + 1); ChannelRepository.deleteChannel(n) }
    }
}
