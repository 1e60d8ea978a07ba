/*
 * Builds a full-screen overlay view that either frames a camera preview for sending (Tx) or
 * receives, decodes and shows a WebSocket video stream (Rx), with a location overlay and a record
 * button. On the Rx path, pasang attaches the view and sambung connects. Type-1 binary messages go
 * to konfigurasi, which creates a MediaCodec decoder on the TextureView surface and starts a
 * thread that drains its output, and type-2 messages go to frameMasuk, which feeds both the
 * decoder and the recorder. On the Tx path, the host receives the SurfaceTexture through onPreview
 * and reports size and rotation through konfigTx. atur sizes and rotates the TextureView whenever
 * the video geometry or the frame layout changes, and the volatile flags tutup, dec and perluKey
 * are shared between the UI thread, the socket callbacks and the decoder thread.
 */
package com.norritec.dvs.video

import android.app.Activity
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.norritec.dvs.ui.isMiniScreenMode

/**
 * Panel video layar-penuh (Tx: pratinjau kamera; Rx: penampil video dari server).
 */
class VideoLayar private constructor(
    private val act: Activity,
    val tx: Boolean,
    private val host: String?,
    private val token: String?,
    private val channel: String
) : FrameLayout(act) {

    /**
     * Called once when an Rx panel closes; manual is true for the Tutup button or the Back key,
     * and false when the server sends "selesai".
     */
    var onTutup: ((manual: Boolean) -> Unit)? = null
    var onGantiKamera: (() -> Unit)? = null
    /**
     * Tx only: receives the TextureView's SurfaceTexture when it becomes available or changes
     * size, and null when it is destroyed.
     */
    var onPreview: ((SurfaceTexture?) -> Unit)? = null

    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Screen density, multiplied by skala in dp and used alone for corner radii and elevation.
     */
    private val density = act.resources.displayMetrics.density
    // Mode mini: kecilkan teks & tombol.
    private val skala = if (isMiniScreenMode(act)) 0.7f else 1f
    private val judul = TextView(act)
    private val status = TextView(act)
    private val frame = FrameLayout(act)
    /**
     * Starts at 1×1 pixels; atur gives it its real size once the video dimensions and the frame
     * size are both known.
     */
    private val textureView = TextureView(act)
    // Overlay lokasi
    private val lokBox = android.widget.LinearLayout(act)
    private val lok1 = TextView(act)
    private val lok2 = TextView(act)
    private val lok3 = TextView(act)
    /**
     * Set only for Rx, where it takes focus after pasang so DPAD and Back work.
     */
    private var tutupBtn: View? = null

    private var socket: WsClient? = null
    /**
     * Written only in konfigurasi and lepas; the decoder thread stops once this no longer points
     * to its own codec.
     */
    @Volatile private var dec: MediaCodec? = null
    /**
     * True while the decoder must wait for a keyframe; non-key input is dropped until one arrives.
     */
    @Volatile private var perluKey = true
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Video rotation in degrees, kept in 0..359 by the % 360 wherever it is set.
     */
    private var rot = 0
    private var depan = false
    @Volatile private var surface: Surface? = null
    /**
     * Latest configuration message that arrived before the Rx surface existed; the surface
     * listener replays it, and a newer message overwrites an older one.
     */
    private var pendingConfig: ByteArray? = null
    /**
     * Messages posted to the UI thread and not yet run. While it is above zero, frames are posted
     * behind them, so a keyframe that follows a new configuration reaches the new decoder.
     */
    private val antreUi = java.util.concurrent.atomic.AtomicInteger()
    /**
     * Set only by lepasLayar; ends the decoder loop and the record timer, blocks new recordings
     * and suppresses the disconnect message.
     */
    @Volatile private var tutup = false

    // --- Rekam video (Tx = frame dari VideoSender; Rx = frame WS mentah, tanpa re-encode) ---
    private val recBtn = android.widget.LinearLayout(act)
    private val recIkon = TextView(act)
    private val recWaktu = TextView(act)
    @Volatile private var rec: VideoRecorder? = null
    /**
     * Every write of rec happens under this lock, so a frame is never fed to a recorder that
     * hentikanRekam has already taken.
     */
    private val recKunci = Any()  // jaga jangan start+stop dipanggil bersamaan
    private var recMulaiMs = 0L
    private var recBerkedip = false
    private var codecRx = ""  // nama codec dari pesan konfigurasi

    /**
     * Converts dp to pixels including the mini-mode factor, e.g. density 2.0 and skala 0.7 give
     * dp(10) = 14 px.
     */
    private fun dp(v: Int) = (v * density * skala).toInt()

    /**
     * Rounded background filled with isi; a garis of 0 draws no border, which the focus listeners
     * use to remove the yellow outline.
     */
    private fun kotak(isi: Int, garis: Int) =
        GradientDrawable().apply { cornerRadius = 10 * density; setColor(isi); if (garis != 0) setStroke(dp(2), garis) }

    init {
        setBackgroundColor(0xFF000000.toInt())
        // The Rx panel is clickable so touches stop at it and don't reach views beneath; the Tx
        // panel lets touches through.
        isClickable = !tx  // Rx: cegat sentuh
        // The raised elevation keeps the panel drawn above sibling views in android.R.id.content.
        elevation = 40 * density

        val panel = android.widget.LinearLayout(act).apply {
            orientation = android.widget.LinearLayout.VERTICAL
        }

        // ---- Header: judul + badge Tx/Rx + tombol (tutup / ganti kamera) ----
        val header = android.widget.LinearLayout(act).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(10), dp(10), dp(10))
            setBackgroundColor(0xFF13223A.toInt())
        }
        judul.apply { setTextColor(0xFFFFFFFF.toInt()); textSize = 17f * skala; maxLines = 1
            text = if (tx) "● TX" else "Video · $channel" }
        header.addView(judul, android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val badge = TextView(act).apply {
            text = if (tx) "Tx" else "Rx"; textSize = 24f * skala; setTypeface(Typeface.SERIF, Typeface.BOLD)
            setTextColor(Color.parseColor(ORANYE)); setPadding(dp(8), 0, dp(12), 0)
        }
        header.addView(badge)
        if (tx) {
            // Tombol ganti kamera depan/belakang (DPAD: arahkan + OK).
            val gantiBtn = TextView(act).apply {
                text = "📷⇆"; textSize = 20f * skala; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
                contentDescription = "Ganti kamera depan / belakang"
                isClickable = true; isFocusable = true
                background = kotak(0, Color.WHITE)
                setOnFocusChangeListener { v, f -> v.background = kotak(0, if (f) Color.YELLOW else Color.WHITE) }
                setOnClickListener { onGantiKamera?.invoke() }
            }
            header.addView(gantiBtn, android.widget.LinearLayout.LayoutParams(dp(62), dp(48)))
        } else {
            // Rx: TOMBOL Tutup (bisa difokuskan DPAD → tekan Back/OK menutup panel).
            val tutupBtnV = TextView(act).apply {
                text = "Tutup"; textSize = 15f * skala; gravity = Gravity.CENTER
                setTextColor(0xFF000000.toInt())
                isClickable = true; isFocusable = true
                background = kotak(0xFFDDDDDD.toInt(), 0)
                setOnFocusChangeListener { v, f -> v.background = kotak(0xFFDDDDDD.toInt(), if (f) Color.YELLOW else 0) }
                setOnClickListener { tutupRx(manual = true) }
                // Back on key-up closes the panel while the button has focus; returning false for
                // other keys leaves OK to the click handler.
                setOnKeyListener { _, k, e ->
                    if (k == KeyEvent.KEYCODE_BACK && e.action == KeyEvent.ACTION_UP) { tutupRx(manual = true); true } else false
                }
            }
            tutupBtn = tutupBtnV
            header.addView(tutupBtnV, android.widget.LinearLayout.LayoutParams(dp(70), dp(48)))
        }
        panel.addView(header)

        // ---- Area video ----
        frame.clipChildren = true
        frame.addView(textureView, FrameLayout.LayoutParams(1, 1, Gravity.CENTER))
        status.apply { setTextColor(0xFF93A4BD.toInt()); textSize = 15f * skala; gravity = Gravity.CENTER
            setPadding(dp(16), 0, dp(16), 0) }
        // Status text spans the frame width and sits centred over the video; say hides it when the
        // text is empty.
        frame.addView(status, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))

        // ---- Overlay lokasi (dua baris teks + koordinat) — bawah frame ----
        lokBox.orientation = android.widget.LinearLayout.VERTICAL
        lokBox.gravity = Gravity.CENTER_HORIZONTAL
        lokBox.setPadding(dp(18), dp(10), dp(18), dp(12))
        lokBox.background = GradientDrawable().apply { cornerRadius = 34 * density; setColor(0x99000000.toInt()) }
        // Hidden until lokasi receives valid coordinates.
        lokBox.visibility = View.GONE
        lok1.apply { setTextColor(0xFFFFFFFF.toInt()); textSize = 22f * skala; gravity = Gravity.CENTER }
        lok2.apply { setTextColor(0xFFFFFFFF.toInt()); textSize = 16f * skala; gravity = Gravity.CENTER }
        lok3.apply { setTextColor(0xFFFFFFFF.toInt()); textSize = 16f * skala; gravity = Gravity.CENTER }
        lokBox.addView(lok1); lokBox.addView(lok2); lokBox.addView(lok3)
        frame.addView(lokBox, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
            setMargins(dp(10), 0, dp(10), dp(8)) })

        // ---- Tombol rekam (● merah; ■ = sedang merekam) — DPAD bisa difokus ----
        recBtn.orientation = android.widget.LinearLayout.VERTICAL
        recBtn.gravity = Gravity.CENTER
        recBtn.setPadding(dp(12), dp(8), dp(12), dp(8))
        recBtn.background = kotak(0x99000000.toInt(), 0)
        recBtn.isClickable = true; recBtn.isFocusable = true  // bisa difokuskan DPAD; OK klik otomatis
        recBtn.contentDescription = "Rekam video"
        recBtn.setOnFocusChangeListener { v, f -> v.background = kotak(0x99000000.toInt(), if (f) Color.YELLOW else 0) }
        recBtn.setOnClickListener { gantiRekam() }
        recIkon.apply { text = "●"; setTextColor(Color.parseColor("#EF4444")); textSize = 22f * skala; gravity = Gravity.CENTER; includeFontPadding = false }
        recWaktu.apply { text = "REC"; setTextColor(Color.WHITE); textSize = 11f * skala; gravity = Gravity.CENTER; includeFontPadding = false }
        recBtn.addView(recIkon); recBtn.addView(recWaktu)
        // Record button sits in the frame's top-right corner and is shown for both Tx and Rx.
        frame.addView(recBtn, FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.TOP).apply {
            setMargins(0, dp(8), dp(8), 0) })

        panel.addView(frame, android.widget.LinearLayout.LayoutParams(-1, 0, 1f)) // sisa tinggi layar

        addView(panel, FrameLayout.LayoutParams(-1, -1))

        // Every layout of the frame re-runs atur so the video box follows size changes; atur only
        // sets layout params when they differ, which ends the loop.
        frame.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> atur() }

        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                // Tx doesn't decode here; the texture goes to the onPreview receiver.
                if (tx) { onPreview?.invoke(st); return }
                // Rx wraps the texture in a Surface for the decoder, then runs any configuration
                // that arrived before the surface did.
                surface = Surface(st)
                pendingConfig?.let { pendingConfig = null; konfigurasi(it) }
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) { if (tx) onPreview?.invoke(st) }
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                if (tx) onPreview?.invoke(null)
                else { lepas(); surface?.release(); surface = null }
                // Returning true tells the TextureView to release the SurfaceTexture itself.
                return true
            }
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }

        // Initial status text, hidden later by say("") once video geometry or stream info arrives.
        say(if (tx) "Menyiapkan kamera…" else "Menyambung…")
    }

    /** Pasang ke android.R.id.content. Tx: bila sisakanDi tampil, sisakan ruang di bawah
     *  sampai tepi atas view itu (maks 60% tinggi). Null → penuh. */
    fun pasang(sisakanDi: View? = null) {
        // Does nothing if the activity has no content view.
        val root = act.findViewById<ViewGroup>(android.R.id.content) ?: return
        val lp = FrameLayout.LayoutParams(-1, -1)
        // Space is reserved only for Tx, and only when the given view is actually shown and laid
        // out with a height.
        if (tx && sisakanDi != null && sisakanDi.visibility == View.VISIBLE && sisakanDi.isShown()
            && sisakanDi.height > 0
        ) {
            try {
                // Jarak dari tepi atas sisakanDi ke tepi bawah content.
                val oa = IntArray(2); val ob = IntArray(2)
                root.getLocationInWindow(oa); sisakanDi.getLocationInWindow(ob)
                // Example: content top 0, height 2000 and sisakanDi top 1600 give a 400 px margin;
                // a top at 500 would give 1500, which is capped to 1200.
                val bawah = (oa[1] + root.height - ob[1]).coerceIn(0, root.height * 6 / 10)
                lp.bottomMargin = bawah
            } catch (_: Throwable) { }
        }
        root.addView(this, lp)
        if (!tx) {
            // Rx connects only after the view is attached.
            sambung()
            post { tutupBtn?.requestFocus() }  // Rx: fokus ke tombol Tutup agar DPAD bekerja
        }
    }

    /** Lepas panel: hentikan rekam, tutup koneksi & decoder, lalu keluarkan dari layar. */
    fun lepasLayar() {
        // The guard makes repeated calls no-ops.
        if (tutup) return
        // Recording is stopped first, while rec is still set, so the file is finished and
        // announced.
        hentikanRekam()
        tutup = true
        // Drops queued status, configuration and timer posts so none of them run after the panel
        // is gone.
        uiHandler.removeCallbacksAndMessages(null)
        // After this, frameMasuk finds dec null and drops any late frame.
        try { socket?.close() } catch (_: Exception) {}; socket = null; lepas()
        (parent as? ViewGroup)?.removeView(this)
    }

    /**
     * Closes the panel and reports it once; the tutup check keeps the callback from firing twice.
     */
    private fun tutupRx(manual: Boolean) {
        if (tutup) return
        lepasLayar()
        onTutup?.invoke(manual)
    }

    // --- API publik ---
    fun setJudul(t: String) = uiHandler.post { judul.text = t }

    /**
     * Posts to the UI thread so socket callbacks can call it; an empty string hides the status
     * line.
     */
    private fun say(t: String) = uiHandler.post {
        status.text = t
        status.visibility = if (t.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Terapkan/hapus overlay lokasi. json: {lat, lon, baris1, baris2}. */
    fun lokasi(j: org.json.JSONObject) = uiHandler.post {
        // Missing or non-numeric lat/lon read as NaN and hide the whole overlay.
        val lat = j.optDouble("lat", Double.NaN)
        val lon = j.optDouble("lon", Double.NaN)
        if (lat.isNaN() || lon.isNaN()) { lokBox.visibility = View.GONE; return@post }
        val b1 = j.optString("baris1"); val b2 = j.optString("baris2")
        // An empty text line is hidden rather than left as a blank row.
        lok1.text = b1; lok1.visibility = if (b1.isEmpty()) View.GONE else View.VISIBLE
        lok2.text = b2; lok2.visibility = if (b2.isEmpty()) View.GONE else View.VISIBLE
        // Locale.US keeps a dot as the decimal separator, e.g. -6.2 and 106.816666 print as
        // "-6.200000, 106.816666".
        lok3.text = String.format(java.util.Locale.US, "%.6f, %.6f", lat, lon)
        lokBox.visibility = View.VISIBLE
    }

    /**
     * Tx geometry from the caller, applied on the UI thread: r is normalised so 450 becomes 90,
     * the status is cleared and the layout is applied.
     */
    fun konfigTx(w: Int, h: Int, r: Int, front: Boolean) = uiHandler.post {
        videoWidth = w; videoHeight = h; rot = r % 360; depan = front
        say(""); atur()
    }

    // --- RX ---
    private fun sambung() {
        // Without a host, no connection is made.
        val c = WsClient(host ?: return, VideoSender.PORT, "/ws/video", listOf("video", token ?: ""))
        // Subscribes to the channel as soon as the socket opens.
        c.onOpen = { c.sendText("""{"type":"sub","ch":"$channel"}""") }
        c.onText = { teks(it) }
        // Binary messages dispatch on their first byte. Type 1 is a decoder configuration, handled
        // on the UI thread because it touches views and the surface. Type 2 is an encoded frame,
        // fed straight from the socket callback unless a configuration is still queued, in which
        // case it queues behind it. Empty messages and other types are ignored.
        fun keUi(r: () -> Unit) {
            antreUi.incrementAndGet()
            uiHandler.post { try { r() } finally { antreUi.decrementAndGet() } }
        }
        c.onBinary = { b ->
            if (b.isNotEmpty()) when (b[0].toInt()) {
                1 -> keUi { konfigurasi(b) }
                2 -> if (antreUi.get() == 0) frameMasuk(b) else keUi { frameMasuk(b) }
            }
        }
        // No message after lepasLayar, since closing the socket there is expected.
        c.onClose = { alasan -> if (!tutup) say("Video terputus ($alasan)") }
        socket = c; c.connect()
    }

    private fun teks(s: String) {
        // Text that isn't JSON is ignored, as are unknown types.
        val j = try { org.json.JSONObject(s) } catch (_: Exception) { return }
        // Server text messages drive the status line, the title, the location overlay and the
        // server-initiated close.
        when (j.optString("type")) {
            "tunggu" -> say("Menunggu video…")
            "info" -> { say(""); setJudul("● ${j.optString("call")} · TG${j.optInt("tg")} · ${j.optString("res")}p") }
            "lok" -> lokasi(j)
            "error" -> say(j.optString("alasan"))
            "penuh" -> say("Video penuh — hanya suara")
            "selesai" -> uiHandler.post { tutupRx(manual = false) }
        }
    }

    /**
     * Parses a configuration message: byte 1 is the codec name length n, followed by n ASCII
     * bytes, then width, height and rotation as big-endian 16-bit values. Example: with n = 4 the
     * width sits in bytes 6–7, so at least 12 bytes are needed; width bytes 0x05 0x00 give 1280.
     */
    private fun konfigurasi(b: ByteArray) {
        // The length check covers the name plus the six geometry bytes before any index is read.
        if (b.size < 2 || b.size < 2 + (b[1].toInt() and 0xff) + 6) return
        // Without a surface, the message is parked in pendingConfig and replayed by the surface
        // listener.
        val surf = surface ?: run { pendingConfig = b; return }
        val n = b[1].toInt() and 0xff
        val namaCodec = String(b, 2, n, Charsets.US_ASCII)  // nama codec
        codecRx = namaCodec
        var o = 2 + n
        videoWidth = ((b[o++].toInt() and 0xff) shl 8) or (b[o++].toInt() and 0xff)
        videoHeight = ((b[o++].toInt() and 0xff) shl 8) or (b[o++].toInt() and 0xff)
        rot = (((b[o++].toInt() and 0xff) shl 8) or (b[o++].toInt() and 0xff)) % 360
        // Any previous decoder is released before a new one is made, which also ends its output
        // thread.
        lepas()
        // VP8 atau H.264 (selain "vp8")
        val mimeCodec = if (namaCodec.startsWith("vp8")) MediaFormat.MIMETYPE_VIDEO_VP8 else MediaFormat.MIMETYPE_VIDEO_AVC
        var dibuat: MediaCodec? = null
        try {
            val dd = MediaCodec.createDecoderByType(mimeCodec).also { dibuat = it }
            val fmt = MediaFormat.createVideoFormat(mimeCodec, videoWidth, videoHeight)
            dd.configure(fmt, surf, null, 0); dd.start()
            // perluKey restarts at true so decoding begins on a keyframe.
            dec = dd; perluKey = true
            // A daemon thread drains output for this codec only; see keluaran.
            Thread({ keluaran(dd) }, "video-dec").apply { isDaemon = true }.start()
        } catch (e: Exception) {
            // On failure the new codec is released and dec stays null, so frameMasuk still records
            // frames but no longer decodes them.
            try { dibuat?.release() } catch (_: Exception) {}
            say("Video tidak bisa diputar di perangkat ini (${e.message})")
        }
        // Resizes to the new geometry even if the decoder failed.
        atur()
    }

    /**
     * Frame message: bit 0 of byte 1 marks a keyframe, bytes 2–5 hold a big-endian 32-bit
     * timestamp in ms, and the payload starts at byte 6.
     */
    private fun frameMasuk(b: ByteArray) {
        if (b.size < 6) return
        val key = (b[1].toInt() and 1) == 1
        val tsMs = ((b[2].toLong() and 0xff) shl 24) or ((b[3].toLong() and 0xff) shl 16) or
            ((b[4].toLong() and 0xff) shl 8) or (b[5].toLong() and 0xff)
        // Recording takes the raw payload before any decoder check, so it works without a decoder.
        if (rec != null) rekamFrame(b, 6, b.size - 6, key, tsMs)
        val dd = dec ?: return
        if (perluKey && !key) return
        // Any codec error sets perluKey so decoding resumes at the next keyframe.
        try {
            // Waits up to 30 ms (30_000 µs) for an input buffer.
            val idx = dd.dequeueInputBuffer(30_000)
            if (idx < 0) { perluKey = true; return } // tak ada buffer input; tunggu keyframe berikut
            val buf = dd.getInputBuffer(idx)
            // A slot that can't hold the frame goes back empty, so the decoder doesn't run out of
            // input slots; decoding resumes at the next keyframe.
            if (buf == null || buf.capacity() < b.size - 6) {
                dd.queueInputBuffer(idx, 0, 0, 0, 0); perluKey = true; return
            }
            buf.clear(); buf.put(b, 6, b.size - 6)
            // The timestamp is converted from ms to µs, e.g. 1500 becomes 1_500_000.
            dd.queueInputBuffer(idx, 0, b.size - 6, tsMs * 1000L, 0)
            perluKey = false
        } catch (e: Exception) { perluKey = true }
    }

    /**
     * Runs on the decoder thread. It exits when the panel closes, when dec points to another codec
     * or to null, or when the codec throws, as it can after lepas stops it.
     */
    private fun keluaran(dd: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (!tutup && dec === dd) {
            try {
                // The 20 ms timeout keeps the loop checking its exit conditions; negative status
                // codes are skipped.
                val idx = dd.dequeueOutputBuffer(info, 20_000)
                if (idx >= 0) dd.releaseOutputBuffer(idx, true) // render ke surface TextureView
            } catch (e: Exception) { break }
        }
    }

    /**
     * Does nothing until the video dimensions and the frame width are both known.
     */
    private fun atur() {
        if (videoWidth <= 0 || videoHeight <= 0 || frame.width <= 0) return
        // For 90° or 270°, the displayed box swaps width and height.
        val tw = if (rot % 180 != 0) videoHeight else videoWidth
        val th = if (rot % 180 != 0) videoWidth else videoHeight
        // Fit scale example: frame 1080×1920 and video 1280×720 at 90° give tw 720 and th 1280;
        // both ratios are 1.5, so skalaPas = 1.5.
        val skalaPas = minOf(frame.width.toFloat() / tw, frame.height.toFloat() / th)
        // TX: perbesar ke arah 'cover' (isi penuh), maks 1,25× skala pas.
        val s = if (tx) {
            // Example: frame 1080×1500 with tw 720 and th 1280 gives fit 1.171875 and cover 1.5;
            // the cap 1.171875 × 1.25 ≈ 1.4648 is used.
            val skalaPenuh = maxOf(frame.width.toFloat() / tw, frame.height.toFloat() / th)
            val targetCropFactor = 1.25f  // crop sedikit
            minOf(skalaPenuh, skalaPas * targetCropFactor)
        } else {
            skalaPas
        }
        if (tx) {
            // Rotasi = selisih rotasi video dengan rotasi sensor
            val selisih = ((rot - VideoSender.rotSensor) % 360 + 360) % 360
            val rotSensor = VideoSender.rotSensor % 360
            // With no extra rotation, the rotated box tw×th is used; otherwise the dimensions
            // follow the orientation of VideoSender.rotSensor.
            val bw = if (selisih == 0) tw else (if (rotSensor % 180 != 0) videoHeight else videoWidth)
            val bh = if (selisih == 0) th else (if (rotSensor % 180 != 0) videoWidth else videoHeight)
            val lp = FrameLayout.LayoutParams((bw * s).toInt(), (bh * s).toInt(), Gravity.CENTER)
            // Jangan setLayoutParams jika nilainya sama — memicu requestLayout()
            // → onLayoutChange → atur() lagi.
            val curLp = textureView.layoutParams
            if (curLp == null || curLp.width != lp.width || curLp.height != lp.height) {
                textureView.layoutParams = lp
            }
            // Scales are reset to 1 so no earlier scaling stays on the view.
            textureView.rotation = selisih.toFloat()
            textureView.scaleX = 1f
            textureView.scaleY = 1f
            return
        }
        // Rx sets the unrotated size and lets the rotation property turn the view around its
        // centre, e.g. 1280×720 at 1.5 becomes 1920×1080 and, rotated 90°, covers 1080×1920.
        val lp = FrameLayout.LayoutParams((videoWidth * s).toInt(), (videoHeight * s).toInt(), Gravity.CENTER)
        // Jangan setLayoutParams jika nilainya sama — memicu requestLayout()
        // → onLayoutChange → atur() lagi.
        val curLp = textureView.layoutParams
        if (curLp == null || curLp.width != lp.width || curLp.height != lp.height) {
            textureView.layoutParams = lp
        }
        textureView.rotation = rot.toFloat()
    }

    // --- REKAM VIDEO ---
    // Tx: frame dari VideoSender.frameTap.
    // Rx: frame WS mentah tanpa re-encode; codec dari pesan konfigurasi.
    private fun vp8Sekarang(): Boolean = !tx && codecRx.startsWith("vp8")

    /**
     * Recording tag: "TX", or "RX_" plus the channel with runs of non-alphanumeric characters
     * turned into '_', e.g. "TG 91/x" becomes "RX_TG_91_x"; a channel made only of symbols gives
     * "RX_video".
     */
    private fun tagRekam(): String {
        if (tx) return "TX"
        val slug = channel.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_')
        return "RX_" + slug.ifEmpty { "video" }
    }

    private fun gantiRekam() {
        if (rec != null) hentikanRekam() else mulaiRekam()
    }

    private fun mulaiRekam() {
        // Never starts twice, and never after the panel has closed.
        if (rec != null || tutup) return
        // The recorder needs dimensions, which come from konfigurasi or konfigTx.
        if (videoWidth <= 0 || videoHeight <= 0) { toast("Rekam: tunggu video tampil dulu"); return }
        val r = VideoRecorder(act, tagRekam(), vp8Sekarang(), videoWidth, videoHeight, rot)
        if (r.tidakDidukung()) { toast("Rekam video VP8 butuh Android 8.0 ke atas"); return }
        // Published under the lock so rekamFrame sees either no recorder or a complete one.
        synchronized(recKunci) { rec = r }
        // Tx frames reach the recorder through VideoSender.frameTap, passing the whole buffer with
        // the timestamp widened to Long.
        if (tx) VideoSender.frameTap = { data, key, ptsMs -> rekamFrame(data, 0, data.size, key, ptsMs.toLong()) }
        recMulaiMs = System.currentTimeMillis()
        recIkon.text = "■"
        recWaktu.text = "00:00"
        // The old callback is removed first so only one timer chain runs.
        uiHandler.removeCallbacks(recTick); uiHandler.post(recTick)
        toast("Merekam… berhenti otomatis saat PTT dilepas / idle")
    }

    /**
     * Called from the socket callback for Rx and through frameTap for Tx; the lock keeps it from
     * interleaving with start and stop.
     */
    private fun rekamFrame(buf: ByteArray, off: Int, len: Int, key: Boolean, tsMs: Long) {
        synchronized(recKunci) {
            var r = rec ?: return
            // Bila codec/ukuran/rotasi berubah, mulai rekaman baru dan simpan yang lama di thread lain.
            if (!r.cocok(vp8Sekarang(), videoWidth, videoHeight, rot)) {
                val lama = r
                // The new recorder takes over at once, so the current frame goes into it; the old
                // one finishes on its own thread and announces its file.
                r = VideoRecorder(act, tagRekam(), vp8Sekarang(), videoWidth, videoHeight, rot)
                rec = r
                Thread {
                    lama.stop()?.let { toast("Rekaman tersimpan: $it") }
                }.start()
            }
            if (!r.feed(buf, off, len, key, tsMs)) {
                // feed gagal: hentikan rekaman.
                rec = null
                if (tx) VideoSender.frameTap = null
                uiHandler.post { hentikanRekamUi() }
                Thread { r.stop() }.start()
                toast("Rekam gagal (perangkat tidak mendukung atau penyimpanan penuh)")
            }
        }
    }

    /**
     * Resets the button to its idle look; removing recTick stops both the blinking and the clock.
     */
    private fun hentikanRekamUi() {
        uiHandler.removeCallbacks(recTick)
        recIkon.text = "●"; recIkon.alpha = 1f
        recWaktu.text = "REC"
    }

    private fun hentikanRekam() {
        // Takes and clears rec under the lock and returns early when not recording, so a second
        // call does nothing.
        val r = synchronized(recKunci) { val x = rec ?: return; rec = null; x }
        if (tx) VideoSender.frameTap = null
        hentikanRekamUi()
        // The application context is captured for the toast posted later from the worker thread.
        val appCtx = act.applicationContext
        // stop() di thread terpisah; hasilnya diumumkan lewat toast di utas UI.
        Thread {
            // A null result means nothing was saved.
            val lokasi = r.stop()
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    appCtx,
                    if (lokasi != null) "Rekaman tersimpan: $lokasi" else "Rekaman kosong, tidak disimpan",
                    Toast.LENGTH_LONG
                ).show()
            }
        }.start()
    }

    /**
     * Once-per-second UI timer that updates the mm:ss clock and blinks the icon; it stops
     * rescheduling when recording ends or the panel closes.
     */
    private val recTick: Runnable = object : Runnable {
        override fun run() {
            if (rec == null || tutup) return
            // Example: 125 seconds shows "02:05".
            val sec = ((System.currentTimeMillis() - recMulaiMs) / 1000).toInt()
            recWaktu.text = String.format(java.util.Locale.US, "%02d:%02d", sec / 60, sec % 60)
            recBerkedip = !recBerkedip  // titik berkedip
            recIkon.alpha = if (recBerkedip) 0.35f else 1f
            uiHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Posts to the main looper, so it can be called from any thread, including the socket and
     * recorder threads.
     */
    private fun toast(t: String) {
        val appCtx = act.applicationContext
        Handler(Looper.getMainLooper()).post { Toast.makeText(appCtx, t, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Returns at once when there is no decoder, so repeated calls are harmless.
     */
    private fun lepas() {
        val dd = dec ?: return
        dec = null  // publikasikan null lebih dulu agar thread dekode keluar dari loop
        // Errors from stop and release are ignored so cleanup always runs to the end.
        try { dd.stop() } catch (_: Exception) {}
        try { dd.release() } catch (_: Exception) {}
    }

    companion object {
        private const val ORANYE = "#F97316"  // warna badge Tx/Rx
        /**
         * Rx factory; the panel connects when pasang is called.
         */
        fun rx(act: Activity, host: String, token: String, channel: String) =
            VideoLayar(act, false, host, token, channel)
        /**
         * Tx factory with no host, token or channel; the posted title replaces the "● TX" text set
         * in init.
         */
        fun tx(act: Activity, teks: String): VideoLayar {
            val v = VideoLayar(act, true, null, null, "")
            v.setJudul(teks)
            return v
        }
    }
}
