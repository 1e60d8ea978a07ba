/*
 * The classic radio screen (Channel tab with the classic layout, and the wide-mode home without the
 * talkgroup beta): a header with status and Parrot/Speaker/Power, the channel number "CH nn/NN"
 * with ◀ ▶ stepping over the dial channels, the LCD box (channel, TG · host, state or caller), the
 * profile quick-switch spinner, a 50-box level meter, Last Heard rows and the hold-to-talk PTT.
 * RadioLayar, the base it shares with the Mini screens, keeps the service from onServiceReady,
 * runs the one-second redraw ticker between onStart and onStop and connects the last front channel.
 */
package com.norritec.dvs.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.norritec.dvs.MainActivity
import com.norritec.dvs.R
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.data.MemberPhotos
import com.norritec.dvs.input.DialStepper
import com.norritec.dvs.protocol.UsrpClientNormal.RegStatus
import com.norritec.dvs.service.RadioServiceCommon
import com.norritec.dvs.service.RadioServiceNormal
import kotlin.jvm.internal.Ref

/**
 * Dasar layar radio klasik & Mini: servis dari onServiceReady, ticker 1 detik yang menggambar
 * ulang dari keadaan servis, sambung otomatis, dan konfirmasi matikan radio.
 */
abstract class RadioLayar : Fragment(), ServiceAware {
    /** RadioServiceMini juga RadioServiceNormal, jadi dipakai di layar Normal maupun Mini. */
    var service: RadioServiceNormal? = null
        private set
    protected var density = 1f
    protected fun dp(v: Int) = (v * density).toInt()
    private val uiHandler = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            if (!isAdded) return
            render(); uiHandler.postDelayed(this, 1000)
        }
    }

    /** Gambar ulang dari keadaan servis; view bisa belum ada, jadi tiap layar memeriksanya. */
    protected abstract fun render()
    /** Pasang callback servis (layar klasik); bawaan: cukup ticker. */
    protected open fun onService(s: RadioServiceNormal) {}

    override fun onServiceReady(service: RadioServiceCommon) {
        val s = service as? RadioServiceNormal ?: return
        this.service = s
        onService(s)
        // Connects by itself when nothing is connected yet: the last front channel, else the first
        // channel.
        val ctx = context
        if (ctx != null && s.activeProfile == null && s.client == null && s.norritecBridgeClient == null)
            (ChannelStorage.lastFrontChannel(ctx) ?: ChannelRepository.channels.firstOrNull())?.let { s.connectToChannel(it) }
        render()
    }

    override fun onStart() {
        super.onStart()
        uiHandler.removeCallbacks(ticker)
        uiHandler.post(ticker)
    }

    override fun onStop() {
        uiHandler.removeCallbacks(ticker)
        super.onStop()
    }

    /** Konfirmasi, lalu putus dan keluar sepenuhnya lewat MainActivity.keluarTuntas. */
    protected fun konfirmasiMati(judul: String) {
        val a = activity as? MainActivity ?: return
        AlertDialog.Builder(a)
            .setTitle(judul)
            .setMessage("Putuskan koneksi dan keluar SEPENUHNYA dari aplikasi?")
            .setPositiveButton("Ya") { _, _ -> a.keluarTuntas() }
            .setNegativeButton("Batal", null)
            .show()
    }

    /** Buka Pengaturan seperti tab Profil di footer (jalan keluar dari layar Mini yang tanpa footer). */
    protected fun bukaPengaturan() { (activity as? MainActivity)?.navSettingsBtn?.performClick() }
}

/** TAB CHANNEL — LAYAR RADIO KLASIK: nomor channel, kotak LCD, level 50 kotak. */
class RadioFragment : RadioLayar() {

    /** Indeks channel yang tampil di ChannelRepository.channels; -1 = tidak ada (atau lewat gerbang). */
    var activeIndex = -1
        private set

    private val suppressSpinner = Ref.BooleanRef()
    private var refreshSpinner: (() -> Unit)? = null
    /** Indeks channel, jumlah profil dan profil channel saat spinner terakhir diisi. */
    private var spinnerKey = ""
    private var lastHeardKey = ""
    private var litBoxes = -1
    private val levelBoxes = ArrayList<View>()

