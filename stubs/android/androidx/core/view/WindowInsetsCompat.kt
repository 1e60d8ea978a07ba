// Stand-in untuk androidx.core.view.WindowInsetsCompat (hanya Type.statusBars()).
package androidx.core.view

class WindowInsetsCompat private constructor() {
    object Type {
        // Nilai sama dengan WindowInsets.Type.statusBars() framework (1), juga aman di bawah API 30.
        fun statusBars(): Int = 1
    }
}
