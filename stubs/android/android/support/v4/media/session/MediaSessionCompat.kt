/* Stand-in for android.support.v4.media.session.MediaSessionCompat, built on the framework MediaSession. */
package android.support.v4.media.session

import android.content.Context
import android.content.Intent
import android.media.session.MediaSession

/**
 * Only media button events reach the callback; the support library also forwards play, pause and
 * others.
 */
class MediaSessionCompat(context: Context, tag: String) {
    private val session = MediaSession(context, tag)
    // MediaButtonReceiver.handleIntent reads this to pass media button intents on.
    internal var tombolCallback: Callback? = null
        private set

    var isActive: Boolean
        get() = session.isActive
        set(value) { session.isActive = value }

    fun setCallback(callback: Callback?) {
        tombolCallback = callback
        session.setCallback(callback?.let { cb -> object : MediaSession.Callback() {
            override fun onMediaButtonEvent(mediaButtonIntent: Intent) = cb.onMediaButtonEvent(mediaButtonIntent)
        } })
    }

    fun release() = session.release()

    open class Callback {
        open fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean = false
    }
}
