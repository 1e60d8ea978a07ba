/*
 * Shows a dialog listing up to twenty recently heard stations, each of which can be tapped to log
 * a QSO with a fixed report and queue it for upload. show() starts the sync and builds the views,
 * and defines a local render() that rebuilds the rows only when a signature of entry ids and
 * per-row state labels changes. A poll on the main looper runs once a second and calls render()
 * whenever QsoLog.version or QsoSync.version has moved since the last render. Tapping a row goes
 * through logOne(), which writes the record to the logbook, enqueues it, marks the entry logged and
 * optionally forwards it to QRZ, then forces a re-render. The poll starts when the dialog is shown
 * and is removed when it is dismissed.
 */
package com.norritec.dvs.ui

import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.norritec.dvs.MainActivity
import com.norritec.dvs.data.QrzLogbook
import com.norritec.dvs.data.QsoLog
import com.norritec.dvs.data.QsoSync
import com.norritec.dvs.data.QsoSyncSetup
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dialog ringkas untuk mencatat QSO langsung dari daftar stasiun yang
 * terdengar. Pengguna cukup memilih stasiun lalu mengetuknya — QSO dicatat
 * dengan laporan default (59/59, band 70cm) dan diantrekan untuk dikirim.
 */
object QsoQuickLogDialog {

    /**
     * Cap on rendered rows; a longer heardSnapshot() is cut with subList, so only its first 20
     * entries are shown.
     */
    private const val MAX_ROWS = 20
    private const val DEFAULT_BAND = "70cm"

    private val ROW_BG = Color.parseColor("#1C2330")
    /**
     * The focused row swaps to this background and to black text, so D-pad focus stands out from
     * the dark rows.
     */
    private val ROW_BG_FOCUS = Color.parseColor("#FFEB3B")
    private val TEXT_MAIN = Color.WHITE
    private val TEXT_SUB = Color.parseColor("#9AA5B8")
    private val TEXT_FOCUS = Color.BLACK

