/* Stand-in for androidx.core.view.WindowInsetsCompat (only Type.statusBars()). */
package androidx.core.view

import android.view.WindowInsets

/**
 * Unlike androidx, Type.statusBars() delegates to the API 30 framework type.
 */
class WindowInsetsCompat private constructor() {
    object Type {
        fun statusBars(): Int = WindowInsets.Type.statusBars()
    }
}
