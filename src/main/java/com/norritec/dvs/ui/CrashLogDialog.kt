/*
 * Lists saved crash log files as tappable rows in a scrolling dialog, and a tap opens a second
 * dialog with that file's text. show calls CrashLogger.listLogs once and uses the same File list
 * for the rows and for the delete-all button. That button appears only when at least one file
 * exists. showContent reads the file at tap time and offers a copy-to-clipboard button.
 */
package com.norritec.dvs.ui

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.norritec.dvs.util.CrashLogger
import java.io.File

/**
 * Daftar log crash tersimpan ([CrashLogger]). Tap satu entry → lihat isinya lalu
 * "Salin" (clipboard). "Hapus Semua" untuk reset.
 */
object CrashLogDialog {

    fun show(context: Context) {
        val density = effectiveDensity(context)
        val logs = CrashLogger.listLogs(context)
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val p = (16 * density).toInt(); setPadding(p, p, p, p)
        }
        // With no files, the dialog shows only a hint text and the close button.
        if (logs.isEmpty()) {
            list.addView(TextView(context).apply {
                text = "Belum ada log crash tersimpan."
                setTextColor(Tema.muted()); textSize = 13f
            })
        } else {
            for (f in logs) {
                // The row label comes from the file name: "crash_a_b.txt" becomes "a b". A name
                // lacking the prefix or suffix only has its underscores replaced.
                val ts = f.name.removePrefix("crash_").removeSuffix(".txt").replace("_", " ")
                list.addView(TextView(context).apply {
                    text = ts
                    setTextColor(Tema.fg()); textSize = 15f
                    val px = (12 * density).toInt(); val py = (10 * density).toInt()
                    setPadding(px, py, px, py)
                    // Rows are focusable so keys can reach them. The focus highlight gets a 6 dp
                    // stroke in mini screen mode and 3 dp otherwise.
                    isClickable = true; isFocusable = true
                    setOnClickListener { showContent(context, f) }
                    addFocusHighlight(this, Tema.c("#1C2330"), density, borderWidthDp = if (isMiniScreenMode(context)) 6f else 3f)
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = (8 * density).toInt() })
            }
        }
        val scroll = ScrollView(context).apply { addView(list) }
        val builder = AlertDialog.Builder(context)
            .setTitle("Log Crash Tersimpan")
            .setView(scroll)
            .setNegativeButton("Tutup", null)
        if (logs.isNotEmpty()) {
            builder.setNeutralButton("Hapus Semua") { _, _ ->
                logs.forEach { it.delete() }
                Toast.makeText(context, "Log crash dihapus.", Toast.LENGTH_SHORT).show()
            }
        }
        builder.show()
    }

    private fun showContent(context: Context, file: File) {
        val density = effectiveDensity(context)
        // A read error doesn't escape the tap handler. Its message becomes the shown content, and
        // Salin would copy that message.
        val content = try { file.readText() } catch (e: Exception) { "(Gagal membaca file: ${e.message})" }
        val textView = TextView(context).apply {
            text = content
            setTextColor(Tema.fg()); textSize = 12f
            setTextIsSelectable(true)
            typeface = Typeface.MONOSPACE
            val pad = (16 * density).toInt(); setPadding(pad, pad, pad, pad)
        }
        AlertDialog.Builder(context)
            .setTitle(file.name)
            .setView(ScrollView(context).apply { addView(textView) })
            .setPositiveButton("Salin") { _, _ ->
                val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the same content string that the dialog displays.
                cb.setPrimaryClip(ClipData.newPlainText("crash log", content))
                Toast.makeText(context, "Disalin ke clipboard.", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Tutup", null)
            .show()
    }
}
