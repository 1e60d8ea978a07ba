/*
 * Builds a full-screen dialog that lists the favourite talkgroups, offers a number field for any
 * talkgroup in the repository, and switches the radio service to the chosen one. show loads the
 * talkgroup repository first and builds the dialog in its callback. A row tap or the OK button
 * leads to listen. listen asks TalkgroupRepository.route how to reach the group, then reconnects
 * the channel, selects the talkgroup through a gateway profile, or shows the refusal reason. While
 * the dialog is open, a main-thread runnable rewrites the header ticker every second until
 * dismissal removes it, and hardware keys other than BACK go to MainActivity.
 */
package com.norritec.dvs.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.norritec.dvs.MainActivity
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.TalkgroupRepository
import com.norritec.dvs.service.RadioServiceCommon
import com.norritec.dvs.service.RadioServiceMini

/**
 * Popup Daftar Talkgroup untuk turunan mini: daftar TG favorit (\u2605),
 * OK/tap = dengarkan lewat TalkgroupRepository.route, kolom angka untuk TG
 * di luar favorit, tombol PTT keras diteruskan ke MainActivity.
 */
object MiniTalkgroupDialog {

    fun show(context: Context, service: RadioServiceCommon?) {
        // build runs only from the load callback, so favoriteTgs and find work on loaded data.
        TalkgroupRepository.load(context) { build(context, service) }
    }

