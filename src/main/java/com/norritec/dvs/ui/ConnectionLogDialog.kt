/*
 * Reads the whole connection log once and shows it in a dialog. When readAll returns null, the
 * dialog holds a short message and a close button. Otherwise it holds scrollable, selectable
 * monospace text, with buttons to copy that text or clear the stored log.
 */
package com.norritec.dvs.ui

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.norritec.dvs.util.ConnectionEventLogger

/**
 * Menampilkan log riwayat koneksi (dari [ConnectionEventLogger]) di dalam dialog,
 * lengkap dengan tombol "Salin" (ke clipboard) dan "Hapus Log".
 */
object ConnectionLogDialog {

    fun show(context: Context) {
        val log = ConnectionEventLogger.readAll(context)
        val density = effectiveDensity(context)
        // Only null selects the message-only dialog, and the method returns right after it.
        if (log == null) {
            AlertDialog.Builder(context)
                .setTitle("Log Koneksi")
                .setMessage("Belum ada event koneksi tercatat.")
                .setNegativeButton("Tutup", null)
                .show()
            return
        }
        val textView = TextView(context).apply {
            text = log
            setTextColor(Tema.fg())
            textSize = 12f
            setTextIsSelectable(true)
            typeface = Typeface.MONOSPACE
            val pad = (16 * density).toInt(); setPadding(pad, pad, pad, pad)
        }
        val scroll = ScrollView(context).apply { addView(textView) }
        AlertDialog.Builder(context)
            .setTitle("Log Koneksi")
            .setView(scroll)
            // "Salin" membawa log ke clipboard; hapus log ada di "Hapus Log" (tombol netral).
            .setPositiveButton("Salin") { _, _ ->
                val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the text captured when the dialog opened, not a fresh read of the log.
                cb.setPrimaryClip(ClipData.newPlainText("connection log", log))
                Toast.makeText(context, "Disalin ke clipboard.", Toast.LENGTH_SHORT).show()
            }
            .setNeutralButton("Hapus Log") { _, _ ->
                ConnectionEventLogger.clear(context)
                // Clearing doesn't rebuild any view. The AlertDialog button click also dismisses
                // the dialog.
                Toast.makeText(context, "Log koneksi dihapus.", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Tutup", null)
            .show()
    }
}
