/*
 * The Profil tab in Mini screen mode: everything SettingsNormalFragment shows, plus the Mini-only
 * choices right after the screen mode card: text size, orientation, and the scroll up/down keys.
 */
package com.norritec.dvs.ui

import android.content.Context
import android.widget.LinearLayout
import com.norritec.dvs.data.ChannelStorage

/**
 * Tab Profil mode Mini: skala huruf, orientasi dan tombol gulir atas/bawah.
 */
class SettingsMiniFragment : SettingsNormalFragment() {

    override fun extraCards(ctx: Context, k: Kartu, body: LinearLayout) {
        val mini = k.card(body, "Layar Mini", "Ukuran huruf dan orientasi; layar dibuat ulang")
        val skala = listOf(1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
        k.choice(mini, skala.map { "Huruf ${(it * 100).toInt()}%" to null },
            skala.indexOf(ChannelStorage.loadMiniFontScale(ctx))) {
            ChannelStorage.saveMiniFontScale(ctx, skala[it]); activity?.recreate() }
        val ori = listOf(Triple("portrait", "Potret", "Selalu tegak"),
            Triple("unspecified", "Bebas", "Ikuti sistem"),
            Triple("auto", "Otomatis", "Potret; bebas bila perangkat tanpa sensor gerak"))
        k.text(mini, "Orientasi", 13.5f).setPadding(0, k.dp(8), 0, 0)
        k.choice(mini, ori.map { it.second to it.third },
            ori.indexOfFirst { it.first == ChannelStorage.loadMiniOrientationMode(ctx) }) {
            ChannelStorage.saveMiniOrientationMode(ctx, ori[it].first); activity?.recreate() }

        val gulir = k.card(body, "Tombol Gulir", "Tombol tambahan selain ▲▼ untuk menggulir daftar")
        val info = k.text(gulir, "", 13.5f)
        fun tampil() {
            info.text = "Atas: ${kode(ChannelStorage.loadScrollUpKeyCode(ctx))}\nBawah: ${kode(ChannelStorage.loadScrollDownKeyCode(ctx))}"
        }
        tampil()
        k.smallButton(gulir, "Atur tombol Atas") { tangkap(ctx, "tombol gulir ATAS") { ChannelStorage.saveScrollUpKeyCode(ctx, it); tampil() } }
        k.smallButton(gulir, "Atur tombol Bawah") { tangkap(ctx, "tombol gulir BAWAH") { ChannelStorage.saveScrollDownKeyCode(ctx, it); tampil() } }
        k.smallButton(gulir, "Hapus keduanya") {
            ChannelStorage.saveScrollUpKeyCode(ctx, -1); ChannelStorage.saveScrollDownKeyCode(ctx, -1); tampil() }
    }
}
