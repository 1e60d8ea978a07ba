/*
 * The "Daftar CH" tab: every channel of ChannelRepository with its number, name, TG and host:port,
 * the connected one marked. A tap leaves TG stepping, connects and returns to the radio screen; the
 * star marks the channel as a dial favourite (the channels DialStepper cycles); a long press
 * deletes after confirmation; "+ Tambah" adds a channel through a small form.
 */
package com.norritec.dvs.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.norritec.dvs.MainActivity
import com.norritec.dvs.data.ChannelProfile
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.data.ServerProtocol
import com.norritec.dvs.data.TalkgroupRepository
import com.norritec.dvs.service.RadioServiceCommon

/**
 * Tab Daftar Channel: pilih, tambah, hapus, dan ★ favorit dial.
 */
class ChannelListFragment : Fragment(), ServiceAware {

    private fun service() = (activity as? MainActivity)?.radioService
    private lateinit var k: Kartu
    private lateinit var list: LinearLayout

    override fun onServiceReady(service: RadioServiceCommon) { refresh() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        k = Kartu(ctx, effectiveDensity(ctx))
        val (root, body) = k.page("Daftar Channel",
            k.text(null, "Ketuk = sambung · ★ = favorit dial · tekan lama = hapus", 12.5f, Tema.muted()))
        k.smallButton(body, "+ Tambah") { tambah(ctx) }
        list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(0, k.dp(8), 0, 0) }
        body.addView(list)
        refresh()
        return root
    }

    private fun refresh() {
        if (!::list.isInitialized) return
        val ctx = k.ctx
        list.removeAllViews()
        val fav = ChannelStorage.loadDialFavKeys(ctx).toMutableSet()
        val aktif = service()?.activeProfile
        if (ChannelRepository.channels.isEmpty()) k.text(list, "Belum ada channel.", 13.5f, Tema.muted())
        ChannelRepository.channels.forEachIndexed { i, p ->
            val on = p == aktif
            val row = k.row(list, if (on) Tema.accentSoft() else Tema.surface(),
                if (on) Tema.accentBg() else Tema.border(), 4)
            row.setOnClickListener { sambung(p) }
            row.setOnLongClickListener { hapus(ctx, i, p); true }
            row.addView(k.text(null, "%02d".format(i + 1), 15f, Tema.accent(), bold = true),
                LinearLayout.LayoutParams(k.dp(34), ViewGroup.LayoutParams.WRAP_CONTENT))
            val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            k.text(col, p.name + if (on) "   ● tersambung" else "", 15f, bold = true)
            k.text(col, "TG ${p.talkgroup} · ${p.host}:${p.port} · " +
                if (p.protocol == ServerProtocol.NORRITEC_BRIDGE) "Bridge" else "USRP", 12.5f, Tema.muted())
            row.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val key = ChannelStorage.dialFavKey(p)
            k.star(row, key in fav, "Favorit dial") {
                if (!fav.remove(key)) fav.add(key)
                ChannelStorage.saveDialFavKeys(ctx, fav)
                key in fav
            }
        }
    }

    /** Pilih channel: keluar dari langkah TG, sambung, lalu kembali ke layar radio. */
    private fun sambung(p: ChannelProfile) {
        TalkgroupRepository.saveMiniStepTg(k.ctx, false)
        val s = service()
        if (s?.activeProfile != p) s?.connectToChannel(p)
        (activity as? MainActivity)?.goToRadioScreenAuto()
    }

    private fun hapus(ctx: Context, i: Int, p: ChannelProfile) {
        AlertDialog.Builder(ctx).setTitle("Hapus Channel")
            .setMessage("Hapus channel ${p.name} (TG ${p.talkgroup})?")
            .setPositiveButton("Hapus") { _, _ -> ChannelRepository.deleteChannel(i); refresh() }
            .setNegativeButton("Batal", null).show()
    }

    /** Form tambah channel: nama, host, port, TG, protokol. */
    private fun tambah(ctx: Context) {
        fun field(h: String, angka: Boolean) = EditText(ctx).apply {
            hint = h; isSingleLine = true
            inputType = if (angka) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
        }
        val nama = field("Nama channel", false)
        val host = field("Host (mis. server.example)", false)
        val port = field("Port", true)
        val tg = field("Talkgroup", true)
        val usrp = RadioButton(ctx).apply { text = "USRP"; id = View.generateViewId(); isChecked = true }
        val bridge = RadioButton(ctx).apply { text = "NORRITEC Bridge"; id = View.generateViewId() }
        val proto = RadioGroup(ctx).apply { orientation = RadioGroup.HORIZONTAL; addView(usrp); addView(bridge) }
        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(k.dp(18), k.dp(8), k.dp(18), 0)
            listOf(nama, host, port, tg, proto).forEach { addView(it) }
        }
        AlertDialog.Builder(ctx).setTitle("Tambah Channel").setView(form)
            .setPositiveButton("Simpan") { _, _ ->
                val n = nama.text.toString().trim(); val h = host.text.toString().trim()
                val po = port.text.toString().toIntOrNull(); val t = tg.text.toString().toIntOrNull()
                if (n.isEmpty() || h.isEmpty() || po == null || po !in 1..65535 || t == null || t <= 0) {
                    Toast.makeText(ctx, "Isi nama, host, port (1-65535) dan TG", Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                ChannelRepository.addChannel(ChannelProfile(n, h, po, t,
                    profileIndex = ChannelRepository.activeProfileIndex,
                    protocol = if (bridge.isChecked) ServerProtocol.NORRITEC_BRIDGE else ServerProtocol.USRP))
                Toast.makeText(ctx, "Channel $n ditambahkan", Toast.LENGTH_SHORT).show()
                refresh()
            }
            .setNegativeButton("Batal", null).show()
    }
}
