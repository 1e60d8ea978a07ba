package com.norritec.dvs

import android.content.Intent
import android.os.Process
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.norritec.dvs.Harness.key
import com.norritec.dvs.Harness.me
import com.norritec.dvs.Harness.touch
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.data.TalkgroupRepository
import com.norritec.dvs.input.DialStepper
import com.norritec.dvs.input.KnobDial
import com.norritec.dvs.input.PttBridge
import com.norritec.dvs.service.RadioServiceNormal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess

/** Job 22 (parrot, speaker, power) dan job 23 (dial/knob melangkah channel dan TG favorit). */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RadioControlsTest {
    private val refl get() = Harness.stand.reflector
    private val app get() = Harness.app
    private var svc: RadioServiceNormal? = null

    private fun start(): MainActivity = Harness.launchConnected().also { svc = it.radioService as RadioServiceNormal }

    @After fun putus() { svc?.disconnectAll() }

    @Test fun parrotEchoesToneSpeakerMutesAndPowerExits() {
        Harness.toneMic(8000.0)
        val a = start()
        val s = svc!!
        val rx = ArrayList<Int>()
        val prev = s.onRxLevel
        s.onRxLevel = { l -> synchronized(rx) { rx += l }; prev?.invoke(l) }
        val asal = s.activeProfile

        // 🦜: pindah ke channel Parrot.
        assertTrue(Harness.click(a, "🦜"))
        assertTrue(Harness.waitFor(15_000) { s.registeredNow && me()?.port == 51990 })
        assertTrue(Harness.texts(a).contains("PARROT"))

        /** Bicara ~1 dtk lalu lepas; kembalikan level RX selama gema YB0AAA diputar ulang. */
        fun bicaraLaluDengar(): List<Int> {
            val ptt = Harness.pttButton(a)
            val f0 = refl.framesFrom("YB0AAA")
            touch(ptt, MotionEvent.ACTION_DOWN)
            assertTrue(Harness.waitFor(10_000) { refl.framesFrom("YB0AAA") >= f0 + 60 })
            touch(ptt, MotionEvent.ACTION_UP)
            assertTrue("gema tidak datang", Harness.waitFor(10_000) { s.currentCallerInfo?.callsign == "YB0AAA" })
            synchronized(rx) { rx.clear() }
            assertTrue(Harness.waitFor(10_000) { s.currentCallerInfo == null })
            return synchronized(rx) { rx.toList() }
        }
        // Gema membawa nada: level ~7 (24 % full-scale x level TX 30 %).
        val dengar = bicaraLaluDengar()
        assertTrue("level gema $dengar", dengar.isNotEmpty() && dengar.max() in 3..14)

        // 🔊 -> 🔇: speaker bisu, gema berikutnya tidak terdengar (level 0), setelan tersimpan.
        assertTrue(Harness.click(a, "🔊"))
        assertTrue(Harness.texts(a).contains("🔇") && ChannelStorage.loadSpeakerMuted(app))
        val bisu = bicaraLaluDengar()
        assertTrue("level saat bisu $bisu", bisu.isNotEmpty() && bisu.all { it == 0 })
        assertTrue(Harness.click(a, "🔇"))
        assertTrue(!ChannelStorage.loadSpeakerMuted(app))

        // 🦜 lagi: kembali ke channel asal.
        assertTrue(Harness.click(a, "🦜"))
        assertTrue(Harness.waitFor(15_000) { s.registeredNow && s.activeProfile == asal && me()?.port == asal!!.port })

        // Power: konfirmasi lalu putus, tutup activity, matikan proses.
        Harness.find(a.window.decorView, View::class.java) { it.contentDescription == "Keluar aplikasi" }!!.performClick()
        assertTrue(Harness.texts(a).contains("Putuskan koneksi dan keluar SEPENUHNYA dari aplikasi?"))
        assertTrue(Harness.click(a, "Ya, Keluar"))
        assertTrue(Harness.waitFor(5000) { ShadowProcess.wasKilled(Process.myPid()) })
        assertTrue(s.activeProfile == null && a.isFinishing)
    }

    @Test fun dialAndKnobStepFavouriteChannelsAndTgs() {
        val a = start()
        val s = svc!!
        val ch = ChannelRepository.channels
        fun di(i: Int) = Harness.waitFor(15_000) { s.registeredNow && s.activeProfile == ch[i] && me()?.port == ch[i].port }
        // Daftar lompat-dial: SIDGAB Nasional, SIDGAB Aceh, PARROT (bukan channel aktif sekarang).
        val fav = listOf(2, 3, ch.indexOfFirst { it.port == 51990 })
        ChannelStorage.saveDialFavKeys(app, fav.map { ChannelStorage.dialFavKey(ch[it]) }.toSet())
        val kiri = KeyEvent.KEYCODE_F1; val kanan = KeyEvent.KEYCODE_F2
        ChannelStorage.saveDialKeyCodes(app, kiri, kanan)

        Harness.press(a, kanan); assertTrue(di(fav[0]))
        Harness.press(a, kiri); assertTrue(di(fav[2]))          // mundur dari awal daftar -> ujung daftar

        // Knob mode posisi lewat broadcast: posisi N = channel ke-N daftar lompat-dial.
        ChannelStorage.saveKnobKey(app, "channel"); ChannelStorage.saveKnobMode(app, 2)
        fun knob(p: Int) = app.sendBroadcast(Intent(KnobDial.ACTION).setPackage(app.packageName).putExtra("channel", p))
        knob(0); assertTrue(di(fav[0]))
        knob(1); assertTrue(di(fav[1]))

        // Mode TG (pill "TG") dengan TG favorit: putaran dial pindah ke TG favorit, bukan channel.
        ChannelStorage.saveKnobKey(app, "")
        var siap = false
        TalkgroupRepository.load(app) { siap = true }
        assertTrue(Harness.waitFor { siap })
        for (id in listOf(555, 999)) TalkgroupRepository.toggleFavorite(app, TalkgroupRepository.find(id)!!)
        assertTrue(Harness.click(a, "TG"))
        Harness.press(a, kanan)     // TG 9911 bukan favorit -> dihitung dari awal: favorit ke-2
        assertTrue(Harness.waitFor(15_000) { s.registeredNow && s.activeProfile?.talkgroup == 999 && me()?.tg == 999 })
    }

    @Test fun dialRulesDirectionWrapAroundAndKnobSteps() {
        ChannelRepository.init(app)
        val ch = ChannelRepository.channels
        val kiri = KeyEvent.KEYCODE_F1; val kanan = KeyEvent.KEYCODE_F2
        fun arah(code: Int, scan: Int = 0) = DialStepper.direction(app, key(KeyEvent.ACTION_DOWN, code, scan = scan))

        // Arah dial: belum di-scan = bukan dial; kode sama kiri-kanan = ambigu kecuali scan code membedakan;
        // knob terpasang mengambil alih putaran.
        assertEquals(0, arah(kiri))
        ChannelStorage.saveDialKeyCodes(app, kiri, kanan)
        assertEquals(listOf(-1, 1, 0), listOf(arah(kiri), arah(kanan), arah(KeyEvent.KEYCODE_A)))
        ChannelStorage.saveDialKeyCodes(app, kiri, kiri)
        assertEquals(DialStepper.AMBIGU, arah(kiri))
        ChannelStorage.saveDialScanCodes(app, 10, 11)
        assertEquals(listOf(-1, 1, 0), listOf(arah(kiri, 10), arah(kiri, 11), arah(kiri, 12)))
        ChannelStorage.saveKnobKey(app, "channel")
        assertEquals(0, arah(kiri, 10))

        // Lompat-dial melingkar: tanpa favorit semua channel; dengan favorit hanya itu, dari luar daftar
        // ke favorit terdekat searah; favorit yang tak cocok channel mana pun = semua channel.
        fun next(cur: Int, dir: Int) = DialStepper.nextDialChannel(app, cur, dir)
        assertEquals(0, next(ch.size - 1, +1))
        ChannelStorage.saveDialFavKeys(app, listOf(3, 7, 12).map { ChannelStorage.dialFavKey(ch[it]) }.toSet())
        assertEquals(listOf(12, 3, 12, 7, 3, 3, 3, 12),
            listOf(next(7, +1), next(12, +1), next(3, -1), next(5, +1), next(5, -1), next(13, +1), next(-1, +1), next(-1, -1)))
        ChannelStorage.saveDialFavKeys(app, setOf("tidak.ada|1|1"))
        assertEquals(1, next(0, +1))

        // Knob mode langkah: arah dari selisih posisi, lompatan > setengah rentang = melewati batas (1 langkah),
        // maksimal 4 langkah sekali putar, posisi sama diabaikan; mode 1 membalik arah.
        val langkah = ArrayList<Int>()
        PttBridge.dialListener = { langkah += it }
        fun knob(vararg p: Int): List<Int> {
            langkah.clear(); for (x in p) KnobDial.handle(app, Intent(KnobDial.ACTION).putExtra("channel", x)); return langkah.toList()
        }
        knob(0, 15)                                   // rentang 0..15 terlihat
        assertEquals(listOf(1), knob(0))              // 15 -> 0: melewati batas maju
        assertEquals(listOf(1, 1), knob(2))
        assertEquals(listOf(-1), knob(1, 1))
        assertEquals(listOf(1, 1, 1, 1), knob(7))     // +6 dibatasi 4
        ChannelStorage.saveKnobMode(app, 1)
        assertEquals(listOf(-1), knob(8))
        PttBridge.dialListener = null
    }
}
