package com.norritec.dvs

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.norritec.dvs.data.ChannelProfile
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.ServerProtocol
import com.norritec.dvs.data.UserProfile
import com.norritec.dvs.protocol.NorritecBridgeClientNormal
import com.norritec.dvs.protocol.UsrpClientNormal
import com.norritec.dvs.service.RadioServiceNormal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Bantuan layar untuk uji sambung/terima (dipakai juga BridgeTest). */
internal object Layar {
    fun teks(a: Activity) = Harness.texts(a)

    /** Ketuk view bertulisan [text] lewat leluhur pertama yang bisa diklik (tab footer, baris daftar). */
    fun tap(a: Activity, text: String) {
        var v: View = Harness.roots(a).reversed().firstNotNullOfOrNull { r ->
            Harness.find(r, TextView::class.java) { it.isShown && it.text.toString() == text }
        } ?: error("tidak ada '$text' di layar: ${teks(a)}")
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        Harness.waitFor(300)
    }

    fun edits(v: View): List<EditText> =
        if (v is EditText) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { edits(v.getChildAt(it)) } else emptyList()

    /** Isi bar level kartu AIR (ClipDrawable, 0..10000) seperti yang tampil. */
    fun meter(v: View): Int {
        var lvl = 0
        (v.background as? LayerDrawable)?.let { d ->
            for (i in 0 until d.numberOfLayers) (d.getDrawable(i) as? ClipDrawable)?.let { lvl = maxOf(lvl, it.level) }
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) lvl = maxOf(lvl, meter(v.getChildAt(i)))
        return lvl
    }

    /** Frame PCM16 little-endian 320 byte berisi nada 1 kHz. */
    fun nada(n: Int) = List(n) { f ->
        ByteArray(320).also { b ->
            for (i in 0 until 160) {
                val s = (8000 * Math.sin(2 * Math.PI * 1000 * (f * 160 + i) / 8000.0)).toInt()
                b[2 * i] = s.toByte(); b[2 * i + 1] = (s shr 8).toByte()
            }
        }
    }

    /**
     * Tunggu satu panggilan masuk sampai selesai: kartu penelepon tampil ([kartu] benar) dengan suara di meter,
     * lalu kembali "Menunggu panggilan" dengan [barisLastHeard] di kartu LAST HEARD.
     */
    fun panggilan(a: Activity, kartu: (List<String>) -> Boolean, barisLastHeard: String): Boolean {
        var tampil = false; var puncak = 0
        return Harness.waitFor(12_000) {
            val t = teks(a)
            if ("●  ON AIR" in t && kartu(t)) { tampil = true; puncak = maxOf(puncak, meter(a.window.decorView)) }
            tampil && puncak > 0 && "Menunggu panggilan" in t && barisLastHeard in t
        }
    }
}

