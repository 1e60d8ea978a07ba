/*
 * The classic Mini home screen (Mini screen mode with "Layar Mini klasik"): icons on top (settings,
 * channel list or talkgroup, parrot, power), the channel-number row to pick a channel, and the LCD
 * box with channel, TG, status and the ON AIR caller. Text follows the Mini font scale; the
 * one-second ticker of RadioLayar redraws the box from the service.
 */
package com.norritec.dvs.ui

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.norritec.dvs.MainActivity
import com.norritec.dvs.R
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.data.TalkgroupRepository

/** LAYAR MINI KLASIK: ikon di atas, baris nomor channel, kotak LCD. */
class RadioMiniFragment : RadioLayar() {

    private lateinit var numRow: ChannelNumberRow
    private lateinit var lcdName: TextView
    private lateinit var lcdTg: TextView
    private lateinit var lcdState: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        density = effectiveDensity(ctx)
        val fs = ChannelStorage.loadMiniFontScale(ctx)
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Tema.bg())
            setPadding(dp(6), dp(6), dp(6), dp(6))
        }

        // The top icons are Pengaturan, the channel or Talkgroup list, Parrot and Power.
        root.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            addView(headerNavButton(ctx, R.drawable.ic_setting_legacy, density) { bukaPengaturan() })
            // This does what the footer's second tab (Talkgroup / Daftar CH) does, because the footer
            // is hidden in Mini.
            addView(headerNavButton(ctx, R.drawable.ic_channel_legacy, density) {
                (activity as? MainActivity)?.navTalkgroupBtn?.performClick()
            })
            addView(makeParrotButton(ctx, density, true) { ParrotToggle.toggle(ctx, service) },
                LinearLayout.LayoutParams(dp(44), dp(44)))
            addView(headerNavButton(ctx, R.drawable.ic_power_std, density) { konfirmasiMati("Matikan radio?") })
            for (i in 0 until childCount) (getChildAt(i).layoutParams as LinearLayout.LayoutParams).marginEnd = dp(8)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(6) })

        // Picking a number switches the channel and turns TG stepping off.
        numRow = ChannelNumberRow(ctx, density) { idx ->
            ChannelRepository.channels.getOrNull(idx)?.let {
                TalkgroupRepository.saveMiniStepTg(ctx, false)
                if (service?.activeProfile != it) service?.connectToChannel(it)
                render()
            }
        }.also {
            root.addView(it.view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(6) })
        }

        // The LCD box shows channel, TG, and the state or ON AIR.
        lcdName = TextView(ctx).apply {
            textSize = 22f * fs; setTypeface(typeface, Typeface.BOLD); setTextColor(Tema.fg()); maxLines = 1
            addTextChangedListener(FitOneLineWatcher(this, 22f * fs, 12f))
            RadioFragment.fitOnResize(this, 22f * fs, 12f)
        }
        lcdTg = TextView(ctx).apply { textSize = 14f * fs; setTextColor(Tema.muted()); maxLines = 1 }
        lcdState = TextView(ctx).apply {
            textSize = 15f * fs; maxLines = 2
            typeface = RadioFragment.lcdFont(ctx, R.font.digital_caller)
        }
        root.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = roundedRect(Tema.surface(), 10f * density, dp(2), Tema.border())
            setPadding(dp(10), dp(8), dp(10), dp(8))
            addView(lcdName); addView(lcdTg); addView(lcdState)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        render()
        return root
    }

    override fun render() {
        if (!::lcdName.isInitialized) return
        val p = service?.activeProfile
        numRow.refresh(p)
        val name = p?.name ?: "Belum ada channel"
        if (lcdName.text.toString() != name) lcdName.text = name
        lcdTg.text = p?.let { "TG ${it.talkgroup} · ${TalkgroupRepository.find(it.talkgroup)?.name ?: it.host}" } ?: ""
        val (state, color) = RadioFragment.lcdStatus(service)
        lcdState.text = state; lcdState.setTextColor(color)
    }
}
