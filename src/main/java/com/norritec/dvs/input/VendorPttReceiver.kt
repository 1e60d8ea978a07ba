/*
 * Receives vendor PTT down and up broadcasts plus a channel-knob broadcast, sending PTT to
 * PttBridge and knob intents to KnobDial. register creates one instance with a filter for all
 * these actions and registers it on the given context. A down triggers PTT at once after
 * cancelling any scheduled release. An up schedules the release 300 ms later on the main looper.
 * PttBridge's held flag drops duplicate downs, including those already started by the
 * accessibility path.
 */
package com.norritec.dvs.input

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Jalur PTT kedua: receiver yang didaftarkan dinamis untuk broadcast
 * PTT vendor dan broadcast knob channel.
 *
 * Debounce UP memakai window yang sama dengan [PttAccessibilityService];
 * DOWN baru dalam window itu membatalkan UP yang tertunda.
 */
class VendorPttReceiver : BroadcastReceiver() {

    /**
     * This is a release that has been posted but has not run yet; a DOWN removes it, so a quick
     * re-press keeps TX on.
     */
    private var pendingRelease: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onReceive(context: Context, intent: Intent) {
        // Intents with no action are ignored.
        val action = intent.action ?: return
        Log.d(TAG, "broadcast: $action")

        // Broadcast knob channel diteruskan ke KnobDial.
        if (action == ACTION_KNOB) {
            KnobDial.handle(context, intent)
            return
        }

        when (action) {
            in ACTIONS_DOWN -> {
                // Bersihkan pelepasan tertunda.
                pendingRelease?.let { handler.removeCallbacks(it) }
                pendingRelease = null
                // No service is passed here, so the bridge's active service receives the trigger.
                PttBridge.trigger(true)
            }
            in ACTIONS_UP -> {
                val release = Runnable {
                    pendingRelease = null
                    PttBridge.trigger(false)
                }
                pendingRelease = release
                handler.postDelayed(release, DEBOUNCE_MS)
            }
        }
    }

    companion object {
        private const val TAG = "NORRITEC-VendorPtt"
        private const val DEBOUNCE_MS = 300L

        /** Broadcast PTT-down vendor. */
        val ACTIONS_DOWN: Set<String> = setOf(
            "com.android.ptt.key.down",
        )

        /** Broadcast PTT-up dicocokkan pasangan `ACTIONS_DOWN`. */
        val ACTIONS_UP: Set<String> = setOf(
            "com.android.ptt.key.up",
        )

        const val ACTION_KNOB = "com.android.knobkey.channel"

        fun register(ctx: Context): VendorPttReceiver {
            val r = VendorPttReceiver()
            val filter = IntentFilter().apply {
                ACTIONS_DOWN.plus(ACTIONS_UP).forEach { addAction(it) }
                // Jalur dial (bukan PTT)
                addAction(ACTION_KNOB)
                // The priority is set just below the system high-priority value; it only affects
                // delivery order for ordered broadcasts.
                priority = IntentFilter.SYSTEM_HIGH_PRIORITY - 1
            }
            // From Android 13 a dynamically registered receiver must declare whether it is
            // exported; with RECEIVER_NOT_EXPORTED, broadcasts sent by other apps are not
            // delivered to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                ctx.registerReceiver(r, filter)
            }
            // The instance is returned so the caller can pass it to unregisterReceiver later.
            return r
        }
    }
}
