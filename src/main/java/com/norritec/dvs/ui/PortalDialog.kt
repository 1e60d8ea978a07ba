/*
 * Builds two dialogs in code: a portal summary and an e-KTA card viewer. Both stop with a toast
 * when PortalApp.notReadyReason is non-empty. The summary first draws any stored badges, then
 * shows the dialog and asks PortalApp for fresh badges and rank data. Its callbacks fill the text
 * views and do nothing once the dialog is no longer showing. Its buttons open portal pages through
 * openPage or open showKta, and showKta shows the stored card file before its background sync
 * replaces it.
 */
package com.norritec.dvs.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.norritec.dvs.data.PortalApp
import java.util.Locale

/**
 * Jendela ringkasan portal. Isinya: "Pesan · Surat · Pengumuman",
 * tombol halaman portal, tombol e-KTA, dan ringkasan PERINGKAT TG 555.
 */
object PortalDialog {

    /** Buka halaman portal di browser, lewat halaman login (?next=). */
    fun openPage(ctx: Context, page: String) {
        // The page name is appended unchanged after next=, so openPage(ctx, "pesan.php") sends the
        // login page next=pesan.php.
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the browser start even when ctx is not an Activity, for
            // example an application context.
            ctx.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://portal.example/login/login.php?next=$page"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            // Any exception from startActivity is reported here instead of crashing, for example
            // when no app handles ACTION_VIEW.
            Toast.makeText(ctx, "Tidak ada aplikasi browser untuk membuka portal.", Toast.LENGTH_LONG).show()
        }
    }

    fun show(ctx: Context) {
        // An empty string means ready; any other text is shown to the user as the reason, and no
        // views are built.
        val notReady = PortalApp.notReadyReason()
        if (notReady.isNotEmpty()) {
            Toast.makeText(ctx, notReady, Toast.LENGTH_LONG).show()
            return
        }
        val density = effectiveDensity(ctx)

        // Converts dp to pixels and truncates toward zero, so at density 2.75 px(18) is 49.
        fun px(v: Int) = (v * density).toInt()

        val bgDark = Color.parseColor("#141A24")
        val txtMain = Color.WHITE
        val txtSub = Color.parseColor("#9FB0CC")
        val accent = Color.parseColor("#2BD4A6")

        fun label(t: String, sp: Float, bold: Boolean, color: Int, mono: Boolean = false) =
            TextView(ctx).apply {
                text = t; textSize = sp; setTextColor(color)
                typeface = if (mono) Typeface.MONOSPACE else Typeface.DEFAULT
                // The typeface chosen above is applied again with BOLD style, so mono and bold can
                // combine.
                if (bold) setTypeface(typeface, Typeface.BOLD)
            }

        val btnFill = Color.parseColor("#26324A")
        fun button(t: String, onClick: () -> Unit) = Button(ctx).apply {
            text = t; isAllCaps = false; textSize = 14f
            setTextColor(txtMain); minHeight = 0; minimumHeight = 0
            setPadding(px(8), px(10), px(8), px(10))
            // Buttons can always take D-pad focus. Focus in touch mode depends on navFocusEnabled,
            // because otherwise a first tap would only focus the button instead of clicking it.
            isFocusable = true; isFocusableInTouchMode = navFocusEnabled(ctx)
            background = roundedRect(btnFill, 10f * density, px(1), Color.parseColor("#3C4B6B"))
            addFocusHighlight(this, btnFill, density, 10f)
            setOnClickListener { onClick() }
        }

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(18), px(16), px(18), px(8))
            setBackgroundColor(bgDark)
        }

        root.addView(label("PORTAL PORTAL.EXAMPLE", 18f, true, accent))
        // Shows the account's call sign, or an empty line when akun() or its call is null.
        root.addView(label(PortalApp.akun()?.call.orEmpty(), 13f, false, txtSub, mono = true))

        // --- Ringkasan: Pesan · Surat · Pengumuman ---
        val txtCounts = label("Memuat…", 15f, true, txtMain).apply { setPadding(0, px(12), 0, 0) }
        // Stays hidden until showBadges finds an announcement with a title.
        val txtAnn = label("", 12.5f, false, txtSub).apply { visibility = View.GONE }
        root.addView(txtCounts); root.addView(txtAnn)
        // Counts from an earlier fetch appear at once; with none stored, "Memuat…" stays until the
        // badges callback runs.
        PortalApp.lastBadges?.let { showBadges(txtCounts, txtAnn, it) }

        val grid = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, px(10), 0, 0)
        }
        // Width 0 with weight 1 makes each button in a row take an equal share of the width, with
        // 3dp margins on each side.
        fun rowLp() = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            .apply { setMargins(px(3), 0, px(3), 0) }
        grid.addView(button("Pesan") { openPage(ctx, "pesan.php") }, rowLp())
        grid.addView(button("Surat") { openPage(ctx, "surat.php") }, rowLp())
        root.addView(grid)
        val grid2 = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, px(6), 0, 0)
        }
        grid2.addView(button("Logbook") { openPage(ctx, "logbook.php") }, rowLp())
        grid2.addView(button("Beranda") { openPage(ctx, "dashboard.php") }, rowLp())
        root.addView(grid2)
        // KTA Digital takes the full width, and its side margins match the grid buttons so the
        // edges line up.
        root.addView(button("KTA Digital") { showKta(ctx) }.apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = px(10); leftMargin = px(3); rightMargin = px(3) }
        })

        root.addView(label("PERINGKAT TG 555", 13f, true, accent).apply { setPadding(0, px(16), 0, 0) })
        val txtRank = label("Memuat…", 12f, false, txtMain, mono = true).apply {
            setPadding(0, px(4), 0, 0)
        }
        root.addView(txtRank)
        root.addView(button("Peringkat Lengkap") { openPage(ctx, "peringkat.php") }.apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = px(8); leftMargin = px(3); rightMargin = px(3) }
        })

        // The content is wrapped in a ScrollView so every row can still be reached on short
        // screens.
        val dlg = AlertDialog.Builder(ctx)
            .setView(ScrollView(ctx).apply { setBackgroundColor(bgDark); addView(root) })
            .setNegativeButton("Tutup", null)
            .create()
        dlg.show()
        // The negative button exists only after show(), so its color is set after that; the
        // null-safe call covers a missing button.
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(accent)

        PortalApp.badges(ctx) { r ->
            if (!dlg.isShowing) return@badges
            val b = r.value
            when {
                r.ok && b != null -> showBadges(txtCounts, txtAnn, b)
                // On failure, the error text replaces the counts only when no earlier badges
                // exist; counts already drawn are kept.
                PortalApp.lastBadges == null ->
                    txtCounts.text = "Belum tersambung ke portal" +
                        (if (r.message.isNotBlank()) ": ${r.message}" else "")
            }
        }
        PortalApp.rank(ctx) { r ->
            if (!dlg.isShowing) return@rank
            val rp = r.value
            if (r.ok && rp != null) {
                val sb = StringBuilder()
                // The first line reads like "<month>  ·  37 peserta", taking the month text as it
                // comes.
                sb.append(rp.month).append("  ·  ").append(rp.participants).append(" peserta\n")
                rp.me?.let { me ->
                    sb.append("ANDA: #").append(me.pos).append("  ")
                        .append(String.format(Locale.US, "%.1f", me.score)).append(" poin\n")
                        .append(String.format(Locale.US, "%.1f", me.minutes)).append(" mnt · ")
                        .append(me.days).append(" hari · ").append(me.nets).append(" net\n")
                } ?: sb.append("Anda belum masuk peringkat bulan ini.\n")
                // juara 1–3 bulan lalu
                if (rp.lastMonthPos in 1..3) {
                    sb.append("Bulan lalu: JUARA ").append(rp.lastMonthPos).append("\n")
                }
                sb.append("\n")
                // Each row lines up in the monospace view: position right-aligned in 2 columns,
                // call cut to 8 and left-aligned, name cut or padded to 12. For example, position
                // 3, call "ABCDEFGHIJ", name "Name" and score 42.0 give " 3. ABCDEFGH Name
                // 42.0".
                rp.top.forEach { row ->
                    sb.append(
                        String.format(Locale.US, "%2d. %-8s %s %.1f\n",
                            row.pos, row.call.take(8), row.name.take(12).padEnd(12), row.score)
                    )
                }
                // trimEnd drops the newline after the last row, or the blank line when top is
                // empty.
                txtRank.text = sb.toString().trimEnd()
            } else {
                // The server message, when present, goes on a second line under the fixed failure
                // text.
                txtRank.text = "Belum bisa memuat peringkat." +
                    (if (r.message.isNotBlank()) "\n${r.message}" else "")
            }
        }
    }

    /**
     * Shows the announcement line while there is a titled announcement and hides it otherwise, so
     * a later update with ann 0 clears the earlier title.
     */
    private fun showBadges(txtCounts: TextView, txtAnn: TextView, b: PortalApp.Badges) {
        txtCounts.text = "Pesan ${b.chat}  ·  Surat ${b.mail}  ·  Pengumuman ${b.ann}"
        if (b.ann > 0 && b.annTitle.isNotBlank()) {
            txtAnn.text = "Pengumuman baru: ${b.annTitle}"
            txtAnn.visibility = View.VISIBLE
        } else txtAnn.visibility = View.GONE
    }

    /**
     * e-KTA OFFLINE-FIRST: gambar langsung ditampilkan dari file tersimpan di
     * HP, lalu disinkronkan di latar. Tanpa sinyal pun e-KTA tetap bisa dibuka.
     */
    fun showKta(ctx: Context) {
        val notReady = PortalApp.notReadyReason()
        if (notReady.isNotEmpty()) {
            Toast.makeText(ctx, notReady, Toast.LENGTH_LONG).show()
            return
        }
        val density = effectiveDensity(ctx)
        val bg = Color.parseColor("#141A24")

        // adjustViewBounds with FIT_CENTER keeps the card's aspect ratio while the image fills the
        // column width.
        val img = ImageView(ctx).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            val p = (8 * density).toInt(); setPadding(p, p, p, p)
        }
        val status = TextView(ctx).apply {
            setTextColor(Color.parseColor("#9FB0CC")); textSize = 12f; gravity = Gravity.CENTER
            val p = (6 * density).toInt(); setPadding(0, p, 0, p)
            text = "Memuat e-KTA…"
        }
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(bg)
            addView(status); addView(img, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // Tampilkan dulu yang TERSIMPAN di HP (tanpa sinyal tetap bisa dibuka)
        val cached = PortalApp.ktaFile(ctx)
        // The stored file is drawn before the dialog opens, so the card appears even when the sync
        // below never succeeds.
        if (cached != null) {
            tampil(img, cached)
            status.text = "e-KTA tersimpan di perangkat · memeriksa pembaruan…"
        }

        val dlg = AlertDialog.Builder(ctx)
            .setView(ScrollView(ctx).apply { setBackgroundColor(bg); addView(col) })
            .setNegativeButton("Tutup", null)
            .create()
        dlg.show()

        // Sinkronkan dengan server di latar
        PortalApp.syncKta(ctx) { file, updated, msg ->
            if (!dlg.isShowing) return@syncKta
            if (file != null) {
                // The image is decoded again only when the file changed or nothing was stored
                // before; otherwise the bitmap already shown stays.
                if (updated || cached == null) tampil(img, file)
                // A file with a non-blank message means the stored copy is being shown and the
                // message explains why.
                status.text = when {
                    msg.isBlank() -> "e-KTA terbaru · tersimpan di perangkat (bisa dibuka tanpa sinyal)"
                    else -> "Menampilkan e-KTA tersimpan ($msg)"
                }
            } else {
                // Without any file, the status text is the only output, and the image stays empty.
                status.text = if (msg.isBlank()) "e-KTA belum tersedia" else "e-KTA belum bisa dimuat: $msg"
            }
        }
    }

    /**
     * decodeFile returns null for a missing or unreadable file; in that case the ImageView keeps
     * what it already shows.
     */
    private fun tampil(img: ImageView, f: java.io.File) {
        android.graphics.BitmapFactory.decodeFile(f.absolutePath)?.let {
            img.setImageBitmap(it)
        }
    }
}
