/*
 * Turns hardware key events delivered to an accessibility service into channel-dial steps and
 * debounced PTT transitions for the radio service registered in PttBridge. onKeyEvent checks three
 * paths in order: key capture for Settings, dial turns while the app is in the background, then
 * the stored PTT keyCode. A press sets heldLogical and starts TX once. A release is posted to the
 * main-looper handler after a delay and cancelled if another press arrives, so key events and
 * handler callbacks share heldLogical and pendingRelease on the main thread. isEnabled lets the UI
 * check whether the user has turned this service on.
 */
package com.norritec.dvs.input

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.service.RadioServiceCommon

/**
 * Menangkap tombol PTT custom via keydown/keyup lewat Accessibility.
 *
 * Service ini tidak melakukan apa-apa sampai user secara eksplisit
 * memberikan izin Accessibility untuk APK ini di Settings.
 *
 * Diferensiasi DOWN/UP:
 * - DOWN event pertama per keyCode → trigger DOWN.
 * - Repeat events (DOWN ke-2+ saat hold) di-skip.
 * - UP menjadwalkan transmitOff setelah `DEBOUNCE_MS` (300ms). Jika DOWN
 *   baru datang dalam window itu (lepas-tekan cepat), timer dibatalkan
 *   supaya TX tidak mati-turun.
 *
 * Trigger di-route lewat [PttBridge] ke [RadioServiceCommon.handlePttTrigger].
 */
class PttAccessibilityService : AccessibilityService() {

    /**
     * Adds the key-filter flag to the existing serviceInfo, or to a fresh one, so that onKeyEvent
     * receives keys; without this flag the system does not deliver key events to this service.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        val info = serviceInfo ?: AccessibilityServiceInfo()
        info.flags = info.flags or
            AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
        serviceInfo = info
        PttBridge.a11yConnected = true
        Log.d(TAG, "terhubung")
    }

    private val handler = Handler(Looper.getMainLooper())

    // State logis debounce: true antara PTT DOWN pertama sampai UP setelah
    // delay debounce. Tetap true sepanjang repeat-DOWN saat hold panjang,
    // dan sepanjang jendela debounce setelah lepas-tekan cepat sehingga
    // banyak tep berturutan dilihat sebagai satu transmission.
    private var heldLogical = false
    /**
     * Holds the one release waiting in the handler, so a new DOWN or onUnbind can remove it; it is
     * null when no release is scheduled.
     */
    private var pendingRelease: Runnable? = null