@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ConnectTest {
    private val port = 41700
    private val tg = 7100

    /**
     * Job 5 dan 8 (USRP): kanal USRP ke 127.0.0.1 ditambah lewat tab Daftar CH lalu diketuk; terdaftar di reflector
     * (REG, AUTH, tgs=); pemberitahuan server jadi toast; panggilan masuk tampil di kartu, meter RX dan last heard.
     * Lalu aturan sambung: pasangan callsign/ID yang tak ada di database, sandi salah (REG:UNREG dan LOGIN_FAIL),
     * kanal RAPI khusus JZ, kanal amatir khusus YB-YH.
     */
    @Test fun usrpSambungTerimaDanAturan() {
        val ref = Harness.stand.reflector.apply { start(channelTg = mapOf(port to tg)) }
        val a = Harness.launchLoggedIn()
        val s = a.radioService as RadioServiceNormal
        fun tampil(x: String) = x in Layar.teks(a)

        Layar.tap(a, "Daftar CH")
        Layar.tap(a, "+ Tambah")
        val d = Harness.dialogs().last() as AlertDialog
        Layar.edits(d.window!!.decorView).zip(listOf("Lokal USRP", "127.0.0.1", "$port", "$tg")).forEach { (e, v) -> e.setText(v) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        check(Harness.waitFor { tampil("TG $tg · 127.0.0.1:$port · USRP") }) { Layar.teks(a) }
        Layar.tap(a, "Lokal USRP")
        check(Harness.waitFor(15_000) { ref.online(port, tg).any { it.callsign == "YB0AAA" } && tampil("● Terhubung · 127.0.0.1") }) { Layar.teks(a) }
        val terdaftar = System.currentTimeMillis()
        val lokal = ChannelRepository.connectedChannel!!
        assertEquals(listOf("Lokal USRP", "127.0.0.1", port, tg, ServerProtocol.USRP),
            listOf(lokal.name, lokal.host, lokal.port, lokal.talkgroup, lokal.protocol))
        assertEquals("DVSWITCH", ref.online(port, tg).first { it.callsign == "YB0AAA" }.device)

        // Pemberitahuan server: gabung / keluar jadi toast dan daftar terdaftar; teks lain tampil apa adanya.
        ref.notice(port, "YD2CCC joining TG $tg")
        check(Harness.waitFor { tampil("● YD2CCC joining to Reflector") }) { Layar.teks(a) }
        assertTrue(s.getRegisteredUsers().any { it.callsign == "YD2CCC" && it.port == port })
        ref.notice(port, "YD2CCC disconnected")
        check(Harness.waitFor { tampil("● YD2CCC leaving from Reflector") }) { Layar.teks(a) }
        assertTrue(s.getRegisteredUsers().none { it.callsign == "YD2CCC" })
        ref.notice(port, "Server restart pukul 23.00")
        check(Harness.waitFor { tampil("● Server restart pukul 23.00") }) { Layar.teks(a) }

        // Panggilan masuk (aplikasi membuang info penelepon < 3 detik setelah REG:OK).
        Harness.waitFor(3_500) { System.currentTimeMillis() - terdaftar > 3_200 }
        ref.transmit(port, tg, Harness.stand.accounts.byCall("YC1BBB")!!, Layar.nada(50))
        check(Layar.panggilan(a, { t -> "YC1BBB" in t && t.any { it.startsWith("Santoso · Bandung") } && "Indonesia" in t && "waktu setempat" in t }, "Budi · TG$tg")) { Layar.teks(a) }
        assertEquals("YC1BBB", s.getLastHeard().first().callsign)

        // Aturan sambung.
        fun profil(p: UserProfile): Int { check(ChannelRepository.addProfile(p)); return ChannelRepository.profiles.indexOf(p) }
        val andi = ChannelRepository.profiles.indexOfFirst { it.norriTec == 5101001 }
        val idLain = profil(UserProfile("YB0AAA", "andi-0001", 5101002))
        val sandiSalah = profil(UserProfile("YC1BBB", "bukan-sandinya", 5101002))
        val jz = profil(UserProfile("JZ09EEE", "eko-0005", 5101005))
        fun tolak(p: ChannelProfile, pesan: String) {
            s.connectToChannel(p)
            check(Harness.waitFor { Layar.teks(a).any { pesan in it } && tampil("● Tidak tersambung · ${p.host}") }) { Layar.teks(a) }
            assertNull(s.client); assertNull(s.norritecBridgeClient)
        }
        tolak(lokal.copy(profileIndex = idLain), "● Callsign/DMR ID tidak cocok dengan database hasil download")

        s.connectToChannel(lokal.copy(profileIndex = sandiSalah))
        check(Harness.waitFor { s.client?.regStatus == UsrpClientNormal.RegStatus.REJECTED })
        check(Harness.waitFor { tampil("● Tidak tersambung · 127.0.0.1") && tampil("UNREGISTERED") }) { Layar.teks(a) }
        s.connectToChannel(ChannelProfile("TG 9932", "gateway.example", 55600, 9932, profileIndex = sandiSalah,
            protocol = ServerProtocol.NORRITEC_BRIDGE, viaGateway = true))
        check(Harness.waitFor {
            s.norritecBridgeClient?.regStatus == NorritecBridgeClientNormal.RegStatus.REJECTED && tampil("● Tidak tersambung · gateway.example")
        }) { Layar.teks(a) }
        assertTrue(ref.online(null, null).none { it.callsign == "YC1BBB" })

        val rapi = ChannelRepository.channels.first { it.name == "RAPI NASIONAL" }
        val ybland = ChannelRepository.channels.first { it.name == "YBLand Indonesia" }
        tolak(rapi.copy(profileIndex = andi), "hanya untuk callsign berawalan JZ -- koneksi ditolak")
        tolak(ybland.copy(profileIndex = jz), "hanya untuk callsign berawalan YB/YC/YD/YE/YF/YG/YH -- koneksi ditolak")
        s.connectToChannel(rapi.copy(profileIndex = jz))
        check(Harness.waitFor(15_000) { ref.online(55200, 200).any { it.callsign == "JZ09EEE" } && tampil("● Terhubung · ${rapi.host}") }) { Layar.teks(a) }
    }
}