    private fun build(ctx: Context, s: RadioServiceCommon?) {
        // Basis ukuran dialog = effectiveDensity(ctx).
        val d = effectiveDensity(ctx)
        // Sizes scale by effectiveDensity, not the system density. For example, with d = 1.5,
        // dp(40) gives 60 px, and toInt truncates any fraction.
        fun dp(v: Int) = (v * d).toInt()
        val lay = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#0B1220")); setPadding(dp(6), dp(6), dp(6), dp(6)) }
        val head = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#151E2E")); setPadding(dp(8), dp(5), dp(8), dp(5)) }
        head.addView(TextView(ctx).apply { text = "FAVORIT"; textSize = 14f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(Color.parseColor("#F1F5F9")) })
        val tickerTv = TextView(ctx).apply { textSize = 12f; setTextColor(Color.parseColor("#FCD34D")); maxLines = 2 }
        head.addView(tickerTv)
        lay.addView(head, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(4) })
        val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val sc = ScrollView(ctx).apply { addView(list) }
        // A height of 0 with weight 1 lets the scroll list take whatever space the header and hint
        // line leave.
        lay.addView(sc, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val dlg = Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply { setContentView(lay); setCancelable(true) }

        val favs = TalkgroupRepository.favoriteTgs(ctx)
        // This is null when there is no service or no active profile, and then no row is marked
        // active.
        val activeTg = s?.activeProfile?.talkgroup
        // Baris yg akan difokus keypad: TG aktif atau favorit pertama.
        var firstRow: View? = null
        if (favs.isEmpty()) {
            list.addView(TextView(ctx).apply { text = "Belum ada TG favorit. Tambahkan dari HP (tab Talkgroup, ☆ Favorit) atau ketik nomor TG di bawah."; textSize = 12.5f; setTextColor(Color.parseColor("#9AA7BA")); setPadding(dp(4), dp(6), dp(4), dp(6)) })
        }
        favs.forEach { tg ->
            val isActive = (activeTg != null && tg.id == activeTg)
            val row = row(ctx, d, s, dlg, tg, isActive)
            // The first favourite row is kept unless a later row matches the active TG. For
            // example, with favourites 91, 3100 and 262 and active TG 3100, firstRow becomes the
            // 91 row, then the 3100 row, and stays there.
            if (firstRow == null || (activeTg != null && tg.id == activeTg)) firstRow = row
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)).apply { bottomMargin = dp(2) })
        }
        // Baris ketik nomor TG.
        val tgInput = EditText(ctx).apply { hint = "Nomor TG"; inputType = InputType.TYPE_CLASS_NUMBER; imeOptions = EditorInfo.IME_ACTION_GO; textSize = 14f; setTextColor(Color.WHITE); setHintTextColor(Color.parseColor("#9AA7BA")); isSingleLine = true; id = View.generateViewId(); setOnEditorActionListener { _, _, _ -> goNumber(this, ctx, s, dlg); true } }
        val go = Button(ctx).apply { text = "OK"; textSize = 13f; setTextColor(Color.WHITE); id = View.generateViewId(); isFocusable = true; addFocusHighlight(this, Color.parseColor("#2563EB"), d, 8f, 5f); setOnClickListener { goNumber(tgInput, ctx, s, dlg) } }
        list.addView(LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; addView(tgInput, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); addView(go, LinearLayout.LayoutParams(dp(56), dp(40))) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        // With no favourite rows, initial focus goes to the number field.
        if (firstRow == null) firstRow = tgInput
        // Panduan kontrol di bawah daftar.
        lay.addView(TextView(ctx).apply { text = "▲▼ pilih TG · OK dengarkan · PTT bicara"; textSize = 11f; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#9AA7BA")); setPadding(0, dp(3), 0, 0) })

        // Tick: refresh status tiap 1s selama dialog hidup (main thread).
        val h = android.os.Handler(android.os.Looper.getMainLooper())
        val tick = object : Runnable {
            override fun run() {
                val p = s?.activeProfile
                // ON AIR hanya dari RadioServiceMini.currentCallerInfo.
                val rx = (s as? RadioServiceMini)?.currentCallerInfo
                // Label TG dari tgSubs milik service.
                val tgS = TalkgroupRepository.parseSubs(s?.tgSubsJson)
                // Only the active profile's talkgroup is matched. With no profile the predicate is
                // always false and sub stays null.
                val sub = tgS?.items?.firstOrNull { p != null && it.tg == p.talkgroup }
                // Branch order sets priority: a live caller beats the subscription label, which
                // beats the profile name.
                tickerTv.text = when {
                    p == null -> "Belum tersambung"
                    // A blank callsign falls back to the numeric DMR ID.
                    rx != null -> "ON AIR ${rx.callsign.ifBlank { rx.norriTec.toString() }} · TG${p.talkgroup}"
                    // Only the text after the first "· " of subLabel is kept. If that separator is
                    // absent, substringAfter returns the whole label.
                    sub != null -> "TG${p.talkgroup} · ${TalkgroupRepository.subLabel(sub).substringAfter("· ")}"
                    else -> "TG${p.talkgroup} ${p.name}" +
                        if (s?.registeredNow == true) "" else " · menyambung..."
                }
                // The runnable reschedules itself. The loop ends only through removeCallbacks in
                // the dismiss listener.
                h.postDelayed(this, 1000)
            }
        }
        // Without this, the runnable would keep posting and updating tickerTv after the dialog
        // closes.
        dlg.setOnDismissListener { h.removeCallbacks(tick) }
        // PTT keras (selain BACK) diteruskan ke MainActivity.handlePttKeyFromDialog.
        dlg.setOnKeyListener { _, _, event ->
            val m = ctx as? MainActivity
            // This yields false when the context is not a MainActivity or the key is BACK, so BACK
            // keeps its default cancel behaviour.
            m != null && event.keyCode != KeyEvent.KEYCODE_BACK && m.handlePttKeyFromDialog(event)
        }
        dlg.show()
        // The first tick is posted, not run inline, so the ticker fills on the next main-loop pass
        // after show.
        h.post(tick)
        // Focus is requested after show, so D-pad navigation starts on the active or first row.
        firstRow?.requestFocus()
    }

    /** Dengarkan TG: routing lewat TalkgroupRepository.route, simpan TG terakhir, tutup dialog. */
    private fun listen(ctx: Context, s: RadioServiceCommon?, dlg: Dialog, tg: TalkgroupRepository.Tg) {
        // For Tidak, the early return skips saveLastTg and dismiss, so the dialog stays open after
        // the toast.
        when (val r = TalkgroupRepository.route(ctx, tg)) {
            is TalkgroupRepository.Route.Tidak -> { Toast.makeText(ctx, r.alasan, Toast.LENGTH_LONG).show(); return }
            is TalkgroupRepository.Route.Channel -> {
                // The channel is reconnected only when the routed profile differs from the active
                // one by equality.
                if (s?.activeProfile != r.profile) s?.connectToChannel(r.profile)
            }
            is TalkgroupRepository.Route.Gerbang -> {
                // A gateway route needs a user profile from ChannelRepository. Without one, this
                // returns early and leaves the dialog open.
                if (ChannelRepository.profileFor(r.profile) == null) { Toast.makeText(ctx, "Isi Profil User dulu", Toast.LENGTH_LONG).show(); return }
                s?.selectTalkgroup(r.profile)
            }
        }
        // This is reached only after a Channel or Gerbang branch and runs even when the service is
        // null.
        TalkgroupRepository.saveLastTg(ctx, tg)
        dlg.dismiss()
    }

    /** Baris TG yang bisa difokus (highlight sendiri) dan di-tap untuk dengarkan. */
    private fun row(ctx: Context, d: Float, s: RadioServiceCommon?, dlg: Dialog, tg: TalkgroupRepository.Tg, active: Boolean): Button {
        fun dp(v: Int) = (v * d).toInt()
        return Button(ctx).apply {
            text = "${tg.id}   ${tg.name}"
            textSize = 14f
            isAllCaps = false
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END // panjang \u2192 ellipsis, no wrap
            setTextColor(Color.parseColor(if (active) "#93C5FD" else "#F1F5F9"))
            id = View.generateViewId()
            isFocusable = true
            isFocusableInTouchMode = true
            setPadding(dp(10), 0, dp(10), 0)
            // Active rows use a blue-tinted base colour, while other rows use the same dark tone
            // as the header.
            addFocusHighlight(this, Color.parseColor(if (active) "#1B2D52" else "#151E2E"), d, 8f, 5f)
            setOnClickListener { listen(ctx, s, dlg, tg) }
        }
    }

    /** Kolom angka TG: TG harus ada di daftar; belum favorit = dijadikan favorit, lalu dengarkan. */
    private fun goNumber(tgInput: EditText, ctx: Context, s: RadioServiceCommon?, dlg: Dialog) {
        // Empty or non-numeric input yields null and leads to the toast below.
        val n = tgInput.text?.toString()?.trim()?.toIntOrNull()
        val tg = (if (n != null) TalkgroupRepository.find(n) else null)
            ?: return Toast.makeText(ctx, "TG tidak ada di Daftar Talkgroup", Toast.LENGTH_SHORT).show()
        // toggleFavorite runs only when the TG is not yet a favourite, so here it always adds, and
        // the TG appears as a row the next time the dialog opens.
        if (!TalkgroupRepository.isFavorite(ctx, tg)) TalkgroupRepository.toggleFavorite(ctx, tg)
        listen(ctx, s, dlg, tg)
    }

}
