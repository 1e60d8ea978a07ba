/*
 * Builds the RADIO tab's whole screen in code: a header with icon buttons, a channel card whose
 * TG/CH pills and horizontal swipe pick the step mode or swap M2, an AIR card for whoever is on
 * air, a Last Heard summary, a session byte counter, and a hold-to-talk PTT button outside the
 * scroll area. onServiceReady binds a RadioServiceNormal and registers callbacks that post onto
 * the UI thread. Those callbacks feed lastStatus, callerInfo and txActive, and these three fields
 * pick the idle, caller or TX rendering and the PTT colour. Between onStart and onStop, a
 * one-second ticker and a 30-second Last Heard ticker run on one main-looper handler.
 * onDestroyView removes both tickers, clears every service callback and releases any open video
 * screen.
 */
package com.norritec.dvs.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.norritec.dvs.MainActivity
import com.norritec.dvs.R
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.data.LastHeardEntry
import com.norritec.dvs.data.MemberPhotos
import com.norritec.dvs.data.ServerProtocol
import com.norritec.dvs.data.TalkgroupRepository
import com.norritec.dvs.data.VideoPrefs
import com.norritec.dvs.input.DialHandler
import com.norritec.dvs.input.DialStepper
import com.norritec.dvs.protocol.UsrpClientNormal
import com.norritec.dvs.protocol.UsrpProtocol
import com.norritec.dvs.service.RadioServiceCommon
import com.norritec.dvs.service.RadioServiceNormal
import com.norritec.dvs.video.VideoLayar

/**
 * TAB RADIO — HALAMAN UTAMA: kartu channel (pill TG/CH), kartu AIR, Last Heard,
 * data sesi dan tombol PTT.
 *  • ON AIR : callsign + nama + lokasi rekan yang bicara, timer & DMR ID.
 *  • IDLE   : status registrasi + profil sendiri.
 *  • TX     : profil sendiri.
 *  • DATA   : total data masuk + keluar sesi ini (B / KB / MB).
 */
class ChannelHomeFragment : Fragment(), ServiceAware, DialHandler {

    /**
     * Assigned only in onServiceReady, and only when the bound service is a RadioServiceNormal.
     * Every use goes through ?. or a null return, so before binding the buttons, dial and stepping
     * do nothing.
     */
    private var service: RadioServiceNormal? = null
    /**
     * Replaced by effectiveDensity in onCreateView before any view is sized. Until then it is 1f,
     * so dp values pass through as raw pixels.
     */
    private var density = 1f
    /**
     * The cast truncates toward zero. With density 2.625, dpToPixels(6) is 15.75, which becomes 15
     * pixels.
     */
    private fun dpToPixels(v: Int) = (v * density).toInt()

    /**
     * These lateinit views are created only in onCreateView. Methods reachable from tickers or
     * service callbacks check isInitialized before touching them, because the service can report
     * before the view exists.
     */
    private lateinit var statusText: TextView
    private lateinit var airCall:    TextView
    private lateinit var airName:    TextView
    private lateinit var airMeta:    TextView
    private lateinit var airPill:    TextView
    private lateinit var levelBar:   View
    /**
     * The green foreground layer of the level bar. setLevel writes its level, and Android clips
     * the drawn width in proportion to that level.
     */
    private lateinit var levelClip:  ClipDrawable
    /**
     * Created in buildAirCard. It is bound to the current caller (or null) on each render and
     * ticked once per second by the ticker.
     */
    private var corner:      CallerCorner? = null
    private lateinit var avatar:     TextView
    private lateinit var photo:      ImageView

    private lateinit var pttButton:  Button
    private lateinit var muteBtn:    TextView
    private lateinit var dataText:   TextView
    /**
     * Nullable because styleParrot runs from refreshChannelCard, which can be called before
     * buildHeader has stored the button.
     */
    private var parrotBtn: TextView? = null
    private lateinit var lastHeardBox: LinearLayout
    private lateinit var videoBadge: TextView       // "VIDEO LIVE" / "VIDEO TERKIRIM"
    /**
     * Holds at most one video screen, either sending (tx true) or receiving. perbaruiVideo swaps
     * or releases it, and onDestroyView releases it for good.
     */
    private var layarVideo: VideoLayar? = null
    /**
     * The DMR ID whose received video was refused or closed. perbaruiVideo will not request again
     * for that same ID. It is reset to 0 when no remote video is present or when the badge is
     * tapped.
     */
    private var videoSelesaiDmr = 0
    /**
     * True while a watch-token request is outstanding. Repeated video-change events then cannot
     * start a second request for the same stream.
     */
    private var videoMinta = false
    private lateinit var chName:     TextView
    private lateinit var chSub:      TextView
    /**
     * Null when the saved setting hides the channel-number row. Calls then skip it through ?.
     */
    private var chNumRow: ChannelNumberRow? = null
    private lateinit var chLabel:    TextView   // "Channel" / "Talkgroup"
    private lateinit var tgBtn:      Button     // pill TG
    private lateinit var chBtn:      Button     // pill CH

    private var m2Badge: M2Ui.Badge? = null
    private fun updateM2Ui() { m2Badge?.update(service) }

    /**
     * The last registration status reported by the service. Null means nothing has been reported
     * yet, and statusWord shows that as not connected.
     */
    private var lastStatus: UsrpClientNormal.RegStatus? = null
    /**
     * Non-null while someone else is on air. Rendering, the PTT colour and the video badge all
     * branch on it, and TX takes precedence over it.
     */
    private var callerInfo: UsrpProtocol.CallerInfo? = null
    /**
     * Volatile because the TX/RX level callbacks read it before they post to the UI thread.
     * onStart and onStop write it on the main thread.
     */
    @Volatile private var uiInForeground = false
    private var txActive = false
    /**
     * Wall-clock start of the current call or our TX, in milliseconds. renderMeta turns the
     * elapsed time into the mm:ss timer.
     */
    private var callStartMs = 0L

    /**
     * The single main-looper handler for both tickers and the screen-timeout runnable. Removing
     * callbacks here is how each of them is cancelled.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Once per second this redraws the call timer, ticks the caller corner, recounts session bytes
     * and refreshes the channel card, then reposts itself. onStart removes any pending copy first,
     * so only one chain runs at a time.
     */
    private val ticker = object : Runnable {
        override fun run() {
            // Returning without reposting ends the chain once the fragment is detached.
            if (!isAdded) return
            renderMeta(); corner?.tick()
            refreshData(); refreshChannelCard()
            uiHandler.postDelayed(this, 1000)
        }
    }

    /**
     * A signature of the last rendered Last Heard rows. refreshLastHeard skips rebuilding when a
     * new signature matches it, unless force is set.
     */
    private var lastHeardKey = ""
    /**
     * This forced rebuild every 30 s is the only thing that advances the relative time labels when
     * no new entries arrive.
     */
    private val lhTicker = object : Runnable {
        override fun run() {
            if (!isAdded) return
            refreshLastHeard(force = true)  // label "x mnt lalu" berjalan sendiri
            uiHandler.postDelayed(this, 30_000)
        }
    }

