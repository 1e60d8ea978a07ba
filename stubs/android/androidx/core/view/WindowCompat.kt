// Stand-in untuk androidx.core.view.WindowCompat.
package androidx.core.view

import android.os.Build
import android.view.View
import android.view.Window

object WindowCompat {
    // Sebelum API 30 lewat flag systemUiVisibility pada decor view.
    @Suppress("DEPRECATION")
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return window.setDecorFitsSystemWindows(decorFitsSystemWindows)
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        val v = window.decorView
        v.systemUiVisibility = if (decorFitsSystemWindows) v.systemUiVisibility and flags.inv() else v.systemUiVisibility or flags
    }
}
