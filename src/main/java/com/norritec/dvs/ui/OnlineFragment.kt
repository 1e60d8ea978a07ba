/*
 * The Online tab: who is on the connected host and TG. Between onStart and onStop it listens to
 * OnlineList for the channel in ChannelRepository.connectedChannel and checks every two seconds
 * whether that channel changed, moving OnlineList to the new target. Each State is drawn as its
 * status message or as the station rows with the number online and who is talking.
 */
package com.norritec.dvs.ui

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.norritec.dvs.data.ChannelProfile
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.OnlineList

/**
 * Tab Online: daftar stasiun di host + TG yang sedang tersambung.
 */
class OnlineFragment : Fragment() {

    private lateinit var k: Kartu
    private lateinit var sub: TextView
    private lateinit var info: TextView
    private lateinit var list: LinearLayout
    private var target: ChannelProfile? = null
    private val ui = Handler(Looper.getMainLooper())
    private val listener: (OnlineList.State) -> Unit = { tampil(it) }
    /** Channel tersambung berganti -> pindahkan target OnlineList. */
    private val cek = object : Runnable {
        override fun run() {
            val c = ChannelRepository.connectedChannel
            if (c?.host != target?.host || c?.talkgroup != target?.talkgroup) {
                target = c; judul(); OnlineList.setTarget(c?.host, c?.talkgroup ?: 0)
            }
            ui.postDelayed(this, 2000)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        k = Kartu(ctx, effectiveDensity(ctx))
        sub = k.text(null, "", 12.5f, Tema.muted())
        val (root, body) = k.page("Online", sub)
        info = k.text(body, "", 14f, bold = true)
        info.setPadding(0, 0, 0, k.dp(8))
        list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(list)
        return root
    }

    override fun onStart() {
        super.onStart()
        target = ChannelRepository.connectedChannel
        judul()
        OnlineList.start(requireContext(), target?.host, target?.talkgroup ?: 0, listener)
        ui.postDelayed(cek, 2000)
    }

    override fun onStop() {
        OnlineList.stop(listener)
        ui.removeCallbacks(cek)
        super.onStop()
    }

    /** Judul host/TG; tanpa channel tersambung daftar dikosongkan. */
    private fun judul() {
        val t = target
        sub.text = if (t == null) "Belum tersambung" else "${t.name} · ${t.host} · TG ${t.talkgroup}"
        if (t == null) { list.removeAllViews(); info.text = "Sambungkan channel dulu untuk melihat siapa yang online." }
    }

    private fun tampil(st: OnlineList.State) {
        list.removeAllViews()
        info.text = when (st.status) {
            "loading" -> "Memuat…"
            "noaccount" -> "Belum ada akun radionet.example di Profil (akun tamu tidak bisa melihat daftar online)."
            "auth" -> "Akun ditolak server. Periksa callsign dan password di Profil."
            "guest" -> "Akun tamu tidak bisa melihat daftar online."
            "error" -> "Gagal memuat daftar online, dicoba lagi sebentar lagi."
            else -> "${st.users.size} online" + (st.talking?.let { " · bicara: $it" } ?: "")
        }
        for (u in st.users) {
            val tx = u.tx || u.callsign.equals(st.talking, true)
            val row = k.row(list, if (tx) Tema.onAirBg() else Tema.surface(), Tema.border(), 12)
            val col = LinearLayout(k.ctx).apply { orientation = LinearLayout.VERTICAL }
            k.text(col, u.callsign.ifBlank { u.norriTec.toString() }, 15.5f, bold = true)
            k.text(col, listOf(u.name, u.device).filter { it.isNotBlank() }.joinToString(" · "), 12.5f, Tema.muted())
            row.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (tx) row.addView(k.text(null, "TX", 12f, Color.WHITE, bold = true).apply {
                background = roundedRect(Color.parseColor("#DC2626"), 999f)
                setPadding(k.dp(10), k.dp(3), k.dp(10), k.dp(3))
            })
        }
    }
}
