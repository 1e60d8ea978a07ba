/*
 * The app's colour palette. init reads the stored mode once per activity start (before any view is
 * built), so a mode change applies after recreate. Colour functions return the dark or the light
 * value of the current palette; c() takes a colour the code writes as a dark-theme literal and maps
 * it to its light counterpart when the light palette is active.
 */
package com.norritec.dvs.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color

/** Palet warna aplikasi: "gelap" (bawaan), "terang", atau "sistem" (ikut mode malam perangkat). */
object Tema {
    private const val PREFS = "diva_tema"
    private const val KEY_MODE = "mode"

    @Volatile private var light = false

    /** Literal warna gelap di kode -> padanan terangnya (yang tidak terdaftar dipakai apa adanya). */
    private val TERANG = mapOf(
        "#12141A" to "#F3F5F9",   // latar
        "#1C2330" to "#E8ECF3",   // kartu / baris
        "#9AA5B8" to "#5B6475",   // teks redup
        "#B0B8C4" to "#4B5563",
        "#D3D3D3" to "#6B7280",
        "#F87171" to "#DC2626"
    )

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun mode(ctx: Context): String = prefs(ctx).getString(KEY_MODE, "gelap") ?: "gelap"

    fun saveMode(ctx: Context, m: String) = prefs(ctx).edit().putString(KEY_MODE, m).apply()

    /** Panggil sebelum view dibangun. Mode Mini selalu gelap. Tema terang juga mengganti tema
     *  Activity agar dialog & kolom isian ikut terang. */
    fun init(ctx: Context) {
        val night = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        light = !isMiniScreenMode(ctx) && when (mode(ctx)) {
            "terang" -> true
            "sistem" -> !night
            else -> false
        }
        if (light && ctx is Activity) ctx.setTheme(android.R.style.Theme_Material_Light_NoActionBar)
    }

    fun isLight(): Boolean = light

    private fun p(gelap: String, terang: String) = Color.parseColor(if (light) terang else gelap)

    fun bg() = c("#12141A")
    fun fg() = p("#F1F5F9", "#111827")
    fun muted() = c("#9AA5B8")
    fun surface() = p("#1C2330", "#FFFFFF")
    fun surface2() = p("#242C3B", "#EEF1F6")
    fun border() = p("#2E3748", "#D5DAE3")
    fun accent() = p("#60A5FA", "#1D4ED8")
    fun accentBg() = Color.parseColor("#2563EB")
    fun accentSoft() = p("#1E3A5F", "#DBEAFE")
    fun ok() = p("#34D399", "#15803D")
    fun onAir() = c("#F87171")
    fun onAirBg() = p("#3F1D24", "#FEE2E2")

    /** Warna literal tema gelap; di tema terang diganti padanannya. */
    fun c(hex: String): Int =
        Color.parseColor(if (light) TERANG[hex.uppercase()] ?: hex else hex)
}
