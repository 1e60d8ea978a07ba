/* Stand-in for androidx.core.content.ContextCompat. */
package androidx.core.content

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)

    /**
     * Always calls startForegroundService; androidx falls back to startService before Android 8.0.
     */
    fun startForegroundService(context: Context, intent: Intent) { context.startForegroundService(intent) }
}
