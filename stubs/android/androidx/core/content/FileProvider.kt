// Stand-in untuk androidx.core.content.FileProvider: ContentProvider baca-saja yang membagikan berkas
// di bawah akar dari meta-data android.support.FILE_PROVIDER_PATHS (res/xml/file_paths: cache-path).
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    private lateinit var authority: String

    override fun onCreate() = true

    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        authority = info.authority.split(';')[0]
    }

    // Uri content://authority/<nama akar>/<jalur relatif> -> berkas; keluar dari akar ditolak.
    private fun berkas(uri: Uri): File {
        val path = uri.encodedPath ?: throw IllegalArgumentException("Uri tanpa jalur: $uri")
        val pisah = path.indexOf('/', 1)
        val akar = akarUntuk(context!!, authority)[Uri.decode(path.substring(1, pisah))]
            ?: throw IllegalArgumentException("Tidak ada akar terkonfigurasi untuk $uri")
        val file = File(akar, Uri.decode(path.substring(pisah + 1))).canonicalFile
        if (!file.path.startsWith(akar.path + File.separator)) throw SecurityException("Berkas di luar akar: $uri")
        return file
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val file = berkas(uri)
        val kolom = (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
        return MatrixCursor(kolom.toTypedArray(), 1).apply {
            addRow(kolom.map { if (it == OpenableColumns.DISPLAY_NAME) file.name else file.length() })
        }
    }

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(berkas(uri).extension) ?: "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(berkas(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("Provider baca-saja")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("Provider baca-saja")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("Provider baca-saja")

    companion object {
        private const val META_DATA = "android.support.FILE_PROVIDER_PATHS"
        private val akarPerAuthority = HashMap<String, Map<String, File>>()

        // Akar (nama -> direktori kanonik) dari meta-data provider, dibaca sekali per authority.
        private fun akarUntuk(context: Context, authority: String): Map<String, File> = synchronized(akarPerAuthority) {
            akarPerAuthority.getOrPut(authority) {
                val pm = context.packageManager
                val xml = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                    ?.loadXmlMetaData(pm, META_DATA)
                    ?: throw IllegalArgumentException("Tidak ada meta-data $META_DATA untuk $authority")
                val akar = HashMap<String, File>()
                while (xml.next() != XmlPullParser.END_DOCUMENT) {
                    if (xml.eventType == XmlPullParser.START_TAG && xml.name == "cache-path")
                        akar[xml.getAttributeValue(null, "name")] =
                            File(context.cacheDir, xml.getAttributeValue(null, "path") ?: "").canonicalFile
                }
                akar
            }
        }

        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (nama, akar) = akarUntuk(context, authority).entries
                .filter { path.startsWith(it.value.path + File.separator) }
                .maxByOrNull { it.value.path.length }
                ?: throw IllegalArgumentException("Tidak ada akar terkonfigurasi yang memuat $path")
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(nama) + '/' + Uri.encode(path.substring(akar.path.length + 1), "/")).build()
        }
    }
}
