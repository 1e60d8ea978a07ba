/* Stand-in for androidx.core.view.WindowCompat. */
package androidx.core.view

import android.view.Window

object WindowCompat {
    /**
     * Calls the API 30 framework method directly; androidx falls back to system UI flags on older
     * versions.
     */
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) =
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)
}
