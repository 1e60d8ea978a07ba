/* Stand-in for androidx.core.view.WindowInsetsControllerCompat, built on the framework WindowInsetsController. */
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController

/**
 * Unlike androidx, there is no fallback without a framework insetsController: hide does nothing
 * and the behavior reads 0.
 */
class WindowInsetsControllerCompat(private val window: Window, @Suppress("UNUSED_PARAMETER") view: View) {
    fun hide(types: Int) { window.insetsController?.hide(types) }

    var systemBarsBehavior: Int
        get() = window.insetsController?.systemBarsBehavior ?: 0
        set(value) { window.insetsController?.systemBarsBehavior = value }

    companion object {
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
