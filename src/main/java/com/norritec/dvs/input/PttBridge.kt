/*
 * Holds process-wide state shared by the PTT input paths, the Settings capture UI and the radio
 * service. A service registers itself as active, and trigger forwards press and release
 * transitions to it. The single held flag drops duplicates, so two input paths pressing at the
 * same time produce one DOWN and one UP. Every field is volatile, so a write is visible to readers
 * on other threads.
 */
package com.norritec.dvs.input

import com.norritec.dvs.service.RadioServiceCommon

/**
 * Referensi bersama tempat jalur PTT (AccessibilityService, receiver)
 * menemukan satu RadioServiceCommon aktif yang terdaftar lewat
 * [register]/[unregister]. Trigger diteruskan ke handlePttTrigger
 * service tersebut.
 */
object PttBridge {
    @Volatile var active: RadioServiceCommon? = null
    /**
     * This is the last transition that was forwarded; only trigger and unregister can change it.
     */
    @Volatile var held: Boolean = false
        private set

    /**
     * True selama Settings sedang menunggu user tekan tombol supaya
     * bisa detect raw `KeyEvent.getKeyCode()` yang diproduksi tombol itu.
     */
    @Volatile var capturing: Boolean = false

    /** Callback yang menerima keyCode hasil capture. */
    @Volatile var captureCallback: ((Int) -> Unit)? = null

    /** True selama PttAccessibilityService terhubung. */
    @Volatile var a11yConnected: Boolean = false

    /**
     * Diagnostic state untuk PTT-capture UI: info dan scan code dari
     * key terakhir yang ditangkap saat mode capture.
     */
    @Volatile var lastCaptureInfo: String = ""
    /**
     * It stays -1 until a key has been captured.
     */
    @Volatile var lastCaptureScan: Int = -1

    /** Listener dial yang menerima satu nilai Int. */
    @Volatile var dialListener: ((Int) -> Unit)? = null

    /** Knob capture untuk Settings. Signature: `(String, String)`. */
    @Volatile var knobCapture: ((String, String) -> Unit)? = null

    /**
     * True saat UI aplikasi di foreground.
     *
     * Dibaca oleh [PttAccessibilityService.onKeyEvent] untuk melewatkan
     * [DialStepper.step] saat aplikasi di foreground.
     */
    @Volatile var foreground: Boolean = false

    /**
     * Meneruskan transisi PTT ke service [svc] (atau [active] bila null).
     * Diabaikan bila [pressed] sama dengan state [held] saat ini.
     */
    fun trigger(pressed: Boolean, isRepeat: Boolean = false, svc: RadioServiceCommon? = active) {
        val target = svc ?: active ?: return
        // Example: a DOWN while held is false sets held to true and is forwarded; a second DOWN
        // from another path returns here; the next UP sets held to false and is forwarded.
        if (pressed == held) return
        held = pressed
        target.handlePttTrigger(pressed, isRepeat)
    }

    fun register(svc: RadioServiceCommon) { active = svc }
    fun unregister(svc: RadioServiceCommon) {
        // The identity check stops a late unregister from an old service from clearing a newer
        // registration; held is reset so the next service starts in the released state.
        if (active === svc) { active = null; held = false }
    }
}