    private lateinit var statusText: TextView
    private lateinit var parrotBtn: LinearLayout
    private lateinit var speakerBtn: LinearLayout
    private lateinit var chNum: TextView
    private lateinit var lcdName: TextView
    private lateinit var lcdTg: TextView
    private lateinit var lcdState: TextView
    private lateinit var lastHeardBox: LinearLayout
    private lateinit var pttButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        density = effectiveDensity(ctx)
        (activity as? MainActivity)?.applyFooterVisibility(true)
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(4), dp(14), dp(10))
        }
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Tema.bg())
            addView(buildHeader(ctx))
            addView(ScrollView(ctx).apply { addView(body) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }

        // ◀ CH nn/NN ▶ steps through the dial channel list.
        chNum = TextView(ctx).apply {
            textSize = 24f; gravity = Gravity.CENTER; setTextColor(Tema.accent())
            typeface = lcdFont(ctx, R.font.dseg14modern_bold)
        }
        body.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(stepButton(ctx, "◀") { step(-1) }, LinearLayout.LayoutParams(dp(56), dp(48)))
            addView(chNum, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(stepButton(ctx, "▶") { step(1) }, LinearLayout.LayoutParams(dp(56), dp(48)))
        }, params(10))

        // The LCD box holds the channel name (fitted to one line), TG · host, and the state or caller.
        lcdName = TextView(ctx).apply {
            textSize = 26f; setTypeface(typeface, Typeface.BOLD); setTextColor(Tema.fg()); maxLines = 1
            addTextChangedListener(FitOneLineWatcher(this, 26f, 14f))
            fitOnResize(this, 26f, 14f)
        }
        lcdTg = TextView(ctx).apply {
            textSize = 14f; setTextColor(Tema.muted()); maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
        }
        lcdState = TextView(ctx).apply { textSize = 17f; setTypeface(typeface, Typeface.BOLD); maxLines = 2 }
        body.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = roundedRect(Tema.surface(), 14f * density, dp(2), Tema.border())
            setPadding(dp(16), dp(12), dp(16), dp(12))
            addView(lcdName); addView(lcdTg)
            addView(lcdState, params().apply { topMargin = dp(6) })
        }, params(10))

        // Quick profile switch for the shown channel; a change reconnects.
        val spinner = Spinner(ctx).apply {
            background = roundedRect(Tema.surface2(), 10f * density, dp(1), Tema.border())
            onItemSelectedListener = ProfileSpinnerListener(suppressSpinner, this@RadioFragment)
        }
        refreshSpinner = ProfileSpinnerRefresh(suppressSpinner, spinner, this, ctx)
        body.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(ctx).apply { text = "Profil"; textSize = 13f; setTextColor(Tema.muted()) },
                LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(spinner, LinearLayout.LayoutParams(0, dp(44), 1f))
        }, params(10))

        // The TX/RX level is 50 boxes, coloured in a gradient from green to red.
        body.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            repeat(50) {
                addView(View(ctx).also { levelBoxes += it },
                    LinearLayout.LayoutParams(0, dp(14), 1f).apply { marginEnd = dp(1) })
            }
        }, params(12))
        setLevel(0)

        // A tap on Last Heard opens the Logger.
        lastHeardBox = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; isClickable = true
            background = roundedRect(Tema.surface(), 14f * density, dp(1), Tema.border())
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setOnClickListener { QsoLogDialog.show(ctx, service) }
        }
        body.addView(lastHeardBox, params())

        // The hold-to-talk PTT sits outside the scroll view so that it is always visible.
        pttButton = Button(ctx).apply {
            textSize = 20f; isAllCaps = false; setTypeface(typeface, Typeface.BOLD)
            visibility = if (ChannelStorage.loadShowPttButton(ctx)) View.VISIBLE else View.GONE
            setOnTouchListener { _, ev ->
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> service?.handlePttTrigger(true)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> service?.handlePttTrigger(false)
                }
                true
            }
        }
        root.addView(pttButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72))
            .apply { setMargins(dp(14), dp(6), dp(14), dp(10)) })
        render()
        return root
    }

    private fun params(bottom: Int = 0) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(bottom) }

    private fun stepButton(ctx: Context, label: String, onClick: () -> Unit) = Button(ctx).apply {
        text = label; textSize = 18f; setTextColor(Tema.fg()); setPadding(0, 0, 0, 0)
        minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
        background = roundedRect(Tema.surface2(), 12f * density, dp(1), Tema.border())
        setOnClickListener { onClick() }
    }

    /** Header: judul + status koneksi; kanan = Parrot, Speaker, Power. */
    private fun buildHeader(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(10), dp(10), dp(8))
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(ctx).apply {
                text = "DIVA"; textSize = 21f; setTypeface(typeface, Typeface.BOLD); setTextColor(Tema.fg())
            })
            statusText = TextView(ctx).apply {
                textSize = 12.5f; setTextColor(Tema.muted()); maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
            }
            addView(statusText)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        parrotBtn = headerIcon(ctx, R.drawable.ic_parrot) { ParrotToggle.toggle(ctx, service); render() }
        speakerBtn = headerIcon(ctx, speakerIcon(ctx)) {
            // The stored setting is the source: it is flipped, saved and passed on to the service.
            val m = !ChannelStorage.loadSpeakerMuted(ctx)
            ChannelStorage.saveSpeakerMuted(ctx, m); service?.setSpeakerMuted(m)
            (speakerBtn.getChildAt(0) as ImageView).setImageResource(speakerIcon(ctx))
        }
        addView(parrotBtn); addView(speakerBtn)
        addView(headerIcon(ctx, R.drawable.ic_power_std, BUTTON_RED_DARK) { konfirmasiMati("Keluar Aplikasi") })
    }

    private fun speakerIcon(ctx: Context) =
        if (ChannelStorage.loadSpeakerMuted(ctx)) R.drawable.ic_speaker_mute else R.drawable.ic_speaker_on

    private fun headerIcon(ctx: Context, icon: Int, fill: Int = BUTTON_NEUTRAL_DARK, onClick: () -> Unit) =
        headerNavButton(ctx, icon, density, 42f, fill, onClick = onClick).apply {
            (layoutParams as LinearLayout.LayoutParams).marginStart = dp(6)
        }

    /** ◀ ▶: channel dial berikut/sebelumnya dari channel yang tampil, lalu sambung. */
    private fun step(dir: Int) {
        val ctx = context ?: return
        val next = ChannelRepository.channels.getOrNull(DialStepper.nextDialChannel(ctx, activeIndex, dir)) ?: return
        if (service?.activeProfile != next) service?.connectToChannel(next)
        render()
    }

    /** Callback servis datang dari thread lain: jalankan di UI dan hanya bila masih terpasang. */
    private fun onUi(f: () -> Unit) { activity?.runOnUiThread { if (isAdded) f() } }

    override fun onService(s: RadioServiceNormal) {
        s.onStatusChange = { onUi { render() } }
        s.onCallerInfo = { onUi { render() } }
        s.onTxActiveChange = { onUi { render() } }
        s.onTxLevel = { l -> onUi { setLevel(l) } }
        s.onRxLevel = { l -> onUi { setLevel(l) } }
    }

    /** Isi n dari 50 kotak (0–100 %). */
    private fun setLevel(percent: Int) {
        val n = (percent.coerceIn(0, 100) + 1) / 2
        if (n == litBoxes) return
        litBoxes = n
        levelBoxes.forEachIndexed { i, v -> v.setBackgroundColor(if (i < n) levelGradientColor(i * 2) else Tema.surface2()) }
    }

    override fun render() {
        if (!::lcdName.isInitialized) return
        val s = service
        val p = s?.activeProfile
        val chans = ChannelRepository.channels
        activeIndex = if (p == null || p.viaGateway) -1
            else chans.indexOfFirst { it.host == p.host && it.port == p.port && it.talkgroup == p.talkgroup }
        // The spinner is refilled only when the channel, the profile count or the channel's profile
        // changes.
        val key = "$activeIndex/${ChannelRepository.profiles.size}/${chans.getOrNull(activeIndex)?.profileIndex}"
        if (key != spinnerKey) { spinnerKey = key; refreshSpinner?.invoke() }
        chNum.text = "CH %s/%02d".format(if (activeIndex < 0) "--" else "%02d".format(activeIndex + 1), chans.size)

        val st = s?.lastStatus
        statusText.text = when {
            p == null -> "Belum tersambung"
            st == RegStatus.REGISTERED -> "● Terhubung · ${p.host}"
            st == RegStatus.REJECTED || st == RegStatus.NO_REPLY -> "● Tidak tersambung · ${p.host}"
            else -> "Menyambung · ${p.host}..."
        }
        statusText.setTextColor(if (st == RegStatus.REGISTERED) Tema.ok() else Tema.muted())
        val name = p?.name ?: "Belum ada channel"
        if (lcdName.text.toString() != name) lcdName.text = name
        lcdTg.text = p?.let { "TG ${it.talkgroup} · ${it.host}" } ?: "Pilih channel dengan ◀ ▶"
        val (state, color) = lcdStatus(s)
        lcdState.text = state; lcdState.setTextColor(color)

        val tx = s?.txActiveNow == true
        val rx = s?.currentCallerInfo != null
        if (!tx && !rx) setLevel(0)
        // Red means we transmit, grey means someone else is talking, and blue means the channel is free.
        pttButton.background = roundedRect(when {
            tx -> Color.parseColor("#DC2626"); rx -> Tema.surface2(); else -> Tema.accentBg()
        }, 22f * density)
        pttButton.setTextColor(if (!tx && rx) Tema.fg() else Color.WHITE)
        pttButton.text = if (tx) "●  TRANSMITTING..." else if (rx) "Menerima..." else "🎙  PTT"
        parrotBtn.alpha = if (ParrotToggle.aktif(s)) 1f else 0.5f
        refreshLastHeard()
    }

    private fun refreshLastHeard() {
        val ctx = context ?: return
        val list = service?.getLastHeard().orEmpty().take(8)
        val key = list.joinToString("|") { lastHeardCompareKey(it) + it.timestampMs }
        if (key == lastHeardKey && lastHeardBox.childCount > 0) return
        lastHeardKey = key
        lastHeardBox.removeAllViews()
        lastHeardBox.addView(TextView(ctx).apply {
            text = "LAST HEARD · ketuk = Logger"; textSize = 11f; letterSpacing = 0.06f
            setTypeface(typeface, Typeface.BOLD); setTextColor(Tema.muted())
        })
        lastHeardBox.addView(buildLastHeardHeaderRow(ctx, density, null, 12f))
        if (list.isEmpty()) lastHeardBox.addView(TextView(ctx).apply {
            text = "Belum ada operator terdengar."; textSize = 13.5f; setTextColor(Tema.muted())
        })
        for (e in list) lastHeardBox.addView(buildLastHeardDataRow(ctx, density, e, null, Tema.fg(), 14f,
            photo = MemberPhotos.get(ctx, e.callsign, dp(21)), photoSlot = MemberPhotos.isEnabled(ctx)))
    }

    override fun onDestroyView() {
        service?.let { s ->
            s.onStatusChange = null; s.onCallerInfo = null; s.onTxActiveChange = null
            s.onTxLevel = null; s.onRxLevel = null
        }
        super.onDestroyView()
    }

    companion object {
        /** Kecilkan ukuran teks dari maxSp menuju minSp sampai teks muat satu baris di lebar view. */
        fun fitOneLine(tv: TextView, maxSp: Float, minSp: Float) {
            val avail = tv.width - tv.paddingLeft - tv.paddingRight
            if (avail <= 0) return
            val text = tv.text.toString()
            var sp = maxSp
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            while (sp > minSp && tv.paint.measureText(text) > avail) {
                sp = (sp - 0.5f).coerceAtLeast(minSp)
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            }
        }

        /**
         * Isi spinner dengan callsign profil dan pilih profil channel yang tampil; selama itu
         * [suppress] ditahan agar listener tidak menyambung ulang.
         */
        fun refreshProfileQuickSwitchSpinner(suppress: Ref.BooleanRef, spinner: Spinner,
                                             fragment: RadioFragment, ctx: Context) {
            suppress.element = true
            val names = ChannelRepository.profiles.map { it.callsign.ifBlank { "-" } }
            spinner.adapter = object : ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, names) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                    (super.getView(position, convertView, parent) as TextView).apply { setTextColor(Tema.fg()) }
            }.apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            val ch = ChannelRepository.channels.getOrNull(fragment.activeIndex)
            if (ch != null && ch.profileIndex in names.indices) spinner.setSelection(ch.profileIndex, false)
            // The spinner reports the selection on the next layout pass, so the hold is released only
            // after it.
            spinner.post { suppress.element = false }
        }

        /** Paskan ulang saat lebar view berubah (termasuk layout pertama, saat teks sudah terisi). */
        internal fun fitOnResize(tv: TextView, maxSp: Float, minSp: Float) =
            tv.addOnLayoutChangeListener { _, l, _, r, _, ol, _, or, _ ->
                if (r - l != or - ol) tv.post { fitOneLine(tv, maxSp, minSp) } }

        /** Font LCD dari res/font (API 26+); perangkat lama memakai monospace. */
        internal fun lcdFont(ctx: Context, res: Int): Typeface =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.resources.getFont(res) else Typeface.MONOSPACE

        /** Baris status LCD dan warnanya: TX, caller ON AIR (nama dari database operator) atau registrasi. */
        internal fun lcdStatus(s: RadioServiceNormal?): Pair<String, Int> {
            val p = s?.activeProfile
            val c = s?.currentCallerInfo
            return when {
                s == null || p == null -> "BELUM TERSAMBUNG" to Tema.muted()
                s.txActiveNow -> "●  TX  ${ChannelRepository.profileFor(p)?.callsign.orEmpty()}" to Tema.onAir()
                c != null -> ("●  ON AIR  " + c.callsign.ifBlank { c.norriTec.toString() } +
                    listOf(c.name, c.lastName).filter { it.isNotBlank() }.joinToString(" ")
                        .let { if (it.isEmpty()) "" else " · $it" }) to Tema.onAir()
                s.lastStatus == RegStatus.REGISTERED -> "TERHUBUNG" to Tema.ok()
                s.lastStatus == RegStatus.REJECTED || s.lastStatus == RegStatus.NO_REPLY ->
                    "TIDAK TERSAMBUNG" to Tema.muted()
                else -> "MENYAMBUNG..." to Tema.muted()
            }
        }
    }
}
