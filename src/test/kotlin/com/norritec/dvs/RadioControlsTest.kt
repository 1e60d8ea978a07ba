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

        // 🦜 switches to the Parrot channel.
        assertTrue(Harness.click(a, "🦜"))
        assertTrue(Harness.waitFor(15_000) { s.registeredNow && me()?.port == 51990 })
        assertTrue(Harness.waitFor { Harness.texts(a).contains("PARROT") })

        /** Bicara ~1 dtk lalu lepas; kembalikan level RX selama gema YB0AAA diputar ulang. */
        fun bicaraLaluDengar(): List<Int> {
            val ptt = Harness.pttButton(a)
            val f0 = refl.framesFrom("YB0AAA")
            touch(ptt, MotionEvent.ACTION_DOWN)
            assertTrue(Harness.waitFor(10_000) { refl.framesFrom("YB0AAA") >= f0 + 60 })
            touch(ptt, MotionEvent.ACTION_UP)
            assertTrue("gema tidak datang", Harness.waitFor(10_000) { s.currentCallerInfo?.callsign == "YB0AAA" })
            synchronized(rx) { rx.clear() }
            // The screen learns of the end by a post after the service does, so both are waited for.
            assertTrue(Harness.waitFor(10_000) { s.currentCallerInfo == null && "🎙  PTT" in Harness.texts(a) })
            return synchronized(rx) { rx.toList() }
        }
        // The echo carries the tone: level ~7 (24 % of full scale x TX level 30 %).
        val dengar = bicaraLaluDengar()
        assertTrue("level gema $dengar", dengar.isNotEmpty() && dengar.max() in 3..14)

        // 🔊 -> 🔇 mutes the speaker: the next echo is not heard (level 0), and the setting is saved.
        assertTrue(Harness.click(a, "🔊"))
        assertTrue(Harness.texts(a).contains("🔇") && ChannelStorage.loadSpeakerMuted(app))
        val bisu = bicaraLaluDengar()
        assertTrue("level saat bisu $bisu", bisu.isNotEmpty() && bisu.all { it == 0 })
        assertTrue(Harness.click(a, "🔇"))
        assertTrue(!ChannelStorage.loadSpeakerMuted(app))

        // 🦜 again returns to the original channel.
        assertTrue(Harness.click(a, "🦜"))
        assertTrue(Harness.waitFor(15_000) { s.registeredNow && s.activeProfile == asal && me()?.port == asal!!.port })

        // Power: confirm, then disconnect, close the activity and kill the process.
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
        // The dial jump list: SIDGAB Nasional, SIDGAB Aceh, PARROT (none of them is the active channel now).
        val fav = listOf(2, 3, ch.indexOfFirst { it.port == 51990 })
        ChannelStorage.saveDialFavKeys(app, fav.map { ChannelStorage.dialFavKey(ch[it]) }.toSet())
        val kiri = KeyEvent.KEYCODE_F1; val kanan = KeyEvent.KEYCODE_F2
        ChannelStorage.saveDialKeyCodes(app, kiri, kanan)

        Harness.press(a, kanan); assertTrue(di(fav[0]))
        Harness.press(a, kiri); assertTrue(di(fav[2]))          // stepping back from the start of the list -> the end of the list

        // Knob in position mode via broadcast: position N = the N-th channel of the dial jump list.
        ChannelStorage.saveKnobKey(app, "channel"); ChannelStorage.saveKnobMode(app, 2)
        fun knob(p: Int) = app.sendBroadcast(Intent(KnobDial.ACTION).setPackage(app.packageName).putExtra("channel", p))
        knob(0); assertTrue(di(fav[0]))
        knob(1); assertTrue(di(fav[1]))

        // In TG mode ("TG" pill) with favorite TGs, turning the dial moves to a favorite TG, not a channel.
        ChannelStorage.saveKnobKey(app, "")
        var siap = false
        TalkgroupRepository.load(app) { siap = true }
        assertTrue(Harness.waitFor { siap })
        for (id in listOf(555, 999)) TalkgroupRepository.toggleFavorite(app, TalkgroupRepository.find(id)!!)
        assertTrue(Harness.click(a, "TG"))
        Harness.press(a, kanan)     // TG 9911 is not a favorite -> counted from the start: the 2nd favorite
        assertTrue(Harness.waitFor(15_000) { s.registeredNow && s.activeProfile?.talkgroup == 999 && me()?.tg == 999 })
    }

    @Test fun dialRulesDirectionWrapAroundAndKnobSteps() {
        ChannelRepository.init(app)
        val ch = ChannelRepository.channels
        val kiri = KeyEvent.KEYCODE_F1; val kanan = KeyEvent.KEYCODE_F2
        fun arah(code: Int, scan: Int = 0) = DialStepper.direction(app, key(KeyEvent.ACTION_DOWN, code, scan = scan))

        // Dial direction: not scanned yet = not a dial; one code for left and right = ambiguous unless the scan code
        // tells them apart; an attached knob takes over the turning.
        assertEquals(0, arah(kiri))
        ChannelStorage.saveDialKeyCodes(app, kiri, kanan)
        assertEquals(listOf(-1, 1, 0), listOf(arah(kiri), arah(kanan), arah(KeyEvent.KEYCODE_A)))
        ChannelStorage.saveDialKeyCodes(app, kiri, kiri)
        assertEquals(DialStepper.AMBIGU, arah(kiri))
        ChannelStorage.saveDialScanCodes(app, 10, 11)
        assertEquals(listOf(-1, 1, 0), listOf(arah(kiri, 10), arah(kiri, 11), arah(kiri, 12)))
        ChannelStorage.saveKnobKey(app, "channel")
        assertEquals(0, arah(kiri, 10))

        // Dial jumps wrap around: without favorites over all channels; with favorites only over those, and from
        // outside the list to the nearest favorite in that direction; favorites matching no channel = all channels.
        fun next(cur: Int, dir: Int) = DialStepper.nextDialChannel(app, cur, dir)
        assertEquals(0, next(ch.size - 1, +1))
        ChannelStorage.saveDialFavKeys(app, listOf(3, 7, 12).map { ChannelStorage.dialFavKey(ch[it]) }.toSet())
        assertEquals(listOf(12, 3, 12, 7, 3, 3, 3, 12),
            listOf(next(7, +1), next(12, +1), next(3, -1), next(5, +1), next(5, -1), next(13, +1), next(-1, +1), next(-1, -1)))
        ChannelStorage.saveDialFavKeys(app, setOf("tidak.ada|1|1"))
        assertEquals(1, next(0, +1))

        // Knob in step mode: the direction comes from the position difference, a jump > half the range = crossing
        // the boundary (1 step), at most 4 steps per turn, the same position is ignored; mode 1 reverses it.
        val langkah = ArrayList<Int>()
        PttBridge.dialListener = { langkah += it }
        fun knob(vararg p: Int): List<Int> {
            langkah.clear(); for (x in p) KnobDial.handle(app, Intent(KnobDial.ACTION).putExtra("channel", x)); return langkah.toList()
        }
        knob(0, 15)                                   // range 0..15 seen
        assertEquals(listOf(1), knob(0))              // 15 -> 0: crossing the boundary forward
        assertEquals(listOf(1, 1), knob(2))
        assertEquals(listOf(-1), knob(1, 1))
        assertEquals(listOf(1, 1, 1, 1), knob(7))     // +6 capped at 4
        ChannelStorage.saveKnobMode(app, 1)
        assertEquals(listOf(-1), knob(8))
        PttBridge.dialListener = null
    }
}