    /**
     * Dropping FLAG_KEEP_SCREEN_ON hands control back to the system screen timeout.
     */
    private val screenTimeoutRunnable = Runnable {
        activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /** Badge video di kartu AIR: status streaming apa yg berlangsung saat ini.
     *  Muncul hanya saat ada video (kirim atau terima); lain -> GONE. */
    private fun refreshVideoBadge() {
        // Service callbacks and button handlers can call this before onCreateView has created the
        // badge.
        if (!::videoBadge.isInitialized) return        // belum onCreateView -> jangan sentuh view
        val svc = service
        val ctx = context ?: return
        val streamingOn = VideoPrefs.kirimAktif(ctx)
        // While we transmit, the badge shows only if the service is sending video and not
        // silently. While a caller is on air, it shows only if the service's on-air video has the
        // same DMR ID. For example, caller 1234 with video from 1234 and streaming off gives the
        // tap hint; with streaming on it gives LIVE.
        val teks = when {
            txActive ->
                if (svc != null && svc.videoKirimAktif && !svc.videoKirimDiam)
                    "●  🎥  VIDEO TERKIRIM" else null
            callerInfo != null ->
                if (svc?.videoOnAir?.norriTec == callerInfo?.norriTec) {
                    if (streamingOn) "●  🎥  VIDEO LIVE" else "🎥  VIDEO · ketuk"
                } else null
            else -> null
        }
        // Hiding with GONE removes the badge's space, so the AIR card closes up around the
        // callsign.
        if (teks == null) { videoBadge.visibility = View.GONE; return }
        videoBadge.text = teks
        videoBadge.visibility = View.VISIBLE
    }

    /** Ketuk badge -> tonton video rekan. Streaming video (ikon 🎥 di header)
     *  harus aktif dulu; kalau mati -> kasih tahu caranya, jangan buka layar. */
    private fun onVideoBadgeClick() {
        val ctx = context ?: return
        // Tapping the badge does nothing while we transmit.
        if (txActive) return                       // kitalah yg mengirim, bukan menonton
        val streamingOn = VideoPrefs.kirimAktif(ctx)
        // With the video preference off, perbaruiVideo would never open a receive screen, so only
        // a hint is shown.
        if (!streamingOn) {
            Toast.makeText(ctx, "Rekan ini sedang streaming video. Untuk menonton, " +
                "nyalakan streaming video dengan ikon kamera di bagian atas layar Radio.",
                Toast.LENGTH_LONG).show()
            return
        }
        // Clearing the refused or finished marker lets perbaruiVideo request a token again for the
        // current talker. This happens only when no video screen is open.
        if (layarVideo == null) { videoSelesaiDmr = 0; perbaruiVideo() }
    }

    /** Sentuhan apa pun = layar tetap menyala; mati lagi setelah batas waktu
     *  tersimpan (0 = tanpa batas). */
    private fun resetScreenTimeoutTimer() {
        // Every touch anywhere on the screen comes through here and re-arms the deadline.
        val ctx = context ?: return
        val seconds = ChannelStorage.loadScreenTimeoutSeconds(ctx)
        activity?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Removing the pending runnable first means only the newest deadline fires. With 30
        // seconds stored it fires 30 000 ms after the last touch. With 0 or less it is never
        // posted, so the screen stays on until onDestroyView.
        uiHandler.removeCallbacks(screenTimeoutRunnable)
        if (seconds > 0) uiHandler.postDelayed(screenTimeoutRunnable, seconds * 1000L)
    }

    /** Bangun/topang/lepas layar video berdasarkan status video di service.
     *  Dua sisi:
     *   - KIRIM (videoKirimAktif): layar TX — preview kamera + ganti-kamera +
     *     konfigurasi; callback service di-isi.
     *   - TERIMA (videoLain): minta token sekali/DMR, lalu layar RX. */
    private fun perbaruiVideo() {
        // The badge is refreshed even when the activity or service is absent, so it always
        // reflects the current state.
        refreshVideoBadge()
        val ctx = activity ?: return
        val svc = service ?: return

        // ── KIRIM ──
        if (svc.videoKirimAktif) {
            // When sending silently, only a TX screen is closed and unhooked from the service. The
            // preview surface is detached in every case, and any receive screen is left in place.
            if (svc.videoKirimDiam) {              // kirim diam -> tutup layar kirim & lepas preview
                val cur = layarVideo
                if (cur != null && cur.tx) { cur.lepasLayar(); layarVideo = null
                    svc.onVideoKonfig = null; svc.onVideoLokTx = null }
                svc.setVideoPreview(null)
                return
            }
            val cur = layarVideo
            // A receive screen has to go before a TX screen can take the single layarVideo slot.
            if (cur != null && !cur.tx) { cur.lepasLayar(); layarVideo = null }
            // An existing TX screen is already wired to the service, so only its title is
            // refreshed.
            if (layarVideo != null) { layarVideo!!.setJudul(svc.videoJudulTx()); return }
            val vv = VideoLayar.tx(ctx, svc.videoJudulTx())
            vv.onGantiKamera = { svc.gantiKameraVideo() }
            vv.onPreview = { s -> svc.setVideoPreview(s) }
            // From now on the service pushes its w, h, b values and the avc flag straight into the
            // new screen.
            svc.onVideoKonfig = { w, h, b, avc -> vv.konfigTx(w, h, b, avc) }
            svc.onVideoLokTx = { j -> vv.lokasi(j) }
            // Replays settings the service already had before this screen existed. Elements 0 to 2
            // pass through as they are, and element 3 becomes the boolean when it equals 1.
            svc.videoKonfig?.let { vv.konfigTx(it[0], it[1], it[2], it[3] == 1) }
            svc.videoLokTx?.let { vv.lokasi(it) }
            // The PTT button is handed over only if onCreateView has already created it.
            vv.pasang(if (::pttButton.isInitialized) pttButton else null)
            layarVideo = vv
            return
        }
        // bukan mengirim -> buang layar kirim bila tadinya kirim
        val curTx = layarVideo
        // When the service is no longer sending, a leftover TX screen is released and its config
        // and location callbacks are cleared.
        if (curTx != null && curTx.tx) {
            curTx.lepasLayar(); layarVideo = null
            svc.onVideoKonfig = null; svc.onVideoLokTx = null
        }

        // ── TERIMA ──
        val v = if (VideoPrefs.kirimAktif(ctx)) svc.videoLain else null
        if (v == null) { videoSelesaiDmr = 0; layarVideo?.lepasLayar(); layarVideo = null; return }
        // No new request when a screen is already open, a request is pending, or this talker's
        // video was already refused or closed.
        if (layarVideo != null || videoMinta || videoSelesaiDmr == v.norriTec) return
        val hostV = svc.videoHost() ?: return
        // Host, channel name and DMR ID are captured before the asynchronous request, so the
        // screen opens for the stream that was asked for.
        val namaCh = svc.videoChannelName()
        val dmr = v.norriTec
        videoMinta = true
        // The reply may arrive on any thread. Work is posted through the captured activity, and
        // views are touched only after the isAdded check below.
        svc.mintaTontonVideo { token, pesan ->
            ctx.runOnUiThread {
                // Cleared before the isAdded check, so a detached fragment can never leave the
                // flag stuck at true.
                videoMinta = false
                if (!isAdded) return@runOnUiThread
                // A null token marks this DMR ID as finished, so the same talker is not asked
                // again automatically. Only a badge tap or the remote video ending clears that
                // mark.
                if (token == null) {
                    videoSelesaiDmr = dmr
                    Toast.makeText(ctx, "Video: $pesan", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                val s2 = service
                // State is checked again after the wait: the remote video must still exist, we
                // must not have started sending, and no other screen may have opened meanwhile.
                if (s2?.videoLain != null && !s2.videoKirimAktif && layarVideo == null) {
                    val vvRx = VideoLayar.rx(ctx, hostV, token, namaCh)
                    // The slot is cleared only if it still holds this screen. The DMR ID is marked
                    // finished so the video does not reopen by itself after the user closes it.
                    vvRx.onTutup = { _ -> if (layarVideo === vvRx) layarVideo = null; videoSelesaiDmr = dmr }
                    vvRx.pasang(); layarVideo = vvRx
                }
            }
        }
    }

    /** Kartu channel: geser horizontal = tukar M2 (M2Ui.swap) + kilatan
     *  konfirmasi. Geser samping dicegat dari anak-anaknya. */
    private inner class StepSwipeLayout(ctx: Context) : LinearLayout(ctx) {
        /**
         * The system touch slop in pixels. A swipe is claimed only beyond twice this distance.
         */
        private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
        private var startX = 0f; private var startY = 0f; private var swiping = false
        /**
         * On DOWN the start point is recorded. On MOVE the gesture is claimed once horizontal
         * travel exceeds 2×slop and 1.5× the vertical travel. With slop 8 px, dx 20 and dy 10
         * qualify because 20 > 16 and 20 > 15.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { startX = ev.x; startY = ev.y; swiping = false }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.x - startX; val dy = ev.y - startY
                    if (!swiping && kotlin.math.abs(dx) > slop * 2 &&
                        kotlin.math.abs(dx) > kotlin.math.abs(dy) * 1.5f) {
                        // Stops the enclosing ScrollView from taking the gesture as a vertical
                        // scroll once a sideways swipe is recognised.
                        swiping = true; parent?.requestDisallowInterceptTouchEvent(true)
                    }
                }
            }
            // Returning true sends the rest of the gesture to onTouchEvent here. Until then, taps
            // still reach the TG/CH pills.
            return swiping
        }
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                // Consuming DOWN keeps the following events coming when the touch started on the
                // card background rather than on a child.
                MotionEvent.ACTION_DOWN -> { startX = ev.x; startY = ev.y; return true }
                MotionEvent.ACTION_UP -> {
                    val dx = ev.x - startX; val dy = ev.y - startY
                    if (kotlin.math.abs(dx) > dpToPixels(60) &&
                        kotlin.math.abs(dx) > kotlin.math.abs(dy) * 1.5f) {
                        resetScreenTimeoutTimer()
                        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                        // After the swap, the completion callback restyles the M2 badge and the
                        // TG/CH pills.
                        M2Ui.swap(context, service) { updateM2Ui(); updateModeButtons() }
                        // The sign of dx picks the direction of the confirmation flash.
                        M2Ui.flash(this, dx > 0, true)
                    }
                    swiping = false; return true
                }
                MotionEvent.ACTION_CANCEL -> { swiping = false; return true }
            }
            return true
        }
    }

    // ─── layout utama ──────────────────────────────────────────────────────
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        // Set before anything calls dpToPixels, because every size below depends on it.
        density = effectiveDensity(ctx)
        (activity as? MainActivity)?.applyFooterVisibility(true)

        val root = object : LinearLayout(ctx) {
            // Sees every touch before the children take it, so taps on cards, icons and pills
            // re-arm the screen timeout too.
            override fun onInterceptTouchEvent(ev: MotionEvent): Boolean { resetScreenTimeoutTimer(); return false }
        }.apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Tema.bg())
            addView(buildHeader(ctx))
        }
        // Konten dibungkus ScrollView agar semua widget selalu terjangkau;
        // PTT di luar scroll sehingga selalu terlihat.
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPixels(14), dpToPixels(4), dpToPixels(14), dpToPixels(10))
        }
        val scroll = ScrollView(ctx).apply { addView(body) }
        // Zero height with weight 1 lets the scroll area take all space left over by the header
        // and the PTT wrapper.
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Baris nomor channel cepat; tekan = pindah.
        chNumRow = if (ChannelStorage.loadShowChannelNumbers(ctx)) {
            // The row reports a channel index. getOrNull ignores indexes that are no longer in the
            // list.
            ChannelNumberRow(ctx, density) { idx ->
                ChannelRepository.channels.getOrNull(idx)?.let {
                    resetScreenTimeoutTimer()
                    // Ketuk nomor = pilih CHANNEL -> keluar dari mode Talkgroup
                    // biar tampilan & aksi (dial/sentuh) ikut channel ini.
                    TalkgroupRepository.saveMiniStepTg(ctx, false)
                    // Connects only when the tapped channel differs from the active profile, so
                    // tapping the current number does not reconnect.
                    if (service?.activeProfile != it) service?.connectToChannel(it)
                    refreshChannelCard()
                }
            }.also { body.addView(it.view, bottomMarginParams(10)) }
        } else null
        body.addView(buildChannelCard(ctx), bottomMarginParams(12))   // ganti channel
        body.addView(buildAirCard(ctx), bottomMarginParams(12))
        // Last Heard: ketuk kartu membuka Logger.
        body.addView(buildLastHeard(ctx), bottomMarginParams(8))
        dataText = TextView(ctx).apply {
            textSize = 12f; setTextColor(Tema.muted()); gravity = Gravity.END
        }
        body.addView(dataText, bottomMarginParams())

        // PTT = tahan & lepas. Warna/teks per state diterapkan oleh paintPtt().
        // Tombol dibungkus wrapper ber-padding agar tidak menempel ke tepi layar;
        // wrapper ini TIDAK ikut scroll.
        val pttWrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPixels(14), dpToPixels(6), dpToPixels(14), dpToPixels(10))
        }
        pttButton = Button(ctx).apply {
            text = "🎙  PTT"; textSize = 20f; isAllCaps = false
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.WHITE)
            visibility = if (ChannelStorage.loadShowPttButton(ctx)) View.VISIBLE else View.GONE
            // DOWN starts transmitting and UP or CANCEL stops it. CANCEL covers gestures taken
            // away by a parent. Returning true consumes every event, so no click handling runs.
            setOnTouchListener { _, ev ->
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        resetScreenTimeoutTimer()
                        service?.handlePttTrigger(true)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        resetScreenTimeoutTimer()
                        service?.handlePttTrigger(false)
                    }
                }
                true
            }
        }
        // Paints the initial colour and label from the current txActive and callerInfo values.
        paintPtt()
        // Tombol PTT tinggi (76dp) agar mudah ditekan.
        pttWrap.addView(pttButton, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(76)))
        root.addView(pttWrap)

        // sentuhan di mana saja = reset timer layar
        root.setOnTouchListener { _, _ -> resetScreenTimeoutTimer(); false }
        scroll.setOnTouchListener { _, _ -> resetScreenTimeoutTimer(); false }

        // Starts the screen-timeout countdown as soon as the view exists. renderIdle and
        // refreshChannelCard draw placeholders until the service binds.
        resetScreenTimeoutTimer()
        renderIdle(); refreshChannelCard()
        return root
    }

    /**
     * Full width and wrapped height, with an optional bottom margin given in dp and converted to
     * pixels.
     */
    private fun bottomMarginParams(bottom: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dpToPixels(bottom) }

    private fun card(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // A 16 dp rounded surface with a 1 dp border. The channel card repeats this style because
        // it must be a StepSwipeLayout.
        background = roundedRect(Tema.surface(), 16f * density, dpToPixels(1), Tema.border())
        setPadding(dpToPixels(16), dpToPixels(14), dpToPixels(16), dpToPixels(14))
    }

    // ─── header ──────────────────────────────────────────────────────────────

    /** Header: kiri = judul + status (ketuk = cek pembaruan);
     *  kanan = Parrot, Speaker, Video, Power. */
    private fun buildHeader(ctx: Context): View {
        val h = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dpToPixels(16), dpToPixels(10), dpToPixels(10), dpToPixels(8))
        }
        // ── kiri: judul + status (bisa diketuk -> cari pembaruan) ──
        h.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; isClickable = true
            // The title and status block opens UpdateDialog when tapped.
            setOnClickListener { UpdateDialog.show(ctx) }
        }.apply {
            addView(TextView(ctx).apply {
                text = "DIVA"; textSize = 21f; setTypeface(typeface, Typeface.BOLD); setTextColor(Tema.fg())
            })
            statusText = TextView(ctx).apply {
                text = "Belum tersambung"; textSize = 12.5f; setTextColor(Tema.muted()); maxLines = 1
            }
            addView(statusText)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        // ── 4 kontrol seragam: Parrot Speaker Video Power ──
        // Tiap ikon 42dp, jarak 6dp.
        val pb = headerIcon(ctx, "🦜", "Parrot -- uji suara") { toggleParrot() }
        // Kept so styleParrot can recolour the button whenever the channel card refreshes.
        parrotBtn = pb
        h.addView(pb, LinearLayout.LayoutParams(dpToPixels(42), dpToPixels(42))
            .also { it.marginStart = dpToPixels(6) }); styleParrot()   // 🦜 parrot test

        muteBtn = headerIcon(ctx,
            if (ChannelStorage.loadSpeakerMuted(ctx)) "🔇" else "🔊", "Speaker") {
            // The stored setting is the source of truth. It is flipped, saved, pushed to the
            // service, and then the glyph follows it.
            val m = !ChannelStorage.loadSpeakerMuted(ctx)
            ChannelStorage.saveSpeakerMuted(ctx, m); service?.setSpeakerMuted(m)
            muteBtn.text = if (m) "🔇" else "🔊"
        }
        h.addView(muteBtn, LinearLayout.LayoutParams(dpToPixels(42), dpToPixels(42))
            .also { it.marginStart = dpToPixels(6) })

        // 🎥 streaming video (on/off): aktif = latar accent, mati = flat & redup.
        val videoBtn = headerIcon(ctx, "🎥", "Streaming video (kirim & terima)") { }
        fun styleVideoBtn() {
            val on = VideoPrefs.kirimAktif(ctx)
            videoBtn.alpha = if (on) 1f else 0.45f
            videoBtn.background = if (on) roundedRect(Tema.accentBg(), 12f * density)
                else roundedRect(Tema.surface(), 12f * density, dpToPixels(1), Tema.border())
        }
        styleVideoBtn()
        videoBtn.setOnClickListener {
            val on = !VideoPrefs.kirimAktif(ctx)
            VideoPrefs.setKirim(ctx, on)
            styleVideoBtn()
            Toast.makeText(ctx, if (on) "Streaming video AKTIF" else "Streaming video MATI",
                Toast.LENGTH_SHORT).show()
            // Switching the preference opens or closes video screens straight away, not on the
            // next service event.
            perbaruiVideo()       // buka/tutup layar video
            refreshVideoBadge()   // badge ikut status baru
        }
        h.addView(videoBtn, LinearLayout.LayoutParams(dpToPixels(42), dpToPixels(42))
            .also { it.marginStart = dpToPixels(6) })

        // POWER = KELUAR SEPENUHNYA (putus + matikan proses); latar merah.
        h.addView(LinearLayout(ctx).apply {
            gravity = Gravity.CENTER; isClickable = true; isFocusable = true
            contentDescription = "Keluar aplikasi"
            // Dark red background marks the exit control apart from the other icons.
            background = roundedRect(BUTTON_RED_DARK, 12f * density)
            setOnClickListener { confirmExit(ctx) }
            addView(ImageView(ctx).apply {
                setImageResource(R.drawable.ic_power_std); scaleType = ImageView.ScaleType.FIT_CENTER
            }, LinearLayout.LayoutParams(dpToPixels(24), dpToPixels(24)))
        }, LinearLayout.LayoutParams(dpToPixels(42), dpToPixels(42)).apply { marginStart = dpToPixels(6) })
        return h
    }

    /** Tombol header seragam: glyph, radius 12dp, berbingkai, kontras tinggi. */
    private fun headerIcon(ctx: Context, glyph: String, desc: String,
                           onClick: () -> Unit) = TextView(ctx).apply {
        text = glyph; textSize = 17f; gravity = Gravity.CENTER; setTextColor(Tema.fg())
        contentDescription = desc; isClickable = true; isFocusable = true
        background = roundedRect(Tema.surface(), 12f * density, dpToPixels(1), Tema.border())
        setOnClickListener { onClick() }
    }

    /** Konfirmasi keluar total dari aplikasi. */
    private fun confirmExit(ctx: Context) {
        // Exit order: disconnect through the service, finish the task and drop it from recents,
        // then kill the process. Nothing after killProcess runs.
        AlertDialog.Builder(ctx)
            .setTitle("Keluar Aplikasi")
            .setMessage("Putuskan koneksi dan keluar SEPENUHNYA dari aplikasi?")
            .setPositiveButton("Ya, Keluar") { _, _ ->
                // Putus semua koneksi, tutup activity + lepas task dari recents,
                // lalu matikan proses.
                service?.disconnectAll()
                activity?.finishAndRemoveTask()
                android.os.Process.killProcess(android.os.Process.myPid())
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /** Buka peta (dipicu geser samping di kartu AIR). */
    private fun bukaPeta() {
        val a = activity as? MainActivity ?: return
        // The map is shown with the settings navigation button as its anchor in the activity's
        // nav.
        a.showFragment(PetaFragment(), a.navSettingsBtn)
    }

    /** Dial di tab RADIO = step channel/TG; selalu dikonsumsi. */
    override fun onDial(dir: Int): Boolean {
        resetScreenTimeoutTimer()
        // fromDial = true sends channel-mode stepping through DialStepper instead of the plain
        // wrap-around.
        stepNormal(dir, fromDial = true)
        return true
    }

    /**
     * A StepSwipeLayout gives this card the sideways M2 swap gesture as well as the tap targets.
     */
    private fun buildChannelCard(ctx: Context) = StepSwipeLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = roundedRect(Tema.surface(), 16f * density, dpToPixels(1), Tema.border())
        setPadding(dpToPixels(16), dpToPixels(14), dpToPixels(16), dpToPixels(14))
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                chLabel = TextView(ctx).apply { text = "Channel"; textSize = 12f; setTextColor(Tema.muted()) }
                chName = TextView(ctx).apply { text = "-"; textSize = 20f
                    setTypeface(typeface, Typeface.BOLD); setTextColor(Tema.fg()); maxLines = 1
                    ellipsize = android.text.TextUtils.TruncateAt.END }
                chSub = TextView(ctx).apply { textSize = 13f; setTextColor(Tema.muted()) }
                addView(chLabel); addView(chName); addView(chSub)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Pill TG | CH — pilih mode step. Aktif = biru isi; lain = garis.
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                // Both pills start inactive. The trailing updateModeButtons call restyles them
                // from the saved mode once both exist.
                tgBtn = pillButton(ctx, "TG", active = false) { setStepMode(tg = true) }
                chBtn = pillButton(ctx, "CH", active = false) { setStepMode(tg = false) }
                addView(tgBtn, LinearLayout.LayoutParams(dpToPixels(54), dpToPixels(40)))
                addView(chBtn, LinearLayout.LayoutParams(dpToPixels(54), dpToPixels(40)).also {
                    it.leftMargin = dpToPixels(6) })
            })
        }).also { updateModeButtons() }
    }

    /** Pill pilih-mode (kecil, kontras). minWidth 0 + min*=0 + padding 0 mencegah
     *  default Button melebar & bikin teks nyangkut. */
    private fun pillButton(ctx: Context, label: String, active: Boolean,
                           onClick: () -> Unit) = Button(ctx).apply {
        text = label; textSize = 13.5f; isAllCaps = false
        setTypeface(typeface, Typeface.BOLD)
        // Zero padding and zero minimum sizes stop the default Button from widening and clipping
        // the short label inside the 54×40 dp pill.
        setPadding(0, 0, 0, 0); minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
        setTextColor(if (active) Color.WHITE else Tema.accent())
        background = if (active) roundedRect(Tema.accentBg(), 999f)
            else roundedRect(Tema.surface2(), 999f, dpToPixels(1), Tema.border())
        setOnClickListener { onClick() }
    }

    /** TG mode hanya dibuka untuk akun beta; akun lain diarahkan ke daftar Channel. */
    private fun openTalkgroup() {
        val a = activity as? MainActivity ?: return
        val ctx = requireContext()
        if (TalkgroupRepository.betaEnabled(ctx)) {
            a.showFragment(TalkgroupFragment(), a.navTalkgroupBtn)
        } else {
            a.showFragment(ChannelListFragment(), a.navChannelBtn)
        }
    }

    /** Mode step/aksi: ikut gate beta + flag tersimpan. */
    private fun stepTgMode(ctx: Context): Boolean =
        TalkgroupRepository.betaEnabled(ctx) && TalkgroupRepository.miniStepTg(ctx)

    /** Set mode step/aksi; persist; bantu kalau pilih TG tapi belum ada Favorit. */
    private fun setStepMode(tg: Boolean) {
        val ctx = context ?: return
        // Without beta, choosing TG is refused and nothing is saved.
        if (tg && !TalkgroupRepository.betaEnabled(ctx)) {
            Toast.makeText(ctx, "Mode Talkgroup belum dibuka untuk akun ini",
                Toast.LENGTH_SHORT).show(); return
        }
        TalkgroupRepository.saveMiniStepTg(ctx, tg)
        updateModeButtons()
        // The mode is still saved with no favourites, but the user is sent to the Talkgroup screen
        // to star one, and the usual mode toast is skipped.
        if (tg && TalkgroupRepository.favoriteTgs(ctx).isEmpty()) {
            Toast.makeText(ctx, "Mode Talkgroup -- belum ada TG Favorit: pilih TG lalu " +
                "ketuk ☆ agar bisa digeser", Toast.LENGTH_LONG).show()
            (activity as? MainActivity)
                ?.let { it.showFragment(TalkgroupFragment(), it.navTalkgroupBtn) }
            return
        }
        Toast.makeText(ctx, if (tg) "Mode Talkgroup -- ▲▼/dial ganti TG"
            else "Mode Channel -- dial ganti channel", Toast.LENGTH_SHORT).show()
    }

    /** Warnai tombol TG/CH sesuai mode aktif (aktif = biru isi). */
    private fun updateModeButtons() {
        // Called every second from refreshChannelCard and after M2 swaps, possibly before the
        // channel card has created the pills.
        if (!::tgBtn.isInitialized) return
        val ctx = context ?: return; val tgOn = stepTgMode(ctx)
        stylePill(tgBtn, active = tgOn); stylePill(chBtn, active = !tgOn)
    }
    private fun stylePill(b: Button, active: Boolean) {
        // Uses the same active and inactive styles as pillButton.
        b.setTextColor(if (active) Color.WHITE else Tema.accent())
        b.background = if (active) roundedRect(Tema.accentBg(), 999f)
            else roundedRect(Tema.surface2(), 999f, dpToPixels(1), Tema.border())
    }

    /** Step tab RADIO: mode TG = TG Favorit (kosong -> toast), mode channel =
     *  daftar channel. Posisi = service.activeProfile; dial memakai DialStepper,
     *  selain itu geser ±dir dengan wrap-around. */
    private fun stepNormal(dir: Int, fromDial: Boolean = false) {
        val ctx = context ?: return
        val tgMode = stepTgMode(ctx)   // mode beta + flag tersimpan (step/aksi)
        if (tgMode) {
            val favs = TalkgroupRepository.favoriteTgs(ctx)
            if (favs.isEmpty()) {
                Toast.makeText(ctx, "Belum ada TG Favorit -- tambahkan di tab Talkgroup (☆)",
                    Toast.LENGTH_SHORT).show(); return
            }
            val cur = service?.activeProfile
            var idx = -1
            // Finds the first favourite whose id equals the active profile's talkgroup. The index
            // stays -1 when nothing matches or no profile is active.
            favs.forEachIndexed { i, tg -> if (idx < 0 && cur != null && tg.id == cur.talkgroup) idx = i }
            val n = favs.size
            // Double modulo wraps negative steps. With n = 4 and idx 0, dir −1 gives ((−1 % 4) +
            // 4) % 4 = 3. An unknown position counts as 0, so dir +1 lands on index 1.
            val next = favs[(((if (idx >= 0) idx else 0) + dir) % n + n) % n]
            listenTgNormal(next); return
        }
        val channels = ChannelRepository.channels
        if (channels.isEmpty()) return
        val cur = service?.activeProfile
        var idx = -1
        // A channel matches only on equal host, port and talkgroup, and only when the active
        // profile is not a gateway route. During a gateway session idx therefore stays -1.
        channels.forEachIndexed { i, p ->
            if (idx < 0 && cur != null && p.host == cur.host && p.port == cur.port
                && p.talkgroup == cur.talkgroup && !cur.viaGateway) idx = i }
        // The dial path lets DialStepper choose from idx, which may be -1. Other callers wrap with
        // the same arithmetic as the favourites list.
        val next = if (fromDial) channels[DialStepper.nextDialChannel(ctx, idx, dir)]
        else { val n = channels.size
            channels[(((if (idx >= 0) idx else 0) + dir) % n + n) % n] }
        // No reconnect when the target is already the active profile.
        if (service?.activeProfile != next) service?.connectToChannel(next)
    }

    /** Dengarkan TG dari tab RADIO sesuai rute: channel biasa atau gerbang. */
    private fun listenTgNormal(tg: TalkgroupRepository.Tg) {
        val ctx = context ?: return
        // Tidak shows the reason and returns before saveLastTg, so a route that cannot be used
        // never becomes the remembered TG.
        when (val r = TalkgroupRepository.route(ctx, tg)) {
            is TalkgroupRepository.Route.Tidak -> { Toast.makeText(ctx, r.alasan, Toast.LENGTH_LONG).show(); return }
            is TalkgroupRepository.Route.Channel -> {
                if (service?.activeProfile != r.profile) service?.connectToChannel(r.profile) }
            is TalkgroupRepository.Route.Gerbang -> {
                // Gerbang butuh profil user.
                if (ChannelRepository.profileFor(r.profile) == null) {
                    Toast.makeText(ctx, "Isi Profil User dulu (menu > Profil)", Toast.LENGTH_LONG).show(); return }
                service?.selectTalkgroup(r.profile)
            }
        }
        // Remembered only after a route was acted on. autoConnect later replays this TG.
        TalkgroupRepository.saveLastTg(ctx, tg)
        updateModeButtons()   // gaya pill CH/TG berdasar stepTgMode baru
    }

    private fun refreshChannelCard() {
        // The number row is refreshed before the view check, so it follows profile changes even
        // when chName does not exist yet.
        chNumRow?.refresh(service?.activeProfile)
        if (!::chName.isInitialized) return
        // This method runs every second from the ticker and on status and TG updates, so the pills
        // and parrot style follow changes made elsewhere.
        updateModeButtons()   // refreshCard tiap detik -> mode pill ikut
        styleParrot()
        val p = service?.activeProfile
        // With no active profile the card shows placeholders and skips the TG lookup.
        if (p == null) {
            chLabel.text = "Channel"
            chName.text = "Belum ada"
            chSub.text  = "Tekan Ganti untuk memilih talkgroup"
            return
        }
        // Lewat gerbang GLOBAL -> cari TG di direktori GLOBAL.
        // Only a gateway route whose host equals the GLOBAL gateway host, compared without case,
        // looks the TG up in the GLOBAL directory. Every other profile uses the default lookup.
        val bukanGlobal = !(p.viaGateway && p.host.equals(TalkgroupRepository.GATEWAY_GLOBAL.host, true))
        val tg = TalkgroupRepository.find(p.talkgroup, if (bukanGlobal) null else "GLOBAL")
        chLabel.text = if (p.viaGateway) "Talkgroup \u00B7 Mode Talkgroup" else "Channel"
        // Lewat gerbang = nama TG; tanpa TG dikenal -> nama profil.
        val name = (if (p.viaGateway) tg?.name else null) ?: p.name
        // Text is assigned only when it changed, so the one-second refresh does not reset
        // identical text.
        if (chName.text.toString() != name) chName.text = name
        // The network label is the TG subtitle up to its first " · ". Without a known TG it falls
        // back to NORRITEC for bridge profiles and USRP for the rest.
        val net = tg?.subtitle?.substringBefore(" \u00B7 ")
            ?: if (p.protocol == ServerProtocol.NORRITEC_BRIDGE) "NORRITEC" else "USRP"
        // Status langganan TG (statis / dinamis + sisa menit) dari JSON TG-subs service.
        val subs = TalkgroupRepository.parseSubs(service?.tgSubsJson)
        val myTg = p.talkgroup
        val sub = subs?.items?.firstOrNull { it.tg == myTg }
        val status = when {
            sub == null -> ""
            sub.isStatic -> " \u00B7 statis"
            else -> " \u00B7 dinamis ${(sub.secondsLeft + 59) / 60} mnt"
        }
        val sub2 = "TG $myTg \u00B7 Net $net$status"
        if (chSub.text.toString() != sub2) chSub.text = sub2
    }

    private fun buildAirCard(ctx: Context): View {
        val c = card(ctx)
        c.gravity = Gravity.CENTER_HORIZONTAL

        // Baris puncak: status pill + dua sudut (CallerCorner).
        airPill = TextView(ctx).apply {
            text = "IDLE"; textSize = 12f; letterSpacing = 0.06f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dpToPixels(12), dpToPixels(4), dpToPixels(12), dpToPixels(4))
        }
        val fg = Tema.fg()
        // The status pill is handed to CallerCorner, which places it in the top row between its
        // two corners.
        corner = CallerCorner(ctx, density, fg, airPill).also { c.addView(it.view,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)) }

        // Avatar = inisial callsign; foto menimpanya bila ada.
        val avFrame = FrameLayout(ctx)
        avatar = TextView(ctx).apply {
            textSize = 26f; gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD); setTextColor(Tema.accent())
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(Tema.accentSoft()) }
        }
        // Stacked above the initials in the same 76 dp frame. setPhoto shows it only when a bitmap
        // exists, so the initials show through otherwise.
        photo = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.GONE                       // tanpa foto -> inisial
        }
        avFrame.addView(avatar, FrameLayout.LayoutParams(
            dpToPixels(76), dpToPixels(76)))
        avFrame.addView(photo, FrameLayout.LayoutParams(
            dpToPixels(76), dpToPixels(76)))
        c.addView(avFrame, LinearLayout.LayoutParams(dpToPixels(76), dpToPixels(76)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; topMargin = dpToPixels(10); bottomMargin = dpToPixels(8) })

        // Callsign besar di tengah (pusat perhatian saat ada caller).
        airCall = TextView(ctx).apply {
            textSize = 30f; setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.03f
            setTextColor(Tema.fg()); gravity = Gravity.CENTER; maxLines = 1
        }
        airName = TextView(ctx).apply {
            textSize = 14.5f; setTextColor(Tema.muted()); gravity = Gravity.CENTER; maxLines = 2
        }
        // Baris meta kecil (DMR ID · timer).
        airMeta = TextView(ctx).apply {
            textSize = 13f; setTextColor(Tema.muted()); gravity = Gravity.CENTER
        }
        // Badge video: muncul hanya saat ada streaming video berlangsung.
        videoBadge = TextView(ctx).apply {
            textSize = 12.5f; letterSpacing = 0.04f
            setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE)
            setPadding(dpToPixels(12), dpToPixels(4), dpToPixels(12), dpToPixels(4))
            background = roundedRect(Color.parseColor("#DC2626"), 999f)
            visibility = View.GONE
            contentDescription = "Video streaming"
            setOnClickListener { onVideoBadgeClick() }      // ketuk untuk tonton
        }
        c.addView(airCall, bottomMarginParams())
        // Sejajar tengah di kartu AIR (sama rapi dgn callsign & nama).
        c.addView(videoBadge, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL; topMargin = dpToPixels(4); bottomMargin = dpToPixels(4) })
        c.addView(airName, bottomMarginParams())

        // Baris meta: teks tengah; badge M2 menempel di pojok kanan-bawah.
        m2Badge = M2Ui.Badge(ctx, density).also { b ->
            b.view.setOnClickListener { resetScreenTimeoutTimer(); M2Ui.showMenu(ctx, service) { updateM2Ui() } }
            b.update(service)
        }
        c.addView(FrameLayout(ctx).apply {
            // The text keeps a 28 dp band free below it for the badge: at 360 dp a badge of up to
            // 170 dp beside centred "DMR ID 5101001" would cover the text.
            addView(airMeta, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP)
                .apply { bottomMargin = dpToPixels(28) })
            // The badge was assigned just above, so the !! cannot see null here.
            addView(m2Badge!!.view, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dpToPixels(28),
                Gravity.BOTTOM or Gravity.END))
        }, bottomMarginParams(10))

        // Bar level: track abu + lapisan hijau dipotong via ClipDrawable.
        val bar = GradientDrawable().apply {
            cornerRadius = 4f * density; setColor(Tema.ok()) }
        // A horizontal ClipDrawable anchored at START. Level 0 draws nothing and 10 000 draws the
        // full width of the bar.
        levelClip = ClipDrawable(bar, Gravity.START, ClipDrawable.HORIZONTAL)
        levelBar = View(ctx).apply {
            background = LayerDrawable(arrayOf(
                GradientDrawable().apply { cornerRadius = 4f * density; setColor(Tema.surface2()) },
                levelClip))
        }
        c.addView(levelBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(6)))

        // Geser samping (fling horizontal) di kartu AIR = buka peta.
        val gd = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown is needed for GestureDetector to report the fling that
            // follows.
            override fun onDown(e: MotionEvent) = true
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                // If the first event is missing, dx and dy become 0 and the fling is ignored.
                val dx = e2.x - (e1?.x ?: e2.x); val dy = e2.y - (e1?.y ?: e2.y)
                // Opens the map only after 60 dp of horizontal travel that is longer than the
                // vertical travel.
                if (kotlin.math.abs(dx) > dpToPixels(60) && kotlin.math.abs(dx) > kotlin.math.abs(dy)) {
                    bukaPeta(); return true  // swipe horizontal -> buka peta
                }
                return false
            }
        })
        c.isClickable = true
        // The card's touches go only to the detector, and because onDown returns true every touch
        // sequence is consumed here.
        c.setOnTouchListener { _, ev -> gd.onTouchEvent(ev) }
        return c
    }

    // ─── render state ───────────────────────────────────────────────────────
    private fun setPill(text: String, bg: Int, fg: Int) {
        airPill.text = text; airPill.setTextColor(fg)
        airPill.background = roundedRect(bg, 999f)
    }
    private fun initials(call: String): String =
        call.trim().take(2).uppercase().ifBlank { "--" }

    /** Tampilkan foto anggota untuk callsign; tanpa foto → sembunyikan (inisial). */
    private fun setPhoto(call: String?) {
        val ctx = context ?: return
        // A blank callsign skips the lookup. The bitmap is requested at the 76 dp avatar size.
        val bmp = if (call.isNullOrBlank()) null
            else MemberPhotos.get(ctx, call, dpToPixels(76))
        if (bmp != null) { photo.setImageBitmap(bmp); photo.visibility = View.VISIBLE }
        else { photo.setImageDrawable(null); photo.visibility = View.GONE }
    }

    /**
     * Also called from renderStatus and setTx, which can run before the AIR card exists.
     */
    private fun renderIdle() {
        if (!::airCall.isInitialized) return
        val reg = lastStatus == UsrpClientNormal.RegStatus.REGISTERED
        val status = statusWord()
        // The pill text turns the ok colour only while registered. Every other status uses the
        // muted colour.
        setPill(status, Tema.surface2(), if (reg) Tema.ok() else Tema.muted())
        // Prefers the user profile mapped from the active channel, and falls back to the profile
        // at activeProfileIndex.
        val p = service?.activeProfile?.let { ChannelRepository.profileFor(it) }
            ?: ChannelRepository.profiles.getOrNull(ChannelRepository.activeProfileIndex)
        avatar.text = initials(p?.callsign ?: "")
        airCall.text = p?.callsign?.takeIf { it.isNotBlank() } ?: "-"
        airCall.setTextColor(Tema.fg())              // idle = warna biasa (onAir hanya saat kita TX)
        airName.text = "Menunggu panggilan"; corner?.bind(null)
        // The DMR ID line is cleared when the ID is not positive.
        airMeta.text = p?.takeIf { it.norriTec > 0 }?.let { "DMR ID ${it.norriTec}" } ?: ""
        setPhoto(p?.callsign)                        // idle -> foto operator sendiri, fallback inisial
        setLevel(0)
        refreshVideoBadge()
    }
    /**
     * The else branch covers REJECTED, NO_REPLY and any other status not listed above.
     */
    private fun statusWord(): String = when (lastStatus) {
        null -> "BELUM TERSAMBUNG"
        UsrpClientNormal.RegStatus.REGISTERED -> "IDLE"
        UsrpClientNormal.RegStatus.CONNECTING,
        UsrpClientNormal.RegStatus.RESTARTING,
        UsrpClientNormal.RegStatus.AUTH_PENDING -> "MENYAMBUNG..."
        else -> "UNREGISTERED"
    }
    private fun renderCaller(info: UsrpProtocol.CallerInfo) {
        setPill("●  ON AIR", Tema.onAirBg(), Tema.onAir())
        // A blank callsign falls back to the DMR ID digits, then to "-".
        val call = info.callsign.ifBlank { if (info.norriTec > 0) info.norriTec.toString() else "-" }
        avatar.text = initials(call); airCall.text = call; airCall.setTextColor(Tema.fg())
        val who = info.lastName.ifBlank { info.name }
        val where = listOf(info.city, info.state, countryDisplayText(info.country))
            .filter { it.isNotBlank() }.joinToString(", ")
        corner?.bind(info)
        // Surname else first name, plus city, state and country with blanks dropped. When both
        // parts are empty the group name is shown.
        airName.text = listOf(who, where).filter { it.isNotBlank() }
            .joinToString(" · ").ifBlank { info.group }
        // Looks up the raw callsign, not the DMR ID fallback, so a blank callsign shows initials
        // only.
        setPhoto(info.callsign)
        renderMeta()
        refreshVideoBadge()                            // cek: rekan ini punya streaming video?
    }
    private fun renderTx() {
        setPill("●  TX", Tema.onAirBg(), Tema.onAir())
        val p = service?.activeProfile?.let { ChannelRepository.profileFor(it) }
        // Without a mapped profile, the TX view shows a prompt to fill in the profile. A blank
        // callsign shows "-".
        avatar.text = initials(p?.callsign ?: ""); airCall.text = p?.callsign?.ifBlank { "-" } ?: "Profil belum diisi"
        // Only TX colours the callsign with the on-air colour. The idle and caller views reset it
        // to fg.
        airCall.setTextColor(Tema.onAir())
        airName.text = "Sedang bicara · " + (service?.activeProfile?.let { "TG${it.talkgroup} ${it.name}" } ?: "")
        corner?.bind(null); setPhoto(p?.callsign)     // pemancar = operator sendiri
        renderMeta()
        refreshVideoBadge()
    }
    /** Baris meta: DMR ID · timer panggilan/TX. */
    private fun renderMeta() {
        if (!::airMeta.isInitialized) return
        val info = callerInfo
        // In idle nothing is written, so the DMR ID line set by renderIdle stays in place.
        if (!txActive && info == null) return
        // Clamped at zero for clock steps. For example, 125 s prints as "02:05".
        val sec = ((System.currentTimeMillis() - callStartMs) / 1000).coerceAtLeast(0)
        val t = "%02d:%02d".format(sec / 60, sec % 60)
        val dmr = when {
            // While transmitting, the meta line shows our own profile's DMR ID. Zero hides the ID
            // prefix.
            txActive -> service?.activeProfile?.let { ChannelRepository.profileFor(it)?.norriTec } ?: 0
            info != null -> info.norriTec
            else -> 0
        }
        airMeta.text = (if (dmr > 0) "DMR ID $dmr · " else "") + t
    }

    private fun showCaller(info: UsrpProtocol.CallerInfo?) {
        // Clearing the caller falls back to idle unless we are transmitting. In that case the TX
        // view stays until setTx(false).
        if (info == null) {
            callerInfo = null
            if (!txActive) renderIdle()
            refreshLastHeard()
            return
        }
        val prev = callerInfo
        // The same DMR ID keeps the running timer unless the callsign changed. A different DMR ID
        // always restarts it.
        if (prev?.norriTec == info.norriTec) {
            if (prev?.callsign != info.callsign) callStartMs = System.currentTimeMillis()
        } else callStartMs = System.currentTimeMillis()
        callerInfo = info
        // During TX the caller is stored but not drawn. setTx(false) then shows it.
        if (!txActive) renderCaller(info)
        refreshLastHeard()
    }

    private fun setTx(active: Boolean) {
        txActive = active
        // Starting TX restarts the timer. Ending it returns to the caller still on air, or to
        // idle.
        if (active) { callStartMs = System.currentTimeMillis(); renderTx() }
        else {
            val info = callerInfo
            if (info != null) renderCaller(info) else renderIdle()
        }
        paintPtt()                 // TX kita / RX orang lain / idle -> warna bedanya
    }

    /** Isi bar level (0–100) -> lebar ClipDrawable. */
    private fun setLevel(p: Int) {
        if (!::levelClip.isInitialized) return
        // Percent becomes ClipDrawable level: 55 gives 5500, and out-of-range input clamps, so −5
        // gives 0 and 140 gives 10 000.
        levelClip.level = p.coerceIn(0, 100) * 100     // 0–10_000
    }

    /** Total byte TX + RX kedua klien (USRP & NORRITEC bridge) sesi ini. */
    private fun refreshData() {
        if (!::dataText.isInitialized) return
        val c = service?.client; val d = service?.norritecBridgeClient
        // Adds TX and RX bytes from the USRP client and the NORRITEC bridge client. A missing client
        // counts as 0.
        val total = (c?.txBytesTotal() ?: 0L) + (c?.rxBytesTotal() ?: 0L) +
            (d?.txBytesTotal() ?: 0L) + (d?.rxBytesTotal() ?: 0L)
        // 1023 gives "1023 B", 1536 gives "1.5 KB" and 3 145 728 gives "3.00 MB". format uses the
        // default locale, so the decimal mark may be a comma.
        val s = when {
            total < 1024L -> "$total B"
            total < 1024L * 1024 -> "%.1f KB".format(total / 1024.0)
            else -> "%.2f MB".format(total / (1024.0 * 1024))
        }
        dataText.text = "Data sesi ini: $s"
    }

    /** Status koneksi di header: host + terhubung / menyambung / tidak tersambung. */
    private fun renderStatus() {
        if (!::statusText.isInitialized) return
        val p = service?.activeProfile
        val reg = lastStatus == UsrpClientNormal.RegStatus.REGISTERED
        // Any status other than REGISTERED, REJECTED or NO_REPLY, including null with a profile
        // set, shows as connecting to the host.
        statusText.text = when {
            p == null -> "Belum tersambung"
            reg -> "● Terhubung · ${p.host}"
            lastStatus != UsrpClientNormal.RegStatus.REJECTED &&
                lastStatus != UsrpClientNormal.RegStatus.NO_REPLY -> "Menyambung · ${p.host}..."
            else -> "● Tidak tersambung · ${p.host}"
        }
        statusText.setTextColor(if (reg) Tema.ok() else Tema.muted())
        // In idle the AIR card's status pill is redrawn so it follows the new registration state.
        if (callerInfo == null && !txActive) renderIdle()
    }

    /** Warna tombol PTT: MERAH = kita TX · abu = orang lain bicara (RX) ·
     *  biru = bebas (idle). */
    private fun paintPtt() {
        if (!::pttButton.isInitialized) return
        // TX wins over RX: while we transmit the button stays red even if callerInfo is set.
        pttButton.background = roundedRect(when {
            txActive -> Color.parseColor("#DC2626")   // MERAH = kita TX
            callerInfo != null -> Tema.surface2()     // RX = orang lain bicara (redam)
            else -> Tema.accentBg()                   // biru = bebas (idle)
        }, 22f * density)
        // Teks WAJIB kontras di tiap latar tombol:
        //   • biru/merah -> putih    • abu "Menerima" (surface2) -> fg utama.
        pttButton.setTextColor(if (txActive || callerInfo == null) Color.WHITE else Tema.fg())
        pttButton.text = when {
            txActive -> "●  TRANSMITTING..."           // kita bicara
            callerInfo != null -> "Menerima..."        // orang lain bicara
            else -> "🎙  PTT"
        }
    }

    /** Toggle parrot (uji suara) lewat service. */
    private fun toggleParrot() {
        val ctx = context ?: return
        // refreshChannelCard is called afterwards because it calls styleParrot, which recolours
        // the button from the live parrot state.
        ParrotToggle.toggle(ctx, service)
        refreshChannelCard()                     // warna tombol ikut status live
    }

    /** Tombol parrot: latar accent saat aktif, selain itu flat (surface + border). */
    private fun styleParrot() { val b = parrotBtn ?: return
        val on = ParrotToggle.aktif(service)
        b.background = if (on) roundedRect(Tema.accentBg(), 12f * density)
            else roundedRect(Tema.surface(), 12f * density, dpToPixels(1), Tema.border()) }

    /** Kartu LAST HEARD = ringkasan operator yg baru terdengar.
     *  Ketuk = buka Logger (detail). */
    private fun buildLastHeard(ctx: Context): View {
        val c = card(ctx)
        c.isClickable = true
        c.setOnClickListener { QsoLogDialog.show(ctx, service) }   // ketuk = logger
        c.addView(TextView(ctx).apply { text = "LAST HEARD · ketuk = Logger"; textSize = 11f; letterSpacing = 0.06f
            setTypeface(typeface, Typeface.BOLD); setTextColor(Tema.muted()) })
        lastHeardBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        c.addView(lastHeardBox, bottomMarginParams())
        return c
    }

    private fun ago(ms: Long): String {
        // Clamped at zero for future timestamps. For example, 59 s gives "baru saja", 125 s gives
        // "2 mnt lalu" and 7300 s gives "2 jam lalu".
        val s = ((System.currentTimeMillis() - ms) / 1000).coerceAtLeast(0)
        return when { s < 60 -> "baru saja"; s < 3600 -> "${s / 60} mnt lalu"; else -> "${s / 3600} jam lalu" }
    }

    private fun refreshLastHeard(force: Boolean = false) {
        val ctx = context ?: return
        if (!::lastHeardBox.isInitialized) return
        val all: List<LastHeardEntry> = service?.getLastHeard().orEmpty()
        // Only the newest 8 entries are shown, in the order the service holds them.
        val list = all.take(8)   // kartu = ringkasan cepat; detail di Logger
        // Example key "AB1CD:1000|EF2GH:900". A new entry, a changed timestamp or a new order
        // changes it and triggers a rebuild.
        val key = list.joinToString("|") { "${it.callsign}:${it.timestampMs}" }
        if (!force && key == lastHeardKey) return
        lastHeardKey = key
        // Rows are rebuilt from scratch each time, not patched.
        lastHeardBox.removeAllViews()
        if (list.isEmpty()) {
            lastHeardBox.addView(TextView(ctx).apply {
                text = "Belum ada operator terdengar."; textSize = 13.5f
                setTextColor(Tema.muted()); setPadding(0, dpToPixels(6), 0, 0)
            }); return
        }
        for (e in list) {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dpToPixels(6), 0, dpToPixels(6))
            }
            row.addView(TextView(ctx).apply {
                text = e.callsign; textSize = 14.5f; setTypeface(typeface, Typeface.BOLD); setTextColor(Tema.fg())
            }, LinearLayout.LayoutParams(dpToPixels(96), ViewGroup.LayoutParams.WRAP_CONTENT))
            row.addView(TextView(ctx).apply {
                val who = listOf(e.firstName, if (e.talkgroup > 0) "TG${e.talkgroup}" else "")
                    .filter { it.isNotBlank() }.joinToString(" · ")
                text = who; textSize = 13f; setTextColor(Tema.muted())
                maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(TextView(ctx).apply {
                text = ago(e.timestampMs); textSize = 12f; setTextColor(Tema.muted())
            })
            lastHeardBox.addView(row)
        }
    }

    // ─── lifecycle ───────────────────────────────────────────────────────────
    override fun onServiceReady(service: RadioServiceCommon) {
        // Services of another type are ignored, which leaves this.service null.
        val nps = service as? RadioServiceNormal ?: return
        this.service = nps
        lastStatus = nps.lastStatus
        // Every callback posts to the UI thread and then checks isAdded, because the service may
        // report after this view is gone.
        nps.onStatusChange = { st -> activity?.runOnUiThread {
            if (isAdded) { lastStatus = st; renderStatus(); refreshChannelCard() } } }
        nps.onCallerInfo = { info -> activity?.runOnUiThread {
            if (isAdded) { showCaller(info); paintPtt() } } }
        nps.onTxActiveChange = { active -> activity?.runOnUiThread { if (isAdded) setTx(active) } }
        // Level updates are dropped entirely while the fragment is stopped, to save UI work.
        nps.onTxLevel = { l -> if (uiInForeground) activity?.runOnUiThread { if (isAdded) setLevel(l) } }
        nps.onRxLevel = { l -> if (uiInForeground) activity?.runOnUiThread { if (isAdded) setLevel(l) } }
        nps.onTgUpdate = { activity?.runOnUiThread { if (isAdded) refreshChannelCard() } }   // refresh tab RADIO saat data TG datang
        nps.onVideoChange = { activity?.runOnUiThread { if (isAdded) perbaruiVideo() } }   // video sesi mulai/selesai
        // Badge M2 ikut perubahan monitor M2; refresh awal agar langsung terisi.
        nps.m2.onChange = { if (isAdded) updateM2Ui() }
        // Asks the M2 monitor for fresh data. The badge is drawn now and again through setOnChange
        // when data arrives.
        nps.m2.refresh()
        updateM2Ui()
        perbaruiVideo()
        // Minta izin KAMERA begitu tab radio tampil; sudah diizinkan = no-op.
        activity?.let { act ->
            if (ContextCompat.checkSelfPermission(act, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
                // Asked only when the camera permission is not yet granted.
                ActivityCompat.requestPermissions(act,
                    arrayOf(android.Manifest.permission.CAMERA), 7101)
            }
        }
        // The callbacks report only later changes, so the current status, caller, TX state and
        // Last Heard are replayed here before autoConnect.
        renderStatus(); refreshChannelCard()
        nps.currentCallerInfo?.let { showCaller(it) }
        if (nps.txActiveNow) setTx(true)
        refreshLastHeard(force = true)
        autoConnect(this, nps) { refreshChannelCard() }
    }

    companion object {
        /** Sambung otomatis bila belum ada koneksi: channel depan terakhir, lalu TG
         *  terakhir, lalu channel pertama. Dipakai juga TalkgroupFragment sebagai layar
         *  utama mode lebar; [done] dipanggil setelah menyambung. */
        fun autoConnect(f: Fragment, nps: RadioServiceNormal, done: () -> Unit = {}) {
            // Any existing profile or client counts as connected, and then nothing is started.
            if (nps.activeProfile != null || nps.client != null
                || nps.norritecBridgeClient != null) return
            val ctx = f.requireContext()
            TalkgroupRepository.load(ctx) {
                // load completes later. The user may have left or connected in the meantime, so both
                // are checked again.
                if (!f.isAdded || nps.activeProfile != null) return@load
                // The first choice is the last front channel. A route saved through the last TG comes
                // second, and the first channel in the list comes last.
                ChannelStorage.lastFrontChannel(ctx)?.let {
                    nps.connectToChannel(it)
                    done(); return@load
                }
                val tg = TalkgroupRepository.lastTg(ctx)
                when (val r = tg?.let { TalkgroupRepository.route(ctx, it) }) {
                    is TalkgroupRepository.Route.Gerbang -> nps.selectTalkgroup(r.profile)
                    is TalkgroupRepository.Route.Channel -> nps.connectToChannel(r.profile)
                    // Tanpa TG terakhir / rute Tidak -> channel pertama.
                    else -> ChannelRepository.channels.firstOrNull()?.let { nps.connectToChannel(it) }
                }
                done()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        uiInForeground = true
        service?.m2?.refresh()
        // Removing before posting stops a second ticker chain from piling up when onStart runs
        // twice without onStop.
        uiHandler.removeCallbacks(ticker)
        uiHandler.removeCallbacks(lhTicker)
        uiHandler.post(ticker)
        // The first timed Last Heard rebuild comes after 30 s. The forced call below draws it
        // immediately.
        uiHandler.postDelayed(lhTicker, 30_000)
        refreshLastHeard(force = true)
    }

    override fun onStop() {
        // Berhenti menggambar saat tidak terlihat; onStart menyinkronkan ulang.
        uiInForeground = false
        uiHandler.removeCallbacks(ticker)
        uiHandler.removeCallbacks(lhTicker)
        super.onStop()
    }

    override fun onDestroyView() {
        uiHandler.removeCallbacks(ticker)
        uiHandler.removeCallbacks(lhTicker)
        // The pending timeout is cancelled and the keep-on flag cleared, so the screen rule does
        // not outlive this view.
        uiHandler.removeCallbacks(screenTimeoutRunnable)
        activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Lepas semua callback service yg menunjuk ke layar ini; service hidup
        // lintas fragment dan tidak boleh memanggil view yang sudah hilang.
        service?.let { s ->
            s.onStatusChange = null; s.onCallerInfo = null; s.onTxActiveChange = null
            s.onTxLevel = null; s.onRxLevel = null; s.onTgUpdate = null; s.onVideoChange = null
            s.m2.onChange = null
            s.onVideoKonfig = null; s.onVideoLokTx = null
            s.setVideoPreview(null)            // hentikan preview saat layar ditutup
        }
        // lepas layar video bila terbuka
        layarVideo?.lepasLayar(); layarVideo = null
        super.onDestroyView()
    }
}
