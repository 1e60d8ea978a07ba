// Stand-in untuk androidx.core.view.WindowInsetsControllerCompat, di atas WindowInsetsController
// framework (API 30+) atau flag systemUiVisibility sebelumnya.
@file:Suppress("DEPRECATION")
package androidx.core.view

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsetsController

class WindowInsetsControllerCompat(private val window: Window, private val view: View) {
    private val baru = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    fun hide(types: Int) {
        if (baru) window.insetsController?.hide(types)
        else if (types and WindowInsetsCompat.Type.statusBars() != 0)
            view.systemUiVisibility = view.systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    var systemBarsBehavior: Int = 0
        get() = if (baru) window.insetsController?.systemBarsBehavior ?: field else field
        set(value) {
            field = value
            if (baru) window.insetsController?.systemBarsBehavior = value
            else if (value == BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
                view.systemUiVisibility = view.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE.inv() or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }

    companion object {
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
