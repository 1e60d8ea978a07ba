package com.norritec.dvs

import android.content.Intent
import android.view.KeyEvent
import android.view.MotionEvent
import com.norritec.dvs.Harness.idle
import com.norritec.dvs.Harness.key
import com.norritec.dvs.Harness.me
import com.norritec.dvs.Harness.touch
import com.norritec.dvs.audio.RogerBeep
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.input.PttAccessibilityService
import com.norritec.dvs.service.RadioServiceNormal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** Job 7: PTT dari tombol layar, tombol fisik, aksesibilitas, broadcast vendor dan tombol media; aturan PTT. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PttTest {
    private val refl get() = Harness.stand.reflector
    private val app get() = Harness.app
    private var svc: RadioServiceNormal? = null
    private fun talking() = me()?.talking == true
    private fun frames() = refl.framesFrom("YB0AAA")
    private fun banner(a: MainActivity, s: String) = Harness.texts(a).any { it.startsWith("● $s") }

    /** Setelan lewat penyimpanan yang sama dengan layar Setting (ChannelStorage.saveSettings). */
    private fun simpan(ptt: Int = ChannelStorage.loadPttKeyCode(app), toggle: Boolean = ChannelStorage.loadPttToggleMode(app)) =
        ChannelStorage.saveSettings(app, ChannelStorage.loadAudioStreamIsMusic(app), ptt, ChannelStorage.loadTxLevel(app),
            ChannelStorage.loadRxLevel(app), ChannelStorage.loadRogerLevel(app), ChannelStorage.loadShowPttButton(app), toggle,
            ChannelStorage.loadIntroSound(app), ChannelStorage.loadOutroSound(app))

    private fun start(): MainActivity = Harness.launchConnected().also { svc = it.radioService as RadioServiceNormal }

    @After fun putus() { svc?.disconnectAll() }

    /** Satu siklus TX lewat [down]/[up]: nada sampai di reflector, lalu TX berhenti. */
    private fun cycle(name: String, down: () -> Unit, up: () -> Unit) {
        val f0 = frames()
        down()
        assertTrue("$name: TX tidak mulai", Harness.waitFor(8000) { talking() && frames() > f0 + 10 })
        up()
        assertTrue("$name: TX tidak berhenti", Harness.waitFor(8000) { !talking() })
    }

    @Test fun pttFromEverySourceSendsToneFramesWithRogerBeeps() {
        ChannelStorage.saveHyteraBroadcastPtt(app, true)   // read when the service is created
        Harness.toneMic(8000.0)
        val a = start()
        val s = svc!!
        val levels = ArrayList<Int>()
        val prev = s.onTxLevel
        s.onTxLevel = { l -> synchronized(levels) { levels += l }; prev?.invoke(l) }

        // On-screen PTT button: hold -> roger intro + tone, release -> roger outro, then done.
        val ptt = Harness.pttButton(a)
        val f0 = frames()
        touch(ptt, MotionEvent.ACTION_DOWN)
        val intro = (RogerBeep.introPcm(app)!!.size + 319) / 320
        assertTrue(Harness.waitFor(10_000) { frames() >= f0 + intro + 25 })
        assertTrue(talking())
        assertEquals("●  TRANSMITTING...", ptt.text.toString())
        // A tone of 8000/32767 = 24 % of full scale x the default TX level of 30 % = ~7 (the default EQ chain adds +-2 dB).
        val lv = synchronized(levels) { levels.toList() }
        assertTrue("level TX $lv", lv.isNotEmpty() && lv.last() in 5..10)
        touch(ptt, MotionEvent.ACTION_UP)
        val fUp = frames()
        assertTrue(Harness.waitFor(10_000) { !talking() })
        val outro = (RogerBeep.outroPcm(app)!!.size + 319) / 320
        assertTrue("roger outro ${frames() - fUp} < $outro", frames() - fUp >= outro)
        assertEquals("🎙  PTT", ptt.text.toString())

        // A hardware key (its code from Setting) through MainActivity.
        val code = KeyEvent.KEYCODE_F9
        simpan(ptt = code); a.updatePttKeyCode(code)
        cycle("tombol fisik", { a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code)) },
            { a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code)) })

        // Accessibility service: the system calls onKeyEvent (protected) with the same key.
        val a11y = Robolectric.buildService(PttAccessibilityService::class.java).create().get()
        val onKey = PttAccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
            .apply { isAccessible = true }
        cycle("aksesibilitas", { assertEquals(true, onKey.invoke(a11y, key(KeyEvent.ACTION_DOWN, code))) },
            { assertEquals(true, onKey.invoke(a11y, key(KeyEvent.ACTION_UP, code))) })

        // Vendor broadcasts: VendorPttReceiver and the service's own PTT_DOWN/PTT_UP receiver.
        for ((d, u) in listOf("com.android.ptt.key.down" to "com.android.ptt.key.up",
                "android.intent.action.PTT_DOWN" to "android.intent.action.PTT_UP"))
            cycle(d, { app.sendBroadcast(Intent(d).setPackage(app.packageName)) },
                { app.sendBroadcast(Intent(u).setPackage(app.packageName)) })

        // Media button (headset): the system delivers a MEDIA_BUTTON intent to the service, which passes it on to MediaSession.
        fun media(action: Int) = s.onStartCommand(Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, key(action, code)), 0, 1)
        cycle("tombol media", { media(KeyEvent.ACTION_DOWN) }, { media(KeyEvent.ACTION_UP) })
    }

    @Test fun pttRulesDebounceToggleBusyTimeoutLockout() {
        Harness.toneMic(8000.0)
        val a = start()
        val s = svc!!
        val code = KeyEvent.KEYCODE_F9
        simpan(ptt = code); a.updatePttKeyCode(code)

        // Hardware key debounce: a quick release-press (< 300 ms) and auto-repeat stay one TX; a release > 300 ms stops it.
        a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code)); assertTrue(s.txActiveNow)
        a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code)); idle(200); assertTrue(s.txActiveNow)
        a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code)); idle(400); assertTrue(s.txActiveNow)
        a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code, repeat = 1))
        a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code)); idle(250); assertTrue(s.txActiveNow)
        idle(100); assertFalse(s.txActiveNow)
        assertTrue(Harness.waitFor(8000) { !talking() })

        // While another station is talking, a PTT press is refused with a message and there is no TX.
        val ptt = Harness.pttButton(a)
        val budi = Harness.stand.accounts.byCall("YC1BBB")!!
        val rx = refl.transmit(55555, 555, budi, List(150) { ByteArray(40) })
        assertTrue(Harness.waitFor(5000) { s.currentCallerInfo?.callsign == "YC1BBB" })
        touch(ptt, MotionEvent.ACTION_DOWN)
        assertFalse(s.txActiveNow)
        touch(ptt, MotionEvent.ACTION_UP)
        assertTrue(banner(a, "Tunggu, (YC1BBB) sedang bicara"))
        rx.join()
        assertTrue(Harness.waitFor(5000) { s.currentCallerInfo == null })

        // Toggle mode: press+release = start, press again = stop; a toggle TX is stopped after 120 s
        // and the mode is set back to Normal.
        simpan(toggle = true)
        touch(ptt, MotionEvent.ACTION_DOWN); touch(ptt, MotionEvent.ACTION_UP)
        assertTrue(s.txActiveNow && Harness.waitFor(8000) { talking() })
        touch(ptt, MotionEvent.ACTION_DOWN); touch(ptt, MotionEvent.ACTION_UP)
        assertFalse(s.txActiveNow)
        assertTrue(Harness.waitFor(8000) { !talking() })
        touch(ptt, MotionEvent.ACTION_DOWN); touch(ptt, MotionEvent.ACTION_UP)
        assertTrue(s.txActiveNow)
        idle(119_000); assertTrue(s.txActiveNow)
        idle(1_500); assertFalse(s.txActiveNow)
        assertTrue(banner(a, "TX mode Toggle melebihi 120 detik"))
        assertFalse(ChannelStorage.loadPttToggleMode(app))

        // 7-minute time-out: disconnect and lock for 1 hour; connecting is refused while locked and allowed again afterwards.
        assertTrue(Harness.waitFor(8000) { s.registeredNow })
        touch(ptt, MotionEvent.ACTION_DOWN)
        idle(7 * 60_000L - 1_000); assertTrue(s.txActiveNow)
        idle(2_000)
        assertFalse(s.txActiveNow)
        assertTrue(banner(a, "PTT macet >7 menit -- koneksi diputus & terkunci selama 1 jam."))
        assertEquals(null, s.activeProfile)
        touch(ptt, MotionEvent.ACTION_UP)
        val until = ChannelStorage.loadPttLockoutUntil(app)
        assertTrue(until - System.currentTimeMillis() in 3_590_000L..3_600_000L)
        s.connectToChannel(ChannelRepository.channels[0])
        assertTrue(banner(a, "Terkunci akibat PTT macet >7 menit -- coba lagi dalam 60 menit."))
        assertEquals(null, s.activeProfile)
        ChannelStorage.savePttLockoutUntil(app, until - 3_600_000L)   // one hour has passed
        val since = me()?.since ?: 0L
        s.connectToChannel(ChannelRepository.channels[0])
        assertTrue(Harness.waitFor(15_000) { s.registeredNow && (me()?.since ?: 0L) > since })
    }
}
