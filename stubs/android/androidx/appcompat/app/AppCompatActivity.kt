/* Stand-in for androidx.appcompat.app.AppCompatActivity: android.app.Activity plus
 * supportFragmentManager, onBackPressedDispatcher and registerForActivityResult. */
@file:Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
package androidx.appcompat.app

import android.app.Activity
import android.app.FragmentManager
import android.content.Intent
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission

open class AppCompatActivity : Activity() {
    // The androidx Fragment here extends android.app.Fragment, so the framework manager is used directly.
    val supportFragmentManager: FragmentManager get() = fragmentManager

    // Back goes to the last active callback; without an active callback, the Activity default applies.
    val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()

    // One result receiver per request code RC_BASE + registration order (the order stays the same after recreate).
    private val penerima = ArrayList<(Int, Intent?) -> Unit>()

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>, callback: (O) -> Unit
    ): ActivityResultLauncher<I> {
        val code = RC_BASE + penerima.size
        penerima.add { resultCode, data -> callback(contract.parseResult(resultCode, data)) }
        return ActivityResultLauncher { input ->
            val intent = contract.createIntent(this, input)
            if (intent.action == RequestPermission.ACTION_REQUEST_PERMISSIONS)
                requestPermissions(intent.getStringArrayExtra(RequestPermission.EXTRA_PERMISSIONS)!!, code)
            else startActivityForResult(intent, code)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val p = penerima.getOrNull(requestCode - RC_BASE)
            ?: return super.onActivityResult(requestCode, resultCode, data)
        p(resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val p = penerima.getOrNull(requestCode - RC_BASE)
            ?: return super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        p(RESULT_OK, Intent().putExtra(RequestPermission.EXTRA_PERMISSION_GRANT_RESULTS, grantResults))
    }

    private companion object { const val RC_BASE = 0xA000 }
}
