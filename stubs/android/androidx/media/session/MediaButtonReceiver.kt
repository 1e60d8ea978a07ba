/* Stand-in for androidx.media.session.MediaButtonReceiver (only handleIntent). */
package androidx.media.session

import android.content.Intent
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent

object MediaButtonReceiver {
    // An ACTION_MEDIA_BUTTON intent that carries a KeyEvent goes on to the session callback; anything else gives null.
    @Suppress("DEPRECATION")
    fun handleIntent(mediaSessionCompat: MediaSessionCompat, intent: Intent?): KeyEvent? {
        if (intent?.action != Intent.ACTION_MEDIA_BUTTON) return null
        val ke = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return null
        mediaSessionCompat.tombolCallback?.onMediaButtonEvent(intent)
        return ke
    }
}
