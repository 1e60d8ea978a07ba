// Stand-in untuk androidx.core.view.WindowInsetsCompat (hanya Type.statusBars()).
package androidx.core.view

import android.view.WindowInsets

class WindowInsetsCompat private constructor() {
    object Type {
        fun statusBars(): Int = WindowInsets.Type.statusBars()
    }
}
