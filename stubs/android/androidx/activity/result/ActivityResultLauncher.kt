/* Stand-in for androidx.activity.result.ActivityResultLauncher. */
package androidx.activity.result

/**
 * No unregister or getContract here, unlike androidx.
 */
fun interface ActivityResultLauncher<I> {
    fun launch(input: I)
}
