/* Stand-in for androidx.activity.OnBackPressedCallback. */
package androidx.activity

/**
 * No enabled flag here; androidx skips disabled callbacks.
 */
abstract class OnBackPressedCallback {
    abstract fun handleOnBackPressed()
}
