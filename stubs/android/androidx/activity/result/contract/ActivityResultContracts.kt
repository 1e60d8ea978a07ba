/* Stand-in for androidx.activity.result.contract.ActivityResultContracts (RequestPermission, CreateDocument). */
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object ActivityResultContracts {
    // This intent is never sent to the system: AppCompatActivity turns it into requestPermissions.
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        /**
         * An already granted permission is still requested here; in androidx, getSynchronousResult
         * answers true at once without launching anything.
         */
        override fun createIntent(context: Context, input: String): Intent =
            Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, arrayOf(input))

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
            resultCode == Activity.RESULT_OK && intent?.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS)
                ?.firstOrNull() == PackageManager.PERMISSION_GRANTED

        companion object {
            const val ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
            const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
            const val EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
        }
    }

    // The SAF save-location picker; the result is the chosen Uri, or null when cancelled.
    open class CreateDocument(private val mimeType: String) : ActivityResultContract<String, Uri?>() {
        override fun createIntent(context: Context, input: String): Intent =
            Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType).putExtra(Intent.EXTRA_TITLE, input)

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }
}
