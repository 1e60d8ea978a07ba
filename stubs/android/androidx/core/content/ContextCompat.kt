// Stand-in untuk androidx.core.content.ContextCompat.
package androidx.core.content

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)

    // startForegroundService baru ada sejak API 26; sebelumnya startService biasa.
    fun startForegroundService(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
        else context.startService(intent)
    }
}
