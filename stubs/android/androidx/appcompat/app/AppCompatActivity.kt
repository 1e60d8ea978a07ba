// Stand-in untuk androidx.appcompat.app.AppCompatActivity: android.app.Activity ditambah
// supportFragmentManager, onBackPressedDispatcher dan registerForActivityResult.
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
    // Fragment androidx di sini turunan android.app.Fragment, jadi manajer framework dipakai langsung.
    val supportFragmentManager: FragmentManager get() = fragmentManager

    // Back ke callback aktif terakhir; tanpa callback aktif, perilaku bawaan Activity.
    val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()

    // Penerima hasil per kode permintaan RC_BASE + urutan pendaftaran (urutan tetap sama setelah recreate).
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
