/*
 * Handles knob broadcasts that carry an absolute position in an Int extra. Each broadcast is
 * logged. It then either answers a pending capture from settings, jumps directly to a channel in
 * mode 2, or turns the change from the previous position into dial steps. Those steps go to the UI
 * listener or to DialStepper.step. The positions seen so far are kept in the object to estimate
 * the range and detect wraparound.
 */
package com.norritec.dvs.input

import android.content.Context
import android.content.Intent
import android.util.Log

import com.norritec.dvs.data.ChannelStorage

/**
 * Dial digital lewat broadcast [ACTION]. Posisi knob dibaca dari extra Int
 * yang tersimpan; selama terkonfigurasi, KEY_ENCODER diabaikan (mode [configured]).
 *
 * Intent extras mentah dicatat ke logcat tag "NORRITEC-Knob" untuk diagnosis.
 */
object KnobDial {
    const val ACTION = "com.android.knobkey.channel"
    private const val TAG = "NORRITEC-Knob"

    /**
     * Ekstra posisi: cari Int pada intent — kandidat pertama "channel".
     * Dipakai untuk tangkap-otomatis (PttBridge.knobCapture).
     */
    fun posisiKey(i: Intent): String? {
        val ex = i.extras ?: return null
        // Only extras holding an Int qualify; "channel" is preferred, and otherwise the first key
        // in key-set order is used.
        val kandidat = ex.keySet().filter { ex.get(it) is Int }
        return if ("channel" in kandidat) "channel" else kandidat.firstOrNull()
    }

    /** Ringkasan satu baris untuk diagnosis: `com.android.knobkey.channel [channel=2, key=channel]`. */
    fun describe(i: Intent): String {
        val extra = i.extras?.let { b ->
            if (b.isEmpty) "tanpa extras"
            else b.keySet().sorted().joinToString(", ") { "$it=${b.get(it)}" }
        } ?: "tanpa extras"
        return "${i.action} [$extra]"
    }

    fun configured(ctx: Context): Boolean = ChannelStorage.loadKnobKey(ctx).isNotEmpty()

    /** Olah satu broadcast knob: tangkap-otomatis, lompat posisi, atau stepping. */
    fun handle(ctx: Context, i: Intent) {
        val desc = describe(i)
        Log.d(TAG, "broadcast: $desc")

        /* Tangkap-otomatis (Setting): key posisi = field Int pada intent itu sendiri. */
        PttBridge.knobCapture?.let { cb ->
            PttBridge.knobCapture = null
            // The capture is one-shot: it is cleared before it is invoked, and it receives an
            // empty key when the intent has no Int extra.
            cb.invoke(posisiKey(i) ?: "", desc)
            return
        }
        val key = ChannelStorage.loadKnobKey(ctx)
        if (key.isEmpty()) return
        // Broadcasts that lack the saved key, or whose value under it is not an Int, are ignored.
        val pos = i.extras?.get(key) as? Int ?: return

        if (pos > maxSeen) maxSeen = pos
        if (pos < minSeen) minSeen = pos
        val mode = ChannelStorage.loadKnobMode(ctx)
        val app = ctx.applicationContext
        if (mode == 2) {
            // The offset is 1 once every seen position is at least 1, and otherwise the lowest
            // seen position. So a knob counting from 1 maps position 1 to dial entry 0, and a knob
            // counting from 0 maps 0 to 0.
            DialStepper.goTo(app, PttBridge.active, pos - minOf(minSeen, 1))
            lastPos = pos
            return
        }
        /* Mode stepping: arah dari selisih posisi; mode 1 membalik arah. */
        val prev = lastPos
        lastPos = pos
        if (prev == Int.MIN_VALUE || prev == pos) return   // anchor / noise
        val raw = pos - prev
        val total = maxOf(maxSeen - minOf(minSeen, maxSeen) + 1, 4)
        val dir: Int
        val steps: Int
        // For example, a seen range of 0..7 gives total 8. Moving from 7 to 0 is raw -7, beyond 4,
        // so it counts as one step forward across the wrap. Moving from 2 to 4 is two steps
        // forward.
        if (kotlin.math.abs(raw) > total / 2) {   // lompatan > setengah rentang = wrap melewati batas
            dir = if (raw > 0) -1 else +1
            steps = 1
        } else {
            dir = if (raw > 0) +1 else -1
            steps = minOf(kotlin.math.abs(raw), 4)   // dibatasi maksimal 4 langkah
        }
        val swap = mode == 1
        /* Listener UI (jika ada) menerima langkah dial; kalau tidak, langsung step. */
        val ui = PttBridge.dialListener
        repeat(steps) {
            val d = if (swap) -dir else dir
            if (ui != null) ui.invoke(d) else DialStepper.step(app, PttBridge.active, d)
        }
    }

    /** Rentang posisi terlihat dari rotasi (adaptif estimasi total). */
    private var lastPos = Int.MIN_VALUE
    private var minSeen = Int.MAX_VALUE
    private var maxSeen = 0
}
