/*
 * Controls of the second monitor (MonitorM2Normal on RadioServiceNormal.m2) on the RADIO tab: a
 * badge with M2's state and channel, a menu to switch M2 on/off, pick its channel, toggle its TG
 * mode and swap it with M1, the swap itself, and a short flash of the swiped card.
 */
package com.norritec.dvs.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.ServerProtocol
import com.norritec.dvs.data.TalkgroupRepository
import com.norritec.dvs.service.MonitorM2Normal
import com.norritec.dvs.service.RadioServiceNormal

/** Kendali Monitor M2: badge status, menu, tukar M1⇄M2, kilatan konfirmasi. */
object M2Ui {

    /** Badge kecil "M2 · STATUS · channel" (tanpa servis = OFF). */
    class Badge(ctx: Context, private val density: Float) {
        val view = TextView(ctx).apply {
            textSize = 11f; letterSpacing = 0.04f; setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            maxWidth = (170 * density).toInt()
            setPadding((10 * density).toInt(), 0, (10 * density).toInt(), 0)
            isClickable = true; contentDescription = "Monitor M2"
        }

        fun update(service: RadioServiceNormal?) {
            val m2 = service?.m2
            val st = m2?.state ?: MonitorM2Normal.State.OFF
            val ch = m2?.resolvedProfile?.name?.takeIf { m2.enabled }
            view.text = "M2 · ${st.name}" + (ch?.let { " · $it" } ?: "")
            val (bg, fg) = when (st) {
                MonitorM2Normal.State.OFF -> Tema.surface2() to Tema.muted()
                MonitorM2Normal.State.CONNECTING -> Tema.surface2() to Tema.accent()
                MonitorM2Normal.State.STANDBY -> Tema.surface2() to Tema.ok()
                MonitorM2Normal.State.RX, MonitorM2Normal.State.ERROR -> Tema.onAirBg() to Tema.onAir()
            }
            view.setTextColor(fg)
            view.background = roundedRect(bg, 999f, (1 * density).toInt().coerceAtLeast(1), Tema.border())
        }
    }

    /** Menu M2: nyala/mati, pilih channel, mode TG, tukar. onDone dipanggil setelah tiap aksi. */
    fun showMenu(ctx: Context, service: RadioServiceNormal?, onDone: () -> Unit) {
        val s = service ?: run { Toast.makeText(ctx, "Radio belum siap.", Toast.LENGTH_SHORT).show(); return }
        val m2 = s.m2
        val d = effectiveDensity(ctx)
        fun dp(v: Int) = (v * d).toInt()
        val list = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(8))
        }
        list.addView(TextView(ctx).apply {
            text = "Status: ${m2.state.name} · ${m2.detail}" + (m2.message?.let { "\n$it" } ?: "")
            textSize = 13f; setTextColor(Tema.muted()); setPadding(0, 0, 0, dp(8))
        })
        val dlg = AlertDialog.Builder(ctx).setTitle("Monitor M2")
            .setView(ScrollView(ctx).apply { addView(list) })
            .setNegativeButton("Tutup", null).create()
        fun item(label: String, action: () -> Unit) {
            list.addView(TextView(ctx).apply {
                text = label; textSize = 15f; setTextColor(Tema.fg())
                setPadding(dp(12), dp(10), dp(12), dp(10)); isClickable = true
                addFocusHighlight(this, Tema.c("#1C2330"), d)
                setOnClickListener { dlg.dismiss(); action() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(6) })
        }
        item(if (m2.enabled) "Matikan M2" else "Nyalakan M2") {
            m2.setEnabled(!m2.enabled)
            m2.message?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
            onDone()
        }
        item("Channel M2: ${m2.resolvedProfile?.name ?: "belum dipilih"}  ▾") {
            // Only norritec_bridge channels are offered, because M2 listens only over that path.
            val chs = ChannelRepository.channels.filter { it.protocol == ServerProtocol.NORRITEC_BRIDGE }
            val cur = chs.indexOfFirst { MonitorM2Normal.samePath(it, m2.resolvedProfile) }
            AlertDialog.Builder(ctx).setTitle("Pilih channel M2")
                .setSingleChoiceItems(chs.map { "${it.name} · TG ${it.talkgroup}" }.toTypedArray(), cur) { dd, i ->
                    dd.dismiss(); m2.setProfile(chs[i]); onDone()
                }
                .setNegativeButton("Batal", null).show()
        }
        if (TalkgroupRepository.betaEnabled(ctx)) {
            item("Mode M2: ${if (m2.tgMode) "Talkgroup" else "Channel"} (ketuk untuk ganti)") {
                m2.tgMode = !m2.tgMode; onDone()
            }
        }
        item("Tukar M1 ⇄ M2") { swap(ctx, s, onDone) }
        dlg.show()
    }

    /** Tukar M1 ⇄ M2 lewat servis; pesan gagal ditampilkan. */
    fun swap(ctx: Context?, service: RadioServiceNormal?, onDone: () -> Unit) {
        val err = if (service == null) "Radio belum siap." else service.m2Swap()
        if (err != null && ctx != null) Toast.makeText(ctx, err, Toast.LENGTH_SHORT).show()
        onDone()
    }

    /** Kilatan konfirmasi kartu yang digeser: meluncur masuk dari arah geseran (gagal = getar kecil). */
    fun flash(view: View, toRight: Boolean, ok: Boolean) {
        val dx = (if (toRight) 1 else -1) * (if (ok) 32f else 10f) * view.resources.displayMetrics.density
        view.animate().cancel()
        view.translationX = dx
        view.alpha = if (ok) 0.45f else 1f
        view.animate().translationX(0f).alpha(1f).setDuration(if (ok) 260L else 160L)
            .setInterpolator(OvershootInterpolator()).start()
    }
}
