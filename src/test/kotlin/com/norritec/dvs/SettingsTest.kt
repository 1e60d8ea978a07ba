/*
 * Robolectric UI tests for the Profil tab's radio settings, the Mini screen mode and the
 * light/dark/system theme, all driven through Harness on a 360x640dp screen with native graphics.
 * Each test launches MainActivity, taps visible labels, then checks saved settings, the running
 * service and window state. recreated follows an ActivityController across Activity.recreate() and
 * returns the new instance, so later taps never reach the destroyed one. assertReadable walks the
 * visible view tree and fails with every text whose colour contrast or height is too low.
 * NAME_ASCENDING ordering with a/b/c prefixes fixes the order the tests run in.
 */
package com.norritec.dvs

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import com.norritec.dvs.Harness.frag
import com.norritec.dvs.Harness.idle
import com.norritec.dvs.Harness.key
import com.norritec.dvs.Harness.tap
import com.norritec.dvs.audio.RogerBeep
import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.service.RadioServiceMini
import com.norritec.dvs.service.RadioServiceNormal
import com.norritec.dvs.ui.ChannelHomeFragment
import com.norritec.dvs.ui.RadioMiniTgFragment
import com.norritec.dvs.ui.SettingsMiniFragment
import com.norritec.dvs.ui.SettingsNormalFragment
import com.norritec.dvs.ui.Tema
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 13 (tab Profil: kartu ProfilSection + setelan radio) dan job 26 (tema gelap/terang/sistem). */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SettingsTest {
    /**
     * Getters rather than stored values, so each access reads Harness's current app and stand
     * instead of whatever existed when the test instance was built.
     */
    private val app get() = Harness.app
    private val refl get() = Harness.stand.reflector

    /** Activity.recreate() lewat controller: tunggu instance baru dengan fragmen terpasang. */
    private fun recreated(c: ActivityController<MainActivity>, old: MainActivity): MainActivity {
        // Fails unless, within waitFor's default limit, the controller holds a different activity
        // that already has a fragment attached.
        assertTrue(Harness.waitFor { c.get() !== old && frag(c.get()) != null })
        Harness.waitFor(500)   // the ProfilSection theme calls recreate twice
        return c.get()
    }

    /**
     * Keterbacaan tiap teks yang tampil di bawah [root] (huruf asli, GraphicsMode NATIVE): kontras warna teks
     * terhadap latar terdekatnya minimal 3:1 dan ruang isi cukup untuk satu baris teks.
     */
    private fun assertReadable(root: View, where: String) {
        fun lum(c: Int) = Color.luminance(c).toDouble()
        // Walks up the parents to the first ColorDrawable, or GradientDrawable with a colour, and
        // uses that as the text's background; a GradientDrawable without a colour is skipped; if
        // no ancestor has one, Tema.bg() is the fallback.
        fun latar(v: View): Int {
            var p: View? = v
            while (p != null) {
                when (val b = p.background) {
                    is ColorDrawable -> return b.color
                    is GradientDrawable -> b.color?.let { return it.defaultColor }
                }
                p = p.parent as? View
            }
            return Tema.bg()
        }
        val buruk = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) {
                // Sorting puts the lighter colour first, so the ratio does not depend on whether
                // text or background is lighter.
                val (hi, lo) = listOf(lum(v.currentTextColor), lum(latar(v))).sortedDescending()
                val ruang = v.height - v.compoundPaddingTop - v.compoundPaddingBottom
                // Contrast is (brighter + 0.05) / (darker + 0.05) on relative luminance; white on
                // black gives 1.05 / 0.05 = 21, and anything under 3 fails. The room check fails
                // when padding leaves less than 90% of one line height; only the first line of the
                // text is recorded.
                if ((hi + 0.05) / (lo + 0.05) < 3.0 || ruang < v.lineHeight * 0.9) buruk += "'${v.text.lines()[0]}'"
            }
            // Recursion stops at views that are not shown, so hidden subtrees are never checked.
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        assertTrue("$where tidak terbaca: $buruk", buruk.isEmpty())
    }

    @Test fun aProfilTabPttKeyCaptureTxLevelTonesAndScreenTimeout() {
        Harness.toneMic()
        val a = Harness.launchLoggedIn()
        val svc = a.radioService as RadioServiceNormal
        tap(a, "Profil")
        assertTrue(frag(a) is SettingsNormalFragment)
        val t = Harness.texts(a)
        for (s in listOf("YB0AAA", "Portal radionet.example", "Tampilan", "Mode Talkgroup (beta)", "PENGATURAN RADIO",
                "Mode Layar", "Tombol PTT", "Audio", "Pemrosesan Suara", "Dial & Knob", "Layar & Log"))
            assertTrue("tidak tampil: $s", s in t)

        // PTT key: "Atur" captures the next key press; that key then becomes PTT and transmits.
        val code = KeyEvent.KEYCODE_F9
        tap(a, "Atur")
        Harness.press(a, code)
        Harness.waitFor(500)
        assertEquals(code, ChannelStorage.loadPttKeyCode(app))
        assertTrue(Harness.texts(a).any { it.startsWith("Tombol: ") && it.contains("($code)") })
        val f0 = refl.framesFrom("YB0AAA")
        a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code))
        // More than 10 new frames from YB0AAA at the reflector counts as transmitting.
        assertTrue("PTT tidak memancar", Harness.waitFor(8000) { refl.framesFrom("YB0AAA") > f0 + 10 })
        a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code))
        // After key up, the station must stop being listed as talking.
        assertTrue(Harness.waitFor(8000) { refl.online(null, null).none { it.callsign == "YB0AAA" && it.talking } })

        // TX level: the slider saves the value and applies it to the running service's audio engine.
        val lbl = Harness.find(a.window.decorView, TextView::class.java) { it.text.startsWith("Level TX: ") }!!
        val p = lbl.parent as ViewGroup
        (p.getChildAt(p.indexOfChild(lbl) + 1) as SeekBar).progress = 150
        assertEquals("Level TX: 150%", lbl.text.toString())
        assertEquals(1.5f, svc.audioEngine.txGain, 0.001f)

        // Roger tone: the choice in the dialog is saved, the button label follows, and the next TX intro PCM changes.
        tap(a, "Nada intro: ${RogerBeep.introOptions.first { it.key == ChannelStorage.loadIntroSound(app) }.label}  ▾")
        Harness.pick("Intro 5")
        Harness.dialogs().last().dismiss(); Harness.waitFor(100)
        assertEquals("intro_5", ChannelStorage.loadIntroSound(app))
        assertTrue("Nada intro: Intro 5  ▾" in Harness.texts(a))
        // Option index 5 is expected to be the "Intro 5" picked above.
        assertTrue(RogerBeep.introPcm(app)!!.contentEquals(RogerBeep.pcmFor(app, RogerBeep.introOptions[5])!!))

        // 30-second screen timeout: the Radio tab keeps the screen on, and 30 s without a touch -> released.
        tap(a, "30 detik")
        assertEquals(30, ChannelStorage.loadScreenTimeoutSeconds(app))
        tap(a, "Channel")
        assertTrue(frag(a) is ChannelHomeFragment)
        fun on() = a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        assertTrue(on())
        // Timeline: 20 s idle, a touch, then 20 s more keeps the screen on because only 20 s have
        // passed since the touch; 11 s more makes 31 s, which is over the 30 s limit, so the flag
        // is cleared.
        idle(20_000)
        Harness.touch(frag(a)!!.view!!, MotionEvent.ACTION_DOWN)
        idle(20_000); assertTrue("sentuhan tidak memperpanjang", on())
        idle(11_000); assertFalse(on())
    }

    @Test fun bScreenModeMiniRecreatesIntoMiniHome() {
        // The light theme is saved first so that the later dark assertion shows that Mini mode
        // overrides the saved choice.
        Tema.saveMode(app, "terang")
        val c = Harness.launchPastGate()
        var a = c.get()
        val lama = a.radioService as RadioServiceNormal
        // Waiting for registration ensures the old service was really connected, so the cleared
        // fields below show it was torn down.
        assertTrue(Harness.waitFor(15_000) { lama.registeredNow })
        tap(a, "Profil")
        tap(a, "Mini")
        a = recreated(c, a)
        assertTrue(frag(a) is RadioMiniTgFragment)
        assertTrue(Harness.waitFor { a.radioService is RadioServiceMini })
        // The old Normal service is disconnected, so the station is not connected twice.
        assertTrue(lama.activeProfile == null && lama.client == null && lama.norritecBridgeClient == null)
        assertFalse("Mode Mini selalu gelap", Tema.isLight())
        tap(a, "☰  MENU")
        Harness.pick("Pengaturan")
        assertTrue(frag(a) is SettingsMiniFragment)
        assertTrue(Harness.texts(a).containsAll(listOf("Layar Mini", "Tombol Gulir", "Tombol PTT")))
        assertReadable(frag(a)!!.view!!, "Profil Mini")
        // Mini orientation (free by default): Potret is locked after the recreate, which stays in the Mini settings.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
        tap(a, "Potret")
        a = recreated(c, a)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        assertTrue(frag(a) is SettingsMiniFragment)
    }

    @Test fun cThemeLightDarkSystem() {
        Tema.saveMode(app, "terang")
        // The callback checks readability of the loading screen before the gate is passed.
        val c = Harness.launchPastGate { assertReadable(it.window.decorView, "Layar loading terang") }
        var a = c.get()
        // Reads the fragment root's solid background colour, which tells the light and dark themes
        // apart.
        fun bg(a: MainActivity) = (frag(a)!!.view!!.background as ColorDrawable).color
        tap(a, "Profil")
        assertTrue(Tema.isLight()); assertEquals(Color.parseColor("#F3F5F9"), bg(a))
        assertReadable(frag(a)!!.view!!, "Profil terang")
        tap(a, "Tema Gelap")
        a = recreated(c, a)
        assertFalse(Tema.isLight()); assertEquals(Color.parseColor("#12141A"), bg(a))
        assertReadable(frag(a)!!.view!!, "Profil gelap")
        // "Ikuti Sistem" makes the theme follow the configuration: light while the qualifiers lack
        // night mode.
        tap(a, "Ikuti Sistem")
        a = recreated(c, a)
        assertTrue(Tema.isLight())
        // Adding the night qualifier and recreating must switch to the dark colours without any
        // new setting being saved.
        RuntimeEnvironment.setQualifiers("+night")
        c.recreate(); a = c.get(); Harness.waitFor(300)
        assertFalse(Tema.isLight()); assertEquals(Color.parseColor("#12141A"), bg(a))
    }
}
