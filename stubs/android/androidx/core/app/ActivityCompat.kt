/* Stand-in for androidx.core.app.ActivityCompat. */
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    /**
     * Empty permission names are not checked here; androidx throws IllegalArgumentException for
     * them.
     */
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
        activity.requestPermissions(permissions, requestCode)
}
