// Stand-in untuk androidx.core.app.NotificationCompat (Builder di atas Notification.Builder).
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.os.Build

object NotificationCompat {
    class Builder(context: Context, channelId: String) {
        // Kanal notifikasi baru ada sejak API 26.
        private val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channelId)
            else @Suppress("DEPRECATION") Notification.Builder(context)

        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setContentIntent(intent: PendingIntent?) = apply { b.setContentIntent(intent) }
        fun setOngoing(ongoing: Boolean) = apply { b.setOngoing(ongoing) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { b.setOnlyAlertOnce(onlyAlertOnce) }
        fun build(): Notification = b.build()
    }
}
