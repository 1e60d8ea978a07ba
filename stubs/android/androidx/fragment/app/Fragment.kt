/* Stand-in for androidx.fragment.app.Fragment: android.app.Fragment plus requireContext(). */
@file:Suppress("DEPRECATION")
package androidx.fragment.app

import android.content.Context

/**
 * Extends android.app.Fragment here; the androidx Fragment is a separate class with its own
 * FragmentManager.
 */
open class Fragment : android.app.Fragment() {
    fun requireContext(): Context =
        context ?: throw IllegalStateException("Fragment $this tidak terpasang ke context.")
}
