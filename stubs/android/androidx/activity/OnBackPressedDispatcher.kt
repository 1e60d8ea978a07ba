/* Stand-in for androidx.activity.OnBackPressedDispatcher and its Kotlin extension addCallback. */
package androidx.activity

import android.app.Activity

class OnBackPressedDispatcher(private val fallback: Runnable) {
    private val callbacks = ArrayList<OnBackPressedCallback>()

    fun addCallback(callback: OnBackPressedCallback) { callbacks.add(callback) }

    // The callback added last handles Back; without one, the fallback (the Activity default) runs.
    fun onBackPressed() {
        callbacks.lastOrNull()?.handleOnBackPressed() ?: fallback.run()
    }
}

// The owner here is always the activity that owns the dispatcher, so the callback lives as long as that dispatcher.
fun OnBackPressedDispatcher.addCallback(
    @Suppress("UNUSED_PARAMETER") owner: Activity,
    onBackPressed: OnBackPressedCallback.() -> Unit
): OnBackPressedCallback = object : OnBackPressedCallback() {
    override fun handleOnBackPressed() = onBackPressed()
}.also { addCallback(it) }
