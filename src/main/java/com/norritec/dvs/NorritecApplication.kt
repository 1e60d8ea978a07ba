/*
 * Installs the global crash handler first and then the freeze watchdog, each once, when Android
 * creates this process's Application object.
 */
package com.norritec.dvs

import android.app.Application
import com.norritec.dvs.util.CrashLogger
import com.norritec.dvs.util.FreezeWatchdog

class NorritecApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Pasang handler crash global sesegera mungkin.
        CrashLogger.install(this)
        // Watchdog anti-freeze.
        FreezeWatchdog.install(this)
    }
}
