package com.norritec.dvs

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.Spinner
import android.graphics.drawable.ColorDrawable
import com.norritec.dvs.Harness.app
import com.norritec.dvs.Harness.frag
import com.norritec.dvs.Harness.launchRegistered
import com.norritec.dvs.Harness.pick
import com.norritec.dvs.Harness.stand
import com.norritec.dvs.Harness.texts
import com.norritec.dvs.Harness.toneOpus
import com.norritec.dvs.Harness.waitFor
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.data.TalkgroupRepository
import com.norritec.dvs.data.UserProfile
import com.norritec.dvs.service.RadioServiceMini
import com.norritec.dvs.service.RadioServiceNormal
import com.norritec.dvs.ui.ChannelHomeFragment
import com.norritec.dvs.ui.RadioFragment
import com.norritec.dvs.ui.RadioMiniFragment
import com.norritec.dvs.ui.RadioMiniTgFragment
import com.norritec.dvs.ui.TalkgroupFragment
import com.norritec.dvs.ui.Tema
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

/** Mode Mini (layar TG dan klasik, tombol, kunci tombol) dan layar radio klasik / mode lebar. */
@RunWith(AppRunner::class)
class MiniClassicTest {

    @Test fun miniTgScreenStepsKeysMenuPttKeyLockAndPowerOff() {
        ChannelStorage.saveScreenMode(app, "mini")
        Harness.toneMic()
        val t0 = System.currentTimeMillis()
        val a = launchRegistered()
        val s = a.radioService as RadioServiceMini
        assertTrue(frag(a) is RadioMiniTgFragment)
        assertTrue(texts(a).toString(), waitFor { "TG 555" in texts(a) && texts(a).any { it.startsWith("● Terdaftar") } })
        assertTrue(terdaftar("YB0AAA", 55555, "diva-mni", t0))

        // ▲ / ▼ step to the next/previous channel (the TG changes with it).
        tekan(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(waitFor { s.activeProfile?.talkgroup == 51990 && s.registeredNow && "TG 51990" in texts(a) })
        tekan(a, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(waitFor { s.activeProfile?.talkgroup == 555 && s.registeredNow && "TG 555" in texts(a) })

        // OK opens the menu, and each item opens its own dialog.
        tekan(a, KeyEvent.KEYCODE_DPAD_CENTER)
        pick("Daftar Talkgroup")
        assertTrue(waitFor { "FAVORIT" in texts(a) })
        Harness.dialogs().forEach { it.dismiss() }
        tekan(a, KeyEvent.KEYCODE_DPAD_CENTER)
        pick("Catat QSO cepat")
        assertTrue(waitFor { "Log QSO" in texts(a) })
        Harness.dialogs().forEach { it.dismiss() }

        // The device PTT key (saved the way the key catcher in the settings saves it) transmits.
        a.updatePttKeyCode(KeyEvent.KEYCODE_F1)
        val f0 = stand.reflector.framesFrom("YB0AAA")
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1))
        assertTrue(waitFor { s.txActiveNow && "●  TX" in texts(a) && stand.reflector.framesFrom("YB0AAA") > f0 + 10 })
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1))
        assertTrue(waitFor { !s.txActiveNow })

        // Key lock: a long OK press locks; ▲ and a short OK are held back while PTT still works; another long press unlocks.
        tahanOk(a)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("🔒 Tombol terkunci. PTT dan volume tetap aktif."))
        tekan(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("🔒 Tombol terkunci. Tekan lama OK untuk membuka.", ShadowToast.getTextOfLatestToast())
        tekan(a, KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor(500)
        assertEquals(555, s.activeProfile?.talkgroup)
        assertTrue(Harness.dialogs().isEmpty())
        val f1 = stand.reflector.framesFrom("YB0AAA")
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1))
        assertTrue(waitFor { stand.reflector.framesFrom("YB0AAA") > f1 + 10 })
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1))
        assertTrue(waitFor { !s.txActiveNow })
        tahanOk(a)
        assertEquals("🔓 Tombol terbuka.", ShadowToast.getTextOfLatestToast())
        tekan(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(waitFor { s.activeProfile?.talkgroup == 51990 })

        // Back asks whether to switch the radio off; Ya disconnects, closes the app and kills the process.
        tekan(a, KeyEvent.KEYCODE_BACK)
        assertTrue(waitFor { "Matikan radio?" in texts(a) })
        Harness.top().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { a.isFinishing && s.activeProfile == null && ShadowProcess.wasKilled(android.os.Process.myPid()) })
    }

    @Test fun miniClassicScreenPicksChannelFromNumberRow() {
        ChannelStorage.saveScreenMode(app, "mini")
        TalkgroupRepository.saveClassicMini(app, true)
        val t0 = System.currentTimeMillis()
        val a = launchRegistered()
        val s = a.radioService as RadioServiceMini
        assertTrue(frag(a) is RadioMiniFragment)
        assertTrue(waitFor { "K2PI Nasional" in texts(a) && "TERHUBUNG" in texts(a) })
        assertTrue(Harness.click(a, "3"))
        assertTrue(waitFor { s.activeProfile?.name == "SIDGAB Nasional" && s.registeredNow && "SIDGAB Nasional" in texts(a) && "TERHUBUNG" in texts(a) })
        assertTrue(terdaftar("YB0AAA", 55999, "diva-mni", t0))
        s.disconnectAll()
    }

    @Test fun classicRadioScreenCallerLevelStepProfileSwitchPttAndWideHome() {
        TalkgroupRepository.saveClassicRadio(app, true)
        Harness.toneMic()
        val t0 = System.currentTimeMillis()
        val a = launchRegistered()
        val s = a.radioService as RadioServiceNormal
        val f = frag(a) as RadioFragment
        assertTrue(waitFor { "CH 01/37" in texts(a) && "TERHUBUNG" in texts(a) && "K2PI Nasional" in texts(a) })

        // A transmitter on the stand-in puts the caller on the LCD and lights the level meter.
        val meter = Harness.find(f.view!!, LinearLayout::class.java) { it.childCount == 50 }!!
        val t = stand.reflector.transmit(55555, 555, stand.accounts.byCall("YC1BBB")!!, toneOpus(60))
        assertTrue(texts(a).toString(), waitFor { "●  ON AIR  YC1BBB · Budi Santoso" in texts(a) && menyala(meter) > 0 })
        t.join()
        assertTrue(waitFor { "TERHUBUNG" in texts(a) })

        // ◀ goes to the previous dial channel (wrapping around to the last one) and reconnects.
        assertTrue(Harness.click(a, "◀"))
        assertTrue(waitFor { "CH 37/37" in texts(a) && s.activeProfile?.name == "PARROT" && s.registeredNow })
        assertTrue(terdaftar("YB0AAA", 51990, "diva-nrm", t0))

        // The profile spinner (two profiles) switches this channel's profile and reconnects as YC1BBB.
        assertTrue(ChannelRepository.addProfile(UserProfile("YC1BBB", "budi-0002", 5101002)))
        val sp = Harness.find(f.view!!, Spinner::class.java) { true }!!
        assertTrue(waitFor { sp.adapter?.count == 2 && sp.selectedItemPosition == 0 })
        waitFor(300)
        sp.setSelection(1)
        assertTrue(waitFor { ChannelRepository.channels[36].profileIndex == 1 && s.registeredNow && terdaftar("YC1BBB", 51990, "diva-nrm", t0) })

        // The on-screen hold-to-talk PTT transmits while it is held.
        val ptt = Harness.pttButton(a)
        val f0 = stand.reflector.framesFrom("YC1BBB")
        Harness.touch(ptt, MotionEvent.ACTION_DOWN)
        assertTrue(waitFor { ptt.text == "●  TRANSMITTING..." && stand.reflector.framesFrom("YC1BBB") > f0 + 10 })
        Harness.touch(ptt, MotionEvent.ACTION_UP)
        assertTrue(waitFor { !s.txActiveNow && ptt.text == "🎙  PTT" })
        ChannelRepository.updateChannel(36, ChannelRepository.channels[36].copy(profileIndex = 0))
        ChannelRepository.deleteProfile(1)

        // Home screen: classic is always RadioFragment; wide mode is TalkgroupFragment with beta on, otherwise RadioFragment.
        TalkgroupRepository.saveClassicRadio(a, false)
        ChannelStorage.saveScreenMode(a, "lebar")
        TalkgroupRepository.saveBetaEnabled(a, true)
        assertTrue(a.defaultRadioFragment() is TalkgroupFragment)
        // A TG home screen that is not connected yet connects by itself (to the last front channel: K2PI).
        s.disconnectAll()
        a.goToRadioScreen()
        assertTrue(waitFor(15_000) { frag(a) is TalkgroupFragment && s.registeredNow && texts(a).any { it.startsWith("TG 555 · K2PI") } })
        TalkgroupRepository.saveBetaEnabled(a, false)
        assertTrue(a.defaultRadioFragment() is RadioFragment)
        a.goToRadioScreen()
        assertTrue(waitFor { frag(a) is RadioFragment && "CH 01/37" in texts(a) })
        ChannelStorage.saveScreenMode(a, "normal")
        assertTrue(a.defaultRadioFragment() is ChannelHomeFragment)
        TalkgroupRepository.saveClassicRadio(a, true)
        assertTrue(a.defaultRadioFragment() is RadioFragment)
        s.disconnectAll()
    }

    /** Stasiun [call] login di [port] dengan tag aplikasi [tag] sejak [sejak] (bukan sisa uji sebelumnya). */
    private fun terdaftar(call: String, port: Int, tag: String, sejak: Long) =
        stand.reflector.online(port, null).any { it.callsign == call && it.device.startsWith(tag) && it.since >= sejak }

    private fun tekan(a: MainActivity, code: Int) { Harness.press(a, code); waitFor(100) }

    /** Tekan lama OK (lebih dari 1 detik). */
    private fun tahanOk(a: MainActivity) {
        val n = ShadowToast.shownToastCount()
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        check(waitFor(3_000) { ShadowToast.shownToastCount() > n })
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
    }

    private fun menyala(meter: LinearLayout) =
        (0 until meter.childCount).count { (meter.getChildAt(it).background as? ColorDrawable)?.color != Tema.surface2() }
}