    fun show(context: Context) {
        // Pastikan sinkronisasi QSO berjalan dan picu pengiriman segera.
        QsoSyncSetup.start(context, persist = true)
        QsoLog.init(context.applicationContext.filesDir)
        QsoSync.kick(force = true)
        // All pixel sizes below scale by density; for example, 6dp of padding at density 2.0
        // becomes 12 px.
        val density = effectiveDensity(context)
        val pad = (6 * density).toInt()
        // A fixed Locale.US keeps the time digits the same whatever the device locale is.
        val tFmt = SimpleDateFormat("HH:mm", Locale.US)

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        // Satu baris status sinkronisasi.
        val statusText = TextView(context).apply {
            textSize = 11f
            setTextColor(TEXT_SUB)
            setPadding(0, 0, 0, (4 * density).toInt())
        }
        root.addView(statusText)
        // Daftar stasiun yang terdengar.
        val listBox = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(listBox)

        // These locals are shared by render(), the poll and the row listeners; focusedId -1 means
        // no row has been chosen yet, so the first row takes focus.
        var shownVersion = -1
        var shownSyncVersion = -1
        var shownSig = ""
        var focusedId = -1
        fun render() {
            shownVersion = QsoLog.version
            shownSyncVersion = QsoSync.version
            // An empty status line falls back to a hint about what tapping does.
            val statusLine = QsoSync.statusLine().ifEmpty { "OK = catat & kirim ke server" }
            // Comparing first avoids calling setText on every poll when the status has not
            // changed.
            if (statusText.text?.toString() != statusLine) statusText.text = statusLine
            val all = QsoLog.heardSnapshot()
            val heard = if (all.size > MAX_ROWS) all.subList(0, MAX_ROWS) else all
            // Tanda tangan termasuk status sinkron per baris, supaya perubahan
            // status kirim langsung ter-render.
            val sig = heard.joinToString("|") { "${it.id}:${stateLabel(it)}" }
            // The childCount check makes the very first call build even when the signature
            // matches, such as an empty list against the initial empty shownSig; after that, the
            // placeholder text counts as a child.
            if (sig == shownSig && listBox.childCount > 0) return
            shownSig = sig
            listBox.removeAllViews()

            if (heard.isEmpty()) {
                listBox.addView(TextView(context).apply {
                    text = "Belum ada stasiun terdengar."
                    textSize = 13f
                    setTextColor(TEXT_SUB)
                })
                return
            }

            var focusRow: View? = null
            for (h in heard) {
                val stateLabel = stateLabel(h)
                val line1 = TextView(context).apply {
                    text = "${tFmt.format(Date(h.firstTs))}  ${h.callsign}"
                    textSize = 15f
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    setTextColor(TEXT_MAIN)
                    maxLines = 1
                }
                val line2 = TextView(context).apply {
                    text = listOf(h.name, stateLabel).filter { it.isNotEmpty() }.joinToString("  -  ")
                    textSize = 12f
                    setTextColor(TEXT_SUB)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }
                val row = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding((8 * density).toInt(), (5 * density).toInt(),
                               (8 * density).toInt(), (5 * density).toInt())
                    isClickable = true
                    isFocusable = true
                    isFocusableInTouchMode = false
                    addView(line1)
                    if (line2.text.isNotEmpty()) addView(line2)
                }
                // Each iteration gets its own closure over this row and its two text views.
                fun redrawRow(focused: Boolean) {
                    row.background = roundedRect(
                        if (focused) ROW_BG_FOCUS else ROW_BG, 6 * density,
                        if (focused) (3 * density).toInt().coerceAtLeast(2) else 0,
                        Color.BLACK
                    )
                    line1.setTextColor(if (focused) TEXT_FOCUS else TEXT_MAIN)
                    line2.setTextColor(if (focused) TEXT_FOCUS else TEXT_SUB)
                }
                redrawRow(false)
                row.setOnFocusChangeListener { _, hasFocus ->
                    redrawRow(hasFocus)
                    // Remembering the focused id lets a rebuild give focus back to the same
                    // station.
                    if (hasFocus) focusedId = h.id
                }
                row.setOnClickListener {
                    focusedId = h.id
                    logOne(context, h)
                    // Kosongkan tanda tangan supaya daftar digambar ulang
                    // dengan status terbaru.
                    listBox.post {
                        shownSig = ""
                        render()
                    }
                }
                listBox.addView(row, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (4 * density).toInt() })

                // Focus goes to the remembered station if it is still listed, otherwise to the
                // first row when nothing was chosen yet; if the remembered station dropped off the
                // list, focusRow stays null and the first child is focused.
                if (h.id == focusedId || focusRow == null && focusedId == -1) focusRow = row
            }
            (focusRow ?: listBox.getChildAt(0))?.requestFocus()
        }

        // A null listener on the button just closes the dialog.
        val dialog = AlertDialog.Builder(context)
            .setTitle("Log QSO")
            .setView(ScrollView(context).apply { addView(root) })
            .setPositiveButton("Tutup", null)
            .create()

        // Polling status tiap detik selama dialog terbuka; daftar hanya
        // dibangun ulang saat tanda tangannya berubah.
        val handler = Handler(Looper.getMainLooper())
        // Reschedules itself every 1000 ms while it is registered, and calls render() only when
        // one of the two versions differs from the one last rendered.
        val poll = object : Runnable {
            override fun run() {
                if (QsoLog.version != shownVersion || QsoSync.version != shownSyncVersion) {
                    render()
                }
                handler.postDelayed(this, 1_000L)
            }
        }
        // Teruskan tombol PTT ke MainActivity selama dialog terbuka.
        val mainActivity = findActivity(context)
        // Keys go to MainActivity's PTT handler; when no MainActivity is found in the context
        // chain, false lets the dialog handle the key normally.
        dialog.setOnKeyListener { _, _, event ->
            mainActivity?.handlePttKeyFromDialog(event) ?: false
        }
        // The first render and the start of the poll wait until the dialog is shown, so
        // requestFocus acts on views that are attached.
        dialog.setOnShowListener {
            render()
            handler.postDelayed(poll, 1_000L)
        }
        // Without this removal the self-rescheduling poll would keep running after the dialog is
        // closed.
        dialog.setOnDismissListener { handler.removeCallbacks(poll) }
        dialog.show()
        // Stretches the dialog to the full screen width, while its height wraps the list.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Label status untuk satu baris — kosong kalau belum pernah dicatat sama
     * sekali.
     */
    private fun stateLabel(e: QsoLog.HeardEntry): String {
        // A never-logged entry gets an empty label, so its second line shows only the name, or is
        // left out if there is no name either.
        if (!e.logged) return ""
        // States 1, 2 and 3 map to the queued, sent and rejected labels; any other value shows
        // DICATAT.
        return when (QsoSync.stateOf(e.logUid)) {
            1    -> "ANTRE"
            2    -> "TERKIRIM"
            3    -> "DITOLAK"
            else -> "DICATAT"
        }
    }

    /** Catat satu QSO ke koordinator sinkron, lalu umpan-balik lewat Toast. */
    private fun logOne(context: Context, e: QsoLog.HeardEntry) {
        // The guest check comes first, so a guest never builds or enqueues a record.
        if (QsoSyncSetup.isGuest(e.myCall)) {
            Toast.makeText(context,
                "Akun tamu tidak bisa mencatat log. Tambahkan profil akun sendiri.",
                Toast.LENGTH_LONG).show()
            return
        }
        // Baris yang sudah dicatat hanya boleh dicatat ulang kalau ditolak
        // server (status 3).
        if (e.logged && QsoSync.stateOf(e.logUid) != 3) {
            Toast.makeText(context, "${e.callsign} sudah dicatat.", Toast.LENGTH_SHORT).show()
            return
        }
        // Laporan default 59/59, band 70cm.
        val form = mapOf("rst_sent" to "59", "rst_rcvd" to "59", "band" to DEFAULT_BAND)
        // The record is built from the heard entry's id together with this fixed form.
        val record = QsoLog.buildRecord(e.id, form)

        // The record goes to the device logbook first, as the QSO Logger form does. add also marks
        // the row logged, so if the enqueue fails the row still shows DICATAT.
        try {
            QsoLog.add(record, e.id)
        } catch (x: Exception) {
            Toast.makeText(context, "Gagal menulis logbook: ${x.message}", Toast.LENGTH_LONG).show()
            return
        }
        if (QsoSync.enqueue(record)) {
            // The stored uid is what stateOf() later looks up for the row label; if the record has
            // no APP_NORRITEC_UID, an empty string is stored.
            QsoLog.markLogged(e.id, record["APP_NORRITEC_UID"] ?: "")
            Toast.makeText(context, "QSO ${e.callsign} dicatat.", Toast.LENGTH_SHORT).show()
            // Kirim juga ke QRZ bila aktif; hasilnya ditampilkan lewat Toast.
            val appCtx = context.applicationContext
            // The callback's Toast uses the application context, so it does not depend on the
            // dialog's context.
            QrzLogbook.sendIfActive(appCtx, record) { r ->
                Toast.makeText(appCtx, r.message, Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(context, "Gagal menyimpan ke antrean kirim.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Walks the chain of ContextWrapper base contexts until it reaches a MainActivity, and returns
     * null when the chain ends without one.
     */
    private fun findActivity(context: Context): MainActivity? {
        var c: Context? = context
        while (c != null) {
            if (c is MainActivity) return c
            c = (c as? ContextWrapper)?.baseContext
        }
        return null
    }
}
