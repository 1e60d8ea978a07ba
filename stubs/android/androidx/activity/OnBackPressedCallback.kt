// Stand-in untuk androidx.activity.OnBackPressedCallback.
package androidx.activity

abstract class OnBackPressedCallback(var isEnabled: Boolean) {
    abstract fun handleOnBackPressed()
}
