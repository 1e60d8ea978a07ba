/* Stand-in for androidx.core.app.ServiceCompat. */
package androidx.core.app

import android.app.Service

/**
 * Unlike androidx, needs API 24, with no older-version fallback.
 */
object ServiceCompat {
    const val STOP_FOREGROUND_REMOVE = Service.STOP_FOREGROUND_REMOVE

    fun stopForeground(service: Service, flags: Int) = service.stopForeground(flags)
}
