/*
 * Stand-in for the APK update site (HTTPS, updates.example → 127.0.0.1:443, served through the Portal's
 * server by host name): `/apk/filelist.txt` (one .apk name a line, counted from the folder), the folder
 * page `/apk/` (a link to each .apk, as an autoindex page has) and the APK files of that folder.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder

class UpdateSite(private val dir: File) {
    /** Nama berkas .apk di folder, urut nama. */
    private fun apks(): List<String> = dir.listFiles().orEmpty()
        .filter { it.isFile && it.name.lowercase().endsWith(".apk") }.map { it.name }.sorted()

    fun layani(ex: HttpExchange) {
        val nama = URLDecoder.decode(ex.requestURI.rawPath.removePrefix("/apk/"), "UTF-8")
        val (code, type, body) = when {
            nama == "filelist.txt" -> Triple(200, "text/plain; charset=utf-8",
                apks().joinToString("") { "$it\n" }.toByteArray(Charsets.UTF_8))
            nama == "" -> Triple(200, "text/html; charset=utf-8",
                apks().joinToString("", "<html><body>\n", "</body></html>\n") { "<a href=\"$it\">$it</a><br>\n" }.toByteArray(Charsets.UTF_8))
            nama in apks() -> Triple(200, "application/vnd.android.package-archive", File(dir, nama).readBytes())
            else -> Triple(404, "text/plain", "tidak ada".toByteArray())
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
