// Stand-in untuk androidx.activity.OnBackPressedDispatcher dan ekstensi Kotlin-nya addCallback.
package androidx.activity

import android.app.Activity

class OnBackPressedDispatcher(private val fallback: Runnable) {
    private val callbacks = ArrayList<OnBackPressedCallback>()

    fun addCallback(callback: OnBackPressedCallback) { callbacks.add(callback) }

    // Callback yang terakhir ditambahkan menangani Back; tanpa itu, fallback (bawaan Activity).
    fun onBackPressed() {
        callbacks.lastOrNull()?.handleOnBackPressed() ?: fallback.run()
    }
}

// Pemilik di sini selalu activity pemilik dispatcher, jadi callback hidup selama dispatcher itu.
fun OnBackPressedDispatcher.addCallback(
    @Suppress("UNUSED_PARAMETER") owner: Activity,
    onBackPressed: OnBackPressedCallback.() -> Unit
): OnBackPressedCallback = object : OnBackPressedCallback() {
    override fun handleOnBackPressed() = onBackPressed()
}.also { addCallback(it) }
