/*
 * Builds a horizontally scrolling strip of square numbered buttons, one per entry in
 * ChannelRepository.channels at construction time, wrapped in a rounded, framed container exposed
 * as view. A click only reports the zero-based index to onPick, and the row never changes the
 * active channel itself. refresh maps a ChannelProfile to an index. When that index differs from
 * activeIdx, it repaints every button and scrolls the active one into sight.
 */
package com.norritec.dvs.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.norritec.dvs.data.ChannelProfile
import com.norritec.dvs.data.ChannelRepository

/**
 * Baris tombol nomor channel (1..N, N = jumlah channel) yang bisa di-scroll horizontal.
 *
 * HANYA UI: yang sedang aktif di-highlight hijau. Aksi saat tombol diklik diserahkan
 * ke [onPick] dengan indeks channel.
 */
class ChannelNumberRow(
    ctx: Context,
    private val density: Float,
    private val onPick: (Int) -> Unit,
) {
    private val buttons = ArrayList<Button>()
    private val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    private val scroll = HorizontalScrollView(ctx).apply {
        isHorizontalScrollBarEnabled = false
        addView(row)
    }

    /** View yang harus ditaruh di layar (sudah ber-frame & ber-scroll). */
    val view: View = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        background = roundedRect(Tema.surface(), 12f * density, (1f * density).toInt(), Tema.border())
        setPadding(dp(6), dp(6), dp(6), dp(6))
        addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * -2 differs from every button index and from -1, which means nothing is highlighted. So the
     * first refresh always repaints, even with null.
     */
    private var activeIdx: Int = -2 // -2 = belum pernah di-set, sentinel

    // Tombol persegi: tinggi sama dengan lebar (46 × 46 dp).
    init {
        ChannelRepository.channels.forEachIndexed { i, _ ->
            val b = Button(ctx).apply {
                // Labels are one-based: index 0 shows "1", but onPick still receives the
                // zero-based i.
                text = "${i + 1}"
                textSize = 17f
                setTypeface(typeface, Typeface.BOLD)
                isAllCaps = false
                setPadding(0, 0, 0, 0)
                // Clears both the TextView and View minimum sizes, so only the 46 dp layout size
                // sets the button's dimensions.
                minWidth = 0; minimumWidth = 0
                minHeight = 0; minimumHeight = 0
                isFocusable = true
                setOnClickListener { onPick(i) }
            }
            row.addView(b, LinearLayout.LayoutParams(dp(46), dp(46)).apply { marginEnd = dp(6) })
            buttons += b
        }
        paintAll()
    }

    /**
     * Update highlight channel aktif. Kalau lewat gateway (atau null), tidak ada nomor
     * yang di-highlight. Juga me-scroll baris agar channel aktif kelihatan.
     */
    fun refresh(active: ChannelProfile?) {
        // indexOf matches by equality against the repository entries. A profile that isn't found
        // gives -1, as gateway and null do, so no button lights up.
        val idx = if (active == null || active.viaGateway) -1 else ChannelRepository.channels.indexOf(active)
        if (idx == activeIdx) return
        activeIdx = idx
        paintAll()
        // post defers the scroll so that left is read after the buttons are laid out. The 60 dp
        // offset leaves earlier buttons in view: left 300 px at density 2 scrolls to 180, and a
        // negative target clamps to 0.
        if (idx in buttons.indices) scroll.post {
            val target = buttons[idx].left - dp(60)
            scroll.smoothScrollTo(target.coerceAtLeast(0), 0)
        }
    }

    private fun paintAll() {
        buttons.forEachIndexed { i, b ->
            val sel = i == activeIdx
            b.setTextColor(if (sel) Color.WHITE else Tema.fg())
            // Aktif → hijau dengan stroke tebal; tidak aktif → surface2 + border.
            b.background = if (sel)
                roundedRect(BUTTON_GREEN_DARK, 10f * density, (2f * density).toInt(), Color.parseColor("#22C55E"))
            else
                roundedRect(Tema.surface2(), 10f * density, (1f * density).toInt(), Tema.border())
        }
    }

    /**
     * Truncates toward zero: 6 dp at density 2.625 gives 15 px, not 15.75.
     */
    private fun dp(v: Int): Int = (v * density).toInt()
}
