/* Stand-in for androidx.core.app.NotificationCompat (a Builder built on Notification.Builder). */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

/**
 * Unlike androidx, builds directly on the API 26 Notification.Builder(context, channelId) and
 * offers only six setters.
 */
object NotificationCompat {
    class Builder(context: Context, channelId: String) {
        private val b = Notification.Builder(context, channelId)

        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setContentIntent(intent: PendingIntent?) = apply { b.setContentIntent(intent) }
        fun setOngoing(ongoing: Boolean) = apply { b.setOngoing(ongoing) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { b.setOnlyAlertOnce(onlyAlertOnce) }
        fun build(): Notification = b.build()
    }
}
