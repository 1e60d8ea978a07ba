/* Stand-in for androidx.core.content.FileProvider: a read-only ContentProvider that opens files
 * under the roots from the android.support.FILE_PROVIDER_PATHS meta-data (res/xml/file_paths: cache-path). */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    // Uri content://authority/<root name>/<relative path> -> file; a path that leaves the root is refused.
    private fun berkas(uri: Uri): File {
        val (nama, jalur) = uri.path!!.removePrefix("/").split('/', limit = 2)
        val akar = akarUntuk(context!!, uri.authority!!)[nama]
            ?: throw IllegalArgumentException("Tidak ada akar terkonfigurasi untuk $uri")
        val file = File(akar, jalur).canonicalFile
        if (!file.path.startsWith(akar.path + File.separator)) throw SecurityException("Berkas di luar akar: $uri")
        return file
    }

    /**
     * The mode argument is ignored here; androidx honours it and opens the file for writing,
     * appending or truncating as asked.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(berkas(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    // The receiving app reads the file name and size here, and then its type from the extension.
    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val f = berkas(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(f.name, f.length())) }
    }
    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment!!.substringAfterLast('.')) ?: "application/octet-stream"
    /**
     * Insert and update answer null and 0 here, where androidx throws
     * UnsupportedOperationException; delete here never removes the file, while androidx deletes
     * it.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        // Roots (name -> canonical directory) from the provider meta-data for that authority.
        private fun akarUntuk(context: Context, authority: String): Map<String, File> {
            val pm = context.packageManager
            val xml = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Tidak ada FILE_PROVIDER_PATHS untuk $authority")
            val akar = HashMap<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                // Only cache-path roots are read here; androidx also accepts files-path,
                // external-path and its other root tags.
                if (xml.eventType == XmlPullParser.START_TAG && xml.name == "cache-path")
                    akar[xml.getAttributeValue(null, "name")] =
                        File(context.cacheDir, xml.getAttributeValue(null, "path")).canonicalFile
            }
            return akar
        }

        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (nama, akar) = akarUntuk(context, authority).entries.firstOrNull { path.startsWith(it.value.path + File.separator) }
                ?: throw IllegalArgumentException("Tidak ada akar terkonfigurasi yang memuat $path")
            return Uri.Builder().scheme("content").authority(authority)
                .path("/$nama/" + path.substring(akar.path.length + 1)).build()
        }
    }
}
