package com.norritec.dvs

import com.norritec.dvs.audio.TxBassKin
import com.norritec.dvs.audio.TxEchoKin
import com.norritec.dvs.audio.TxLeveler
import com.norritec.dvs.audio.TxLimiterNormal
import com.norritec.dvs.audio.TxPitchKin
import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.service.RadioServiceNormal
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt

/** Issue 8: jalur TX mesin audio (frame 320 byte, level, EQ 5-band dari setelan) dan efek TX. */
@RunWith(AppRunner::class)
class AudioFxTest {
    private fun tone(amp: Double, hz: Double, frame: Int) =
        ShortArray(160) { (amp * sin(2 * PI * hz * (frame * 160 + it) / 8000.0)).toInt().toShort() }
    private fun tones(n: Int, amp: Double = 8000.0, hz: Double = 1000.0) = List(n) { tone(amp, hz, it) }
    private fun rms(f: ShortArray) = sqrt(f.sumOf { it.toDouble() * it } / f.size)
    private fun peak(f: ShortArray) = f.maxOf { abs(it.toInt()) }
    private fun run(fx: (ShortArray) -> Unit, input: List<ShortArray>) = input.map { it.copyOf().also(fx) }
    private fun same(fx: (ShortArray) -> Unit, input: List<ShortArray>) =
        run(fx, input).zip(input).all { (o, i) -> o.contentEquals(i) }

    @Test fun captureSends320ByteFramesFollowingToneAndEq5FromSettings() {
        val app = Harness.app
        val svc = Robolectric.buildService(RadioServiceNormal::class.java).create().get()
        val eng = svc.audioEngine
        /** Rekam [n] frame dari mikrofon nada lewat mesin; kembalikan frame apa adanya. */
        fun capture(amp: Double, n: Int = 30): List<ByteArray> {
            Harness.toneMic(amp)
            val got = ArrayList<ByteArray>()
            eng.startCapture { f -> synchronized(got) { got += f.copyOf() } }
            assertTrue(Harness.waitFor(10_000) { synchronized(got) { got.size >= n } })
            eng.stopCapture()
            return got
        }
        fun level(fr: List<ByteArray>) = fr.drop(10).map { b ->
            val s = ShortArray(160); ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s); rms(s)
        }.sorted().let { it[it.size / 2] }

        svc.applySettings()
        val keras = capture(8000.0)
        assertTrue(keras.all { it.size == 320 })
        // A tone of 8000 (rms 5657) times the default TX level of 30 %, through the default voice EQ (-1.4 dB at 1 kHz).
        val lk = level(keras)
        assertTrue("rms $lk", lk in 1250.0..1700.0)
        val rasio = lk / level(capture(2000.0))
        assertTrue("rasio $rasio", rasio in 3.6..4.4)

        // The 5-band EQ from the settings: all 0 equals the flat 3-band EQ; Mid +10 dB makes the 1 kHz tone louder.
        eng.setTxEq(0, 0, 0)
        val datar3 = level(capture(8000.0))
        ChannelStorage.saveTxEq5(app, IntArray(5)); svc.applySettings()
        val nol5 = level(capture(8000.0))
        assertTrue("$nol5 vs $datar3", abs(nol5 / datar3 - 1) < 0.03)
        ChannelStorage.saveTxEq5(app, intArrayOf(0, 0, 10, 0, 0)); svc.applySettings()
        val mid5 = level(capture(8000.0))
        assertTrue("$mid5 vs $nol5", mid5 > nol5 * 1.5)
    }

    @Test fun txEffectsPassFramesAtDefaultAndChangeThemWhenSet() {
        val suara = tones(20)

        // Limiter: below the ceiling nothing changes; a full-scale peak is held at ~0.95 FS, then the gain recovers within 200 ms.
        val lim = TxLimiterNormal()
        assertTrue(same(lim::process, suara))
        val keras = tone(32767.0, 1000.0, 0).also(lim::process)
        assertTrue(peak(keras) <= 31130)
        run(lim::process, suara.take(10))
        assertArrayEquals(suara[0], suara[0].copyOf().also(lim::process))

        // Leveler: 0 % is off; 80 % changes the voice level but does not lift background noise (-70 dBFS).
        val lev = TxLeveler()
        assertTrue(same(lev::process, suara))
        lev.setPercent(80); lev.reset()
        assertTrue(!same(lev::process, suara))
        lev.reset()
        assertTrue(same(lev::process, tones(20, amp = 10.0)))

        // Bass: 0 dB is off; +9 dB makes a 100 Hz tone louder.
        val bass = TxBassKin()
        val rendah = tones(20, hz = 100.0)
        assertTrue(same(bass::process, rendah))
        bass.setBassDb(9)
        assertTrue(rms(run(bass::process, rendah).last()) > 2.2 * rms(rendah.last()))

        // Pitch: 100 % is off; 140 % raises the pitch ~1.4x (counted by zero crossings) and keeps the frame length.
        val pitch = TxPitchKin()
        val nada = tones(40, hz = 500.0)
        assertTrue(same(pitch::process, nada))
        pitch.setPercent(140); pitch.reset()
        fun nol(fr: List<ShortArray>) = fr.drop(10).flatMap { it.toList() }.zipWithNext().count { (x, y) -> (x < 0) != (y < 0) }
        val naik = nol(run(pitch::process, nada)).toDouble() / nol(nada)
        assertTrue("rasio pitch $naik", naik in 1.25..1.55)

        // Echo: 0 % is off; 60 % gives a 210 ms echo: the first 10 frames pass unchanged, later ones change, and the tail is heard in the silence.
        val echo = TxEchoKin()
        assertTrue(same(echo::process, suara))
        echo.setPercent(60); echo.reset()
        val out = run(echo::process, suara + List(10) { ShortArray(160) })
        assertTrue((0 until 10).all { out[it].contentEquals(suara[it]) })
        assertTrue((11 until 20).none { out[it].contentEquals(suara[it]) })
        assertTrue(peak(out[22]) > 1000)
    }
}
