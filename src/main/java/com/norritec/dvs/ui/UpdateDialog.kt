/*
 * Fetches a list of .apk update files from an update server, lets the user pick one in a dialog,
 * then downloads it with DownloadManager and hands it to an installer. show opens a loading dialog
 * and runs the fetch on an IO coroutine, trying filelist.txt first and the server's directory page
 * second. renderResult then replaces the loading dialog with one showing an error, an empty notice
 * or the sorted file list. Tapping an entry calls downloadAndInstall, which checks install and
 * storage permissions, enqueues the download and registers a one-shot receiver that installs the
 * finished file through SelfUpdater or the system installer.
 */
package com.norritec.dvs.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.update.SelfUpdater

import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object UpdateDialog {

    /**
     * Relative names such as filelist.txt and hrefs are resolved against this with java.net.URL,
     * so the trailing slash matters: without it the last path segment would be replaced instead of
     * appended to.
     */
    private const val DEFAULT_BASE_URL = "https://updates.example/apk/"

    // Urutkan file .apk dari versi terbaru ke terlama berdasarkan angka versi di
    // nama file (mis. v1.3.90 < v1.3.100), bukan sekadar urutan teks.
    private val APK_TERBARU_DULU = Comparator<String> { a, b ->
        val va = a.versiDariNama()
        val vb = b.versiDariNama()
        val maks = maxOf(va.size, vb.size)
        for (i in 0 until maks) {
            // A version that is missing a part counts as -1, so v1.3 sorts after v1.3.0, and a
            // name with no version at all (empty list) sorts after every versioned one. Example: a
            // = v1.3.90 and b = v1.3.100 give [1,3,90] and [1,3,100]; at index 2,
            // 100.compareTo(90) is positive, so a is placed after b.
            val cmp = vb.getOrElse(i) { -1 }.compareTo(va.getOrElse(i) { -1 })
            if (cmp != 0) return@Comparator cmp
        }
        // Equal version numbers fall back to reverse plain string order, so the order of ties does
        // not depend on input order.
        b.compareTo(a)
    }

    /**
     * Only the part after the last '/' is searched, so digits in the host or directory are
     * ignored. The first case-insensitive 'v' followed by dotted digits wins, e.g.
     * "app-v1.3.100.apk" gives [1, 3, 100], and a name without such a match gives an empty list.
     */
    private fun String.versiDariNama(): List<Int> =
        Regex("v(\\d+(?:\\.\\d+)*)", RegexOption.IGNORE_CASE).find(this.substringAfterLast('/'))
            ?.groupValues?.get(1)?.split('.')?.mapNotNull { it.toIntOrNull() } ?: emptyList()

    /**
     * Builds and shows a dialog directly, so it must be called on the main thread; the fetch
     * result is also rendered back on Dispatchers.Main.
     */
    fun show(context: Context, baseUrl: String = DEFAULT_BASE_URL) {
        val density = effectiveDensity(context)
        val loadingDialog = AlertDialog.Builder(context)
            .setTitle("Update Online")
            .setView(buildLoadingView(context, density))
            .setNegativeButton("Tutup", null)
            .create()
        loadingDialog.show()

        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) { fetchApkList(baseUrl) }
            // If the user pressed Tutup or otherwise dismissed the loading dialog during the
            // fetch, the result is dropped and no second dialog appears.
            if (!loadingDialog.isShowing) return@launch
            renderResult(context, loadingDialog, density, baseUrl, result)
        }
    }

    /**
     * Spacing is given in dp and multiplied by density, e.g. at density 2.0 the 16 dp padding
     * becomes 32 px.
     */
    private fun buildLoadingView(context: Context, density: Float): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val pad = (16 * density).toInt()
            setPadding(pad, pad, pad, pad)
            addView(ProgressBar(context))
            addView(TextView(context).apply {
                text = "Mengambil daftar update..."
                setTextColor(Tema.muted())
                textSize = 13f
                gravity = Gravity.CENTER_HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (10 * density).toInt() }
            })
        }

    private const val BROWSER_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    /**
     * Connecting and reading may each take up to 8 s before a timeout is thrown. Each request
     * carries browser-style User-Agent, Accept and Accept-Language headers.
     */
    private fun openBrowserLikeConnection(url: URL): HttpURLConnection =
        (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            requestMethod = "GET"
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", BROWSER_UA)
            setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            setRequestProperty("Accept-Language", "id-ID,id;q=0.9,en-US;q=0.8,en;q=0.7")
        }

    /**
     * Coba baca daftar file dari `filelist.txt` di direktori update (satu nama
     * file .apk per baris; hasilnya tetap disortir dari versi terbaru).
     *
     * Mengembalikan null (bukan failure) kalau `filelist.txt` tidak ada (404)
     * atau tidak berisi nama .apk, supaya pemanggil bisa lanjut ke fallback
     * parse autoindex.
     */
    private fun fetchFileListTxt(baseUrl: String): Result<List<String>>? {
        val url = URL(URL(baseUrl), "filelist.txt")
        try {
            val conn = openBrowserLikeConnection(url)
            val code = conn.responseCode
            // Only 404 yields null and thus the autoindex fallback. Any other non-2xx code becomes
            // a failure, and fetchApkList then returns that failure without trying the directory
            // page.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                conn.disconnect()
                return null // tidak ada -> coba metode autoindex
            }
            if (code !in 200..299) {
                conn.disconnect()
                return Result.failure(Exception("filelist.txt membalas kode $code"))
            }
            val body = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
            conn.disconnect()

            // Each line is trimmed and kept only if it ends in .apk, ignoring case, so blank lines
            // and other files are skipped. Lines may be bare names or absolute URLs, since
            // URL(base, line) leaves an absolute URL unchanged.
            val apkUrls = body.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && it.lowercase().endsWith(".apk") }
                .toList()
            if (apkUrls.isEmpty()) return null // kosong -> coba metode autoindex

            return Result.success(
                apkUrls.map { URL(URL(baseUrl), it).toString() }
                    .distinct()
                    .sortedWith(APK_TERBARU_DULU)
            )
        } catch (_: FileNotFoundException) {
            // HttpURLConnection throws FileNotFoundException when the body of a 404 is read, so
            // this is treated like the explicit 404 branch above.
            return null
        } catch (e: Exception) {
            // Timeouts, DNS or SSL errors and lines that cannot form a URL land here as a failure,
            // which also skips the autoindex fallback.
            return Result.failure(e)
        }
    }

    /** Metode cadangan: ambil halaman direktori & parse link .apk-nya. */
    private fun fetchApkListFromAutoindex(baseUrl: String): Result<List<String>> = try {
        val url = URL(baseUrl)
        val conn = openBrowserLikeConnection(url)

        // Here any non-2xx status, including 404, is thrown and then caught below as a failure.
        val code = conn.responseCode
        if (code !in 200..299) {
            conn.disconnect()
            throw Exception("Server membalas kode $code")
        }
        val html = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        conn.disconnect()

        // Only double-quoted href values that end exactly in .apk match, so single-quoted links or
        // links with a query after .apk are not picked up. Relative hrefs are resolved against
        // baseUrl.
        Result.success(
            Regex("href\\s*=\\s*\"([^\"]+\\.apk)\"", RegexOption.IGNORE_CASE)
                .findAll(html)
                .map { it.groupValues[1] }
                .map { href -> URL(URL(baseUrl), href).toString() }
                .distinct()
                .sortedWith(APK_TERBARU_DULU)
                .toList()
        )
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Returns the filelist.txt result whenever it is non-null, whether success or failure; the
     * directory page is fetched only when that result is null.
     */
    private fun fetchApkList(baseUrl: String): Result<List<String>> =
        // Coba filelist.txt dulu; kalau file ini tidak ada atau kosong, pakai parse autoindex.
        fetchFileListTxt(baseUrl) ?: fetchApkListFromAutoindex(baseUrl)

    private fun renderResult(
        context: Context,
        dialog: AlertDialog,
        density: Float,
        baseUrl: String,
        result: Result<List<String>>
    ) {
        // Null on failure; on success it may still be an empty list, which the second branch
        // reports.
        val apkUrls = result.getOrNull()
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (16 * density).toInt()
            setPadding(pad, pad, pad, pad)
        }

        if (result.isFailure) {
            val err = result.exceptionOrNull()
            // Tampilkan detail errornya supaya terlihat penyebab sebenarnya (DNS/host,
            // SSL, timeout, ditolak server, dll.) alih-alih satu pesan generik.
            val detail = if (err != null) "${err.javaClass.simpleName}: ${err.message ?: "-"}" else "-"
            body.addView(TextView(context).apply {
                text = "Gagal mengambil daftar update dari:\n$baseUrl\n\n" +
                    "Periksa koneksi internet perangkat, atau alamat VPS mungkin sedang tidak bisa diakses.\n\n" +
                    "Detail: $detail"
                setTextColor(Tema.c("#F87171"))
                textSize = 13f
            })
        } else if (apkUrls.isNullOrEmpty()) {
            body.addView(TextView(context).apply {
                text = "Tidak ada file .apk ditemukan di:\n$baseUrl"
                setTextColor(Tema.muted())
                textSize = 13f
            })
        } else {
            val itemViews = mutableListOf<TextView>()
            for (apkUrl in apkUrls) {
                // The label is the last path segment of the resolved URL, which is also the name
                // the download is saved under.
                val fileName = apkUrl.substringAfterLast('/')
                val itemView = TextView(context).apply {
                    text = fileName
                    setTextColor(Tema.fg())
                    textSize = 15f
                    setPadding((12 * density).toInt(), (10 * density).toInt(), (12 * density).toInt(), (10 * density).toInt())
                    isClickable = true
                    isFocusable = true
                    id = View.generateViewId()
                    // The list dialog is closed before the download is queued, so the list is gone
                    // by the time the permission checks or the download start.
                    setOnClickListener {
                        dialog.dismiss()
                        downloadAndInstall(context, apkUrl, fileName)
                    }
                }
                // In mini screen mode the border passed is doubled from 3 to 6 dp.
                addFocusHighlight(itemView, Tema.c("#1C2330"), density,
                    borderWidthDp = if (isMiniScreenMode(context)) 6f else 3f)
                itemViews.add(itemView)
                body.addView(itemView, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (8 * density).toInt() })
            }
            // Hubungkan urutan focus antar item supaya navigasi D-pad atas/bawah urut.
            for (i in itemViews.indices) {
                // Explicit up/down ids make D-pad moves follow list order. The first item has no
                // up target and the last has no down target, so those moves are left to the
                // default focus search.
                if (i > 0) itemViews[i].nextFocusUpId = itemViews[i - 1].id
                if (i < itemViews.size - 1) itemViews[i].nextFocusDownId = itemViews[i + 1].id
            }
            if (isMiniScreenMode(context) && itemViews.isNotEmpty()) {
                // post defers the request until the view is attached and laid out inside the new
                // dialog, which is only shown after this branch.
                itemViews.first().post { itemViews.first().requestFocus() }
            }
        }

        // The loading dialog is replaced rather than updated: it is dismissed, and a new dialog
        // with the same title is built around body.
        dialog.dismiss()
        val resultDialog = AlertDialog.Builder(context)
            .setTitle("Update Online")
            .setView(body)
            .setNegativeButton("Tutup", null)
            .show()

        // Dukung tombol Scroll Up/Down yang diatur pengguna selain D-pad atas/bawah.
        if (isMiniScreenMode(context)) {
            // A stored value of -1 means no custom key is set, and the checks below then rely on
            // the D-pad key alone.
            val scrollUpKey = ChannelStorage.loadScrollUpKeyCode(context)
            val scrollDownKey = ChannelStorage.loadScrollDownKeyCode(context)
            resultDialog.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val isUp = keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                    (scrollUpKey != -1 && keyCode == scrollUpKey)
                val isDown = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                    (scrollDownKey != -1 && keyCode == scrollDownKey)
                if (!isUp && !isDown) return@setOnKeyListener false
                val currentFocus = resultDialog.currentFocus
                val direction = if (isUp) View.FOCUS_UP else View.FOCUS_DOWN
                val nextFocus = currentFocus?.focusSearch(direction)
                // The key is consumed only when a view exists in that direction; otherwise false
                // lets the dialog handle it normally.
                if (nextFocus != null) { nextFocus.requestFocus(); true } else false
            }
        }
    }

    /**
     * Either branch yields null when no usable file URI is found, and any exception also becomes
     * null. The receiver reports a null result as a failed download.
     */
    private fun getDownloadedFileUri(downloadManager: DownloadManager, downloadId: Long): Uri? {
        // Android 7.0+ memakai getUriForDownloadedFile; versi lebih lama membaca kolom
        // local_uri langsung dari cursor DownloadManager.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                downloadManager.getUriForDownloadedFile(downloadId)
            } else {
                val query = DownloadManager.Query().setFilterById(downloadId)
                downloadManager.query(query)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        // A missing column gives index -1, so this check returns null instead of
                        // letting getString fail.
                        val uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                        if (uriIndex >= 0) {
                            Uri.parse(cursor.getString(uriIndex))
                        } else null
                    } else null
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun downloadAndInstall(context: Context, apkUrl: String, fileName: String) {
        // Android 8.0+ butuh izin khusus "Install unknown apps" per aplikasi. Kalau belum diberi,
        // langsung tuntun user ke halaman izinnya lalu stop, tanpa mengunduh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(
                context,
                "Izinkan \"Instal aplikasi tidak dikenal\" untuk DIVA dulu, lalu ketuk file update-nya lagi.",
                Toast.LENGTH_LONG
            ).show()
            // The package: URI opens the settings page for this app only. NEW_TASK is added
            // because context may not be an Activity.
            context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }

        // Sebelum Android 10: pastikan izin WRITE_EXTERNAL_STORAGE sudah diberi sebelum
        // menyimpan APK.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
        ) {
            // The permission prompt can only be requested from an Activity; with another context
            // only the toast is shown. The result is not awaited, so this call ends here either
            // way.
            if (context is Activity) {
                ActivityCompat.requestPermissions(
                    context,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    9201
                )
            }
            Toast.makeText(
                context,
                "Izinkan akses penyimpanan dulu, lalu ketuk file update-nya lagi.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // An earlier copy is removed first; otherwise the download lands under another name and
        // the old file would be installed.
        File(context.getExternalFilesDir(null), fileName).delete()
        // The destination is the app-specific external files directory under fileName. This is the
        // same path that is deleted above and checked as downloadedApk in the receiver.
        val request = DownloadManager.Request(Uri.parse(apkUrl))
            .setTitle(fileName)
            .setDescription("Mengunduh update DIVA...")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(context, null, fileName)
            .setMimeType("application/vnd.android.package-archive")

        // The returned id is what the receiver compares against, since ACTION_DOWNLOAD_COMPLETE is
        // broadcast for every finished download, not only this one.
        val downloadId = downloadManager.enqueue(request)
        Toast.makeText(context, "Mengunduh $fileName...", Toast.LENGTH_SHORT).show()

        // Begitu unduh selesai, langsung buka installer dengan URI hasil download-nya.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // Broadcasts for other downloads are ignored and leave the receiver registered.
                if (completedId != downloadId) return
                // Unregistering on the first matching broadcast makes the receiver one-shot. Any
                // error from it is swallowed so that installation still proceeds.
                try { ctx.unregisterReceiver(this) } catch (_: Exception) {}

                val fileUri = getDownloadedFileUri(downloadManager, downloadId)
                if (fileUri == null) {
                    Toast.makeText(ctx, "Gagal mengunduh $fileName.", Toast.LENGTH_LONG).show()
                    return
                }

                // Kalau SelfUpdater didukung dan file APK-nya ada, pasang lewat SelfUpdater
                // dengan installer sistem sebagai cadangan; selain itu langsung buka
                // installer sistem.
                val downloadedApk = File(ctx.getExternalFilesDir(null), fileName)
                // SelfUpdater.pasang takes the File itself, so it is used only when the file
                // exists at the expected path. The lambda passed to it opens the system installer
                // with the same URI.
                if (SelfUpdater.didukung() && downloadedApk.isFile) {
                    SelfUpdater.pasang(ctx, downloadedApk) {
                        bukaInstallerSistem(ctx, fileUri)
                    }
                } else {
                    bukaInstallerSistem(ctx, fileUri)
                }
            }
        }
        // The receiver is registered on the application context, so it does not depend on the
        // dialog or Activity that started the download. From Android 13 an explicit export flag is
        // passed; older versions use the overload without flags.
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.applicationContext.registerReceiver(receiver, filter)
        }
    }

    /**
     * FLAG_GRANT_READ_URI_PERMISSION lets the installer read the URI handed out by
     * DownloadManager. NEW_TASK is needed because ctx may not be an Activity.
     */
    private fun bukaInstallerSistem(ctx: Context, fileUri: Uri) {
        val installIntent = Intent(Intent.ACTION_VIEW)
        installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive")
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            ctx.startActivity(installIntent)
        } catch (e: Exception) {
            // If no activity handles the APK MIME type, startActivity throws, and the user gets
            // this toast instead of a crash.
            Toast.makeText(
                ctx,
                "Tidak ada installer APK yang bisa dibuka di perangkat ini.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