    override fun onAccessibilityEvent(event: AccessibilityEvent?) { /* no-op */ }
    override fun onInterrupt() { /* no-op */ }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Mode capture untuk Settings: laporkan keyCode ke UI, kembalikan true
        // selama ada callback supaya key dikonsumsi APK.
        if (PttBridge.capturing) {
            // Only the first DOWN is reported, so holding the key does not fire the callback again
            // and again.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                Log.d(TAG, "scan: keyCode=${event.keyCode}")
                val cb = PttBridge.captureCallback
                PttBridge.lastCaptureScan = event.scanCode
                // The diagnostics are recorded even when no callback is set.
                PttBridge.lastCaptureInfo = DialStepper.describe(event)
                if (cb != null) {
                    val code = event.keyCode
                    handler.post { cb(code) }
                    return true
                }
            }
            // While capture is on, keys never reach the dial or PTT paths; they are consumed only
            // while a callback exists and are otherwise handed back to the system.
            return PttBridge.captureCallback != null
        }

        // Step 1: ganti channel lewat putaran dial. Aktif HANYA saat
        // aplikasi tidak di foreground.
        if (!PttBridge.foreground) {
            // 0 means the key is not a dial turn and falls through to the PTT check; 2 means the
            // direction is ambiguous; any other value is passed to step as the direction.
            val turnDir = DialStepper.direction(this, event)
            if (turnDir != 0) {
                val svcTune = PttBridge.active
                if (svcTune != null) {
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        // 2 = arah putaran ambigu
                        if (turnDir == DialStepper.AMBIGU) {
                            DialStepper.toastAmbigu(this, event)
                        } else {
                            DialStepper.step(this, svcTune, turnDir)
                        }
                    }
                    return true // tetap konsumsi supaya raw key event dibawah tidak juga menembak
                }
            }
        }

        // Step 2: PTT raw keyCode path (tombol fisik radio / hybrid).
        val pttKey = ChannelStorage.loadPttKeyCode(this)
        // -1 means no PTT key is stored; returning false lets the key reach the system and other
        // apps unchanged.
        if (pttKey == -1 || event.keyCode != pttKey) return false
        // Without a registered service the PTT key is not consumed either.
        val svc = PttBridge.active ?: return false

        if (event.repeatCount == 0) {
            Log.d(TAG, "keyCode=${event.keyCode} action=${event.action}")
        }

        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Batalkan UP yang sedang ditunda supaya TX tidak jatuh di
                // tengah tekan lagi dari tombol atau repeat dari satu tombol yang ditahan.
                // DOWN hanya di-trigger saat tombol belum ditahan secara
                // logis (!heldLogical); repeat event selama hold di-skip.
                pendingRelease?.let { handler.removeCallbacks(it) }
                pendingRelease = null
                // Example: holding the key sends DOWN with repeatCount 0, 1, 2 and so on, but only
                // the first passes this check because heldLogical stays true. A tap, release and
                // tap within 300 ms cancels the pending release and sends no second DOWN, so TX
                // stays on.
                if (!heldLogical) {
                    heldLogical = true
                    PttBridge.trigger(true, isRepeat = event.repeatCount != 0, svc = svc)
                }
                return true
            }
            KeyEvent.ACTION_UP -> {
                // Tunda UP sementara jendela debounce lepas-tekan-cepat.
                val release = Runnable {
                    heldLogical = false
                    pendingRelease = null
                    // Prefers the service registered when the delay ends, in case it changed, and
                    // falls back to the one captured at release time.
                    PttBridge.trigger(false, svc = PttBridge.active ?: svc)
                }
                pendingRelease = release
                handler.postDelayed(release, DEBOUNCE_MS)
                // Both DOWN and UP of the PTT key are consumed, so other apps never see them.
                return true
            }
        }
        return false
    }

    /**
     * Cancels any scheduled release and, if TX is still logically held, releases it at once
     * through the bridge's active service, so transmission does not stay keyed after the service
     * is unbound.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        PttBridge.a11yConnected = false
        pendingRelease?.let { handler.removeCallbacks(it) }
        if (heldLogical) { heldLogical = false; PttBridge.trigger(false) }
        return super.onUnbind(intent)
    }

    // ── Accessibility-enabled check ─────────────────────────────────────

    companion object {
        private const val TAG = "NORRITEC-PttA11y"

        /** Burst di bawah jendela ini kolaps jadi satu TX yang ditahan. */
        private const val DEBOUNCE_MS = 300L

        /**
         * Memeriksa apakah user sudah menyalakan izin Accessibility untuk
         * APK ini. Tabel setting `enabled_accessibility_services` berisi
         * string komponen yang dipisah titik-dua. Kita cocokkan dengan
         * component name kita.
         */
        fun isEnabled(ctx: Context): Boolean {
            // A null setting means no service is enabled, so the check returns false.
            val enabled = Settings.Secure.getString(
                ctx.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            val ourFlat = ComponentName(ctx, PttAccessibilityService::class.java)
            val splitter = TextUtils.SimpleStringSplitter(':')
            splitter.setString(enabled)
            // Each entry is a flattened component name in package/class form; entries that cannot
            // be parsed are skipped, and a match needs both the package and the class to be equal.
            for (entry in splitter) {
                val cn = ComponentName.unflattenFromString(entry) ?: continue
                if (cn == ourFlat) return true
            }
            return false
        }
    }
}
