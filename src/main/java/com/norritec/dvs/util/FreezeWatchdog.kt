/*
 * Watches the main thread for freezes. A daemon thread posts a ping to the main looper and waits
 * for it; when a ping stays unanswered for several seconds, the main thread's stack is logged once
 * for that freeze. It only logs.
 */
package com.norritec.dvs.util

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log

/** Watchdog anti-freeze: catat stack main thread bila macet ≥ [BATAS_MS]. */
object FreezeWatchdog {

    private const val TAG = "NORRITEC-Watchdog"
    private const val BATAS_MS = 5_000L
    private const val JEDA_MS = 1_000L
    private const val TIK_MS = 250L

    private var terpasang = false
    @Volatile private var dijawab = 0L

    /** Pasang sekali per proses. */
    @Synchronized
    fun install(app: Application) {
        if (terpasang) return
        terpasang = true
        val looper = Looper.getMainLooper()
        val main = Handler(looper)
        Thread({
            var ping = 0L
            while (true) {
                val n = ++ping
                main.post { dijawab = n }
                var lama = 0L
                // One ping per round; a freeze is logged only once, however long it lasts.
                while (dijawab < n) {
                    Thread.sleep(TIK_MS)
                    lama += TIK_MS
                    if (lama == BATAS_MS) {
                        val stack = looper.thread.stackTrace.joinToString("\n") { "    at $it" }
                        Log.w(TAG, "Main thread tidak menjawab $lama ms:\n$stack")
                    }
                }
                Thread.sleep(JEDA_MS)
            }
        }, "FreezeWatchdog").apply { isDaemon = true; start() }
    }
}
