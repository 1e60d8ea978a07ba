/*
 * Runs the radio link as a foreground service. It owns at most one live voice connection at a
 * time: a USRP client or a NORRITEC bridge client, chosen by the profile's protocol. connectToChannel
 * checks the operator, builds and wires the new client, then uses a background thread to tear down
 * the old client, restart audio and connect. PTT input from media buttons, vendor broadcasts and
 * PttBridge goes through handlePttTrigger into startPtt and stopPtt, which have a 7-minute timeout
 * with a one-hour lockout and a 120-second toggle timeout. The main connection (M1) and the second
 * monitor m2 share one AudioEngineNormal and one M2Gate, which decides when M2 audio is cut. On
 * the bridge, video tickets are requested while transmitting, and VideoSender state reaches the UI
 * through onVideoChange.
 */
package com.norritec.dvs.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import android.view.KeyEvent

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.media.session.MediaButtonReceiver

import com.norritec.dvs.MainActivity
import com.norritec.dvs.audio.AudioConstants
import com.norritec.dvs.audio.AudioEngineNormal
import com.norritec.dvs.audio.RogerBeep
import com.norritec.dvs.data.ChannelProfile
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.data.LastHeardEntry
import com.norritec.dvs.data.QsoLog
import com.norritec.dvs.data.QsoSync
import com.norritec.dvs.data.QsoSyncSetup
import com.norritec.dvs.data.RegisteredUserEntry
import com.norritec.dvs.data.ServerProtocol
import com.norritec.dvs.data.TalkgroupRepository
import com.norritec.dvs.data.TrialGuard
import com.norritec.dvs.data.UserDatabase
import com.norritec.dvs.data.UserNoticeEvent
import com.norritec.dvs.data.UserProfile
import com.norritec.dvs.data.VideoPrefs
import com.norritec.dvs.input.PttBridge
import com.norritec.dvs.input.VendorPttReceiver
import com.norritec.dvs.protocol.NorritecBridgeClientNormal
import com.norritec.dvs.protocol.NorritecBridgeProtocol
import com.norritec.dvs.protocol.UsrpClientNormal
import com.norritec.dvs.protocol.UsrpProtocol
import com.norritec.dvs.ui.isWideScreenMode
import com.norritec.dvs.util.ConnectionEventLogger
import com.norritec.dvs.video.VideoSender

import org.json.JSONObject

open class RadioServiceNormal : Service(), RadioServiceCommon, M2Host {

    /**
     * The same binder instance is returned for every bind, so all clients talk to this one service
     * object.
     */
    private val binder = LocalBinder()

    /**
     * Front (M1) channel profile. It is null when nothing is connected and is reassigned on
     * connect, talkgroup switch, swap and disconnect.
     */
    @Volatile
    final override var activeProfile: ChannelProfile? = null
        /**
         * Every assignment, including null, first lets m2 re-check itself against the new front
         * profile and then publishes the profile to ChannelRepository. connectToChannel assigns it
         * before validating, so both hooks also see profiles that are then rejected.
         */
        private set(value) {
            field = value
            m2OnM1Changed()
            ChannelRepository.connectedChannel = value
        }
    /**
     * USRP client of the current connection. connectToChannel leaves at most one of client and
     * norritecBridgeClient non-null, and sets both to null on a rejected connect.
     */
    @Volatile var client: UsrpClientNormal? = null

    /**
     * Bridge client of the current connection. Beyond voice, it is the source of talkgroup status,
     * subscriptions, user notices and video tickets.
     */
    @Volatile var norritecBridgeClient: NorritecBridgeClientNormal? = null

    /**
     * Raw subscription JSON from the gateway (dc.onSubs). It is cleared at the start of every
     * connectToChannel.
     */
    @Volatile final override var tgSubsJson: String? = null
        private set

    /**
     * Last talkgroup status reply from the gateway. It is set to null whenever a new talkgroup is
     * requested, so the UI never shows the previous talkgroup's result as current.
     */
    @Volatile final override var tgLastStatus: NorritecBridgeProtocol.TgStatus? = null
        private set

    /**
     * Fired after gateway status changes, subscription updates, talkgroup status replies and an
     * in-session talkgroup switch.
     */
    @Volatile override var onTgUpdate: (() -> Unit)? = null

    override var onDiagnosticMessage: ((String) -> Unit)? = null

    override var onUserNotice: ((UserNoticeEvent) -> Unit)? = null

    /**
     * Location JSON reported by the running VideoSender. The sender's onEnd clears it back to
     * null.
     */
    @Volatile var videoLokTx: JSONObject? = null
        private set
    var onVideoLokTx: ((JSONObject) -> Unit)? = null

    /**
     * Set only by notifyTxActive: true from startPtt until stopPtt or a forced PTT release. It
     * gates video sending, late video tickets and the M2 cut logic.
     */
    @Volatile var txActiveNow = false
        private set
    var onTxActiveChange: ((Boolean) -> Unit)? = null

    /**
     * Mirrors the server's VideoRemote instruction: aktif allows sending, and the two private
     * flags below choose silent sending and the front camera.
     */
    @Volatile var remoteVideoAktif = false
        private set

    private var remoteVideoDiam = false
    private var remoteVideoDepan = false
    /**
     * Holds four values, [width, height, rate, 1 or 0], taken from the sender's config callback.
     * It is null when no sender is running.
     */
    @Volatile var videoKonfig: IntArray? = null
        private set
    /**
     * Set to true when a sender is created and to false by its onEnd. videoKirimDiam is true
     * only when remote video is active and the remote asked for silent sending.
     */
    @Volatile var videoKirimAktif = false
        private set
    @Volatile var videoKirimDiam = false
        private set

    /**
     * videoLain tracks another station's live video and is kept only while sending is enabled in
     * VideoPrefs. videoOnAir tracks the same events regardless of that preference.
     */
    @Volatile var videoLain: NorritecBridgeProtocol.Incoming.VideoStatus? = null
        private set
    @Volatile var videoOnAir: NorritecBridgeProtocol.Incoming.VideoStatus? = null
        private set
    var onVideoChange: (() -> Unit)? = null
    var onVideoKonfig: ((Int, Int, Int, Boolean) -> Unit)? = null
    /**
     * At most one sender at a time. While it is non-null, both mintaVideoKirim's delayed request
     * and handleVideoTiket refuse to start another.
     */
    private var videoSender: VideoSender? = null
    /**
     * Only one watch request can be pending. A new mintaTontonVideo call replaces the stored
     * callback, and the earlier callback is then never invoked.
     */
    private var videoTontonCb: ((String?, String?) -> Unit)? = null
    /**
     * The operator's own DMR ID, set on each bridge connect. handleVideoStatus uses it to ignore
     * status events about this station's own video.
     */
    private var videoNorriTec = 0
    /**
     * Main-looper handler. Bridge video callbacks and sender callbacks are posted here so video
     * state changes run one after another on the main thread.
     */
    private val videoHandler = Handler(Looper.getMainLooper())

    /**
     * Video is allowed only on a bridge profile whose talkgroup is 555 or whose host matches a
     * fixed name case-insensitively. Every video entry point checks this first.
     */
    private fun videoTg555(): Boolean {
        val p = activeProfile ?: return false
        return p.protocol == ServerProtocol.NORRITEC_BRIDGE &&
            (p.talkgroup == 555 || p.host.equals("bridge.example", ignoreCase = true))
    }

    fun videoHost(): String? = activeProfile?.host
    fun videoChannelName(): String = "TG${activeProfile?.talkgroup ?: 0}"
    /**
     * Builds the TX overlay title. For example, callsign " yb1abc " on talkgroup 91 gives "●
     * YB1ABC · TG91". An empty callsign falls back to videoNorriTec, and a missing profile shows TG0.
     */
    fun videoJudulTx(): String {
        val cs = ChannelRepository.callsign.trim().uppercase()
        val callId = if (cs.isNotEmpty()) cs else videoNorriTec.toString()
        return "● $callId · TG${activeProfile?.talkgroup ?: 0}"
    }

    /**
     * Both calls forward to the running sender and do nothing when no sender exists.
     */
    fun setVideoPreview(st: SurfaceTexture?) { videoSender?.setPreview(st) }
    fun gantiKameraVideo() { videoSender?.gantiKamera() }

    /**
     * Asks the bridge for a watch ticket (kind 2). The callback is answered later by
     * handleVideoTiket. Without a bridge client, or outside a video talkgroup, it fails at once
     * with an error text and a null token.
     */
    fun mintaTontonVideo(cb: (token: String?, err: String?) -> Unit) {
        val dc = norritecBridgeClient
        if (dc == null || !videoTg555()) { cb(null, "video tidak aktif"); return }
        videoTontonCb = cb
        dc.requestVideoTiket(2)
    }

    /**
     * Requests a send ticket (kind 1) 350 ms later, checking again at that moment that PTT is
     * still down and no sender exists. A PTT tap released within 350 ms therefore requests
     * nothing.
     */
    private fun mintaVideoKirim() {
        if (!remoteVideoAktif || !videoTg555()) return
        if (!VideoPrefs.kirimAktif(this)) return
        videoHandler.postDelayed({
            if (txActiveNow && videoSender == null) norritecBridgeClient?.requestVideoTiket(1)
        }, 350)
    }

    /**
     * Only stops the sender. Its onEnd callback later clears videoSender and the related flags
     * on the main handler.
     */
    private fun hentikanVideoKirim() {
        videoSender?.stop()
    }

    /**
     * A non-null value means location updates are registered. That makes mulaiPemanasLokasi a
     * no-op on repeated calls and tells hentikanPemanasLokasi what to remove.
     */
    @Volatile private var lokWarmListener: LocationListener? = null

    /**
     * Registers a no-op listener on the GPS and network providers (30 s, 10 m) while remote video
     * is enabled, so a recent fix exists when sending starts. It needs fine or coarse location
     * permission and skips providers that are disabled.
     */
    private fun mulaiPemanasLokasi() {
        if (lokWarmListener != null) return
        val izin = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!izin) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // Permintaan lokasi hanya untuk menjaga provider tetap hangat.
        val l = object : LocationListener {
            override fun onLocationChanged(location: Location) {}
        }
        lokWarmListener = l
        try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 30_000L, 10f, l, Looper.getMainLooper())
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 30_000L, 10f, l, Looper.getMainLooper())
        } catch (_: Exception) {}
    }

    /**
     * Removes the updates and clears the field, so a later mulaiPemanasLokasi call can register
     * again.
     */
    private fun hentikanPemanasLokasi() {
        val l = lokWarmListener ?: return
        try {
            (getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
                ?.removeUpdates(l)
        } catch (_: Exception) {}
        lokWarmListener = null
    }

    /**
     * Called on each bridge connect to drop video state from the previous session. videoSender,
     * videoKirimAktif, videoKonfig and videoLokTx are not reset here; the sender's onEnd
     * clears them once stop takes effect.
     */
    fun resetVideo() {
        videoSender?.stop()
        hentikanPemanasLokasi()
        videoLain = null
        videoOnAir = null
        remoteVideoAktif = false
        remoteVideoDiam = false
        remoteVideoDepan = false
        videoKirimDiam = false
        onVideoChange?.invoke()
    }

    /**
     * Clears only the peer-video marker and notifies only when it actually changed.
     */
    fun videoIdle() {
        if (videoLain != null) {
            videoLain = null
            onVideoChange?.invoke()
        }
    }

    /**
     * Applies the server's remote-video instruction. Location warm-up runs only while video is
     * active, allowed and enabled locally. If PTT is already down when video is enabled, a ticket
     * is requested now instead of waiting for the next key-up.
     */
    fun handleVideoRemote(vr: NorritecBridgeProtocol.Incoming.VideoRemote) {
        remoteVideoAktif = vr.aktif
        remoteVideoDiam = vr.diam
        remoteVideoDepan = vr.depan
        if (vr.aktif && videoTg555() && VideoPrefs.kirimAktif(this)) mulaiPemanasLokasi()
        else hentikanPemanasLokasi()
        if (vr.aktif && txActiveNow && videoSender == null) mintaVideoKirim()
        onVideoChange?.invoke()
    }

    /**
     * Example with videoNorriTec 100: status (on, 200) sets videoOnAir to it; (off, 300) then leaves
     * it unchanged; (off, 200) clears it; (on, 100) is ignored as this station's own video.
     * videoLain follows the same rule but only while sending is enabled.
     */
    fun handleVideoStatus(vs: NorritecBridgeProtocol.Incoming.VideoStatus) {
        val sblm = videoOnAir
        videoOnAir = if (vs.on && vs.norriTec != videoNorriTec) vs
        else if (!vs.on && (videoOnAir == null || videoOnAir!!.norriTec == vs.norriTec)) null
        else videoOnAir
        // onVideoChange fires here only when sending is disabled, because the enabled path below
        // always notifies once at its end.
        if (sblm != videoOnAir && !VideoPrefs.kirimAktif(this)) onVideoChange?.invoke()
        if (!VideoPrefs.kirimAktif(this)) {
            if (videoLain != null) { videoLain = null; onVideoChange?.invoke() }
            return
        }
        videoLain = if (vs.on && vs.norriTec != videoNorriTec) vs
        else if (!vs.on && (videoLain == null || videoLain!!.norriTec == vs.norriTec)) null
        else videoLain
        onVideoChange?.invoke()
    }

    /**
     * Maps the ticket status to a reason text: 0 gives an empty reason, 1 to 3 give specific
     * texts, and any other code gives "video penuh". Kind 2 answers a watch request; any other
     * kind is treated as a send ticket.
     */
    fun handleVideoTiket(vt: NorritecBridgeProtocol.Incoming.VideoTiket) {
        val alasan = when (vt.status) {
            0 -> ""
            1 -> "video dinonaktifkan"
            2 -> "bukan sedang TX"
            3 -> "mode hemat kuota"
            else -> "video penuh"
        }
        if (vt.jenis == 2) {
            // Read and clear, so each pending watch callback runs at most once. A watch reply that
            // arrives with no pending callback is dropped.
            val cb = videoTontonCb; videoTontonCb = null
            cb?.invoke(if (vt.status == 0) vt.token else null, alasan)
            return
        }
        // A refused send ticket is only reported to the UI; nothing is retried.
        if (vt.status != 0) {
            onDiagnosticMessage?.invoke("Video tidak dikirim: $alasan")
            return
        }
        // The ticket may arrive after PTT was released or after a sender already started, and is
        // then ignored.
        if (!txActiveNow || videoSender != null) return
        val host = activeProfile?.host ?: return
        // Silent sending applies only when the remote also has video active.
        videoKirimDiam = remoteVideoAktif && remoteVideoDiam
        // The sender's debug and finish callbacks are posted to the main handler before they touch
        // state. onEnd resets every sending field, and reports the reason unless it is the
        // normal "PTT dilepas" release.
        val s = VideoSender(this, host, vt.token, remoteVideoDepan,
            onInfo = { m -> videoHandler.post {
                onDiagnosticMessage?.invoke(m)
                onVideoChange?.invoke()
            }},
            onEnd = { a -> videoHandler.post {
                videoSender = null
                videoKirimAktif = false
                videoKirimDiam = false
                videoKonfig = null
                videoLokTx = null
                onVideoChange?.invoke()
                if (a != "PTT dilepas") onDiagnosticMessage?.invoke("Video berhenti: $a")
            }})
        // The config callback updates videoKonfig and calls onVideoKonfig on the sender's calling
        // thread; only onVideoChange is posted to the main handler.
        s.onKonfig = { w, h, r, f ->
            videoKonfig = intArrayOf(w, h, r, if (f) 1 else 0)
            onVideoKonfig?.invoke(w, h, r, f)
            videoHandler.post { onVideoChange?.invoke() }
        }
        // The location callback is not posted, so onVideoLokTx runs on whatever thread the sender
        // uses.
        s.onLok = { j ->
            videoLokTx = j
            onVideoLokTx?.invoke(j)
        }
        // videoSender is set before start(), so any ticket reply handled afterwards fails the
        // videoSender != null check.
        videoSender = s
        videoKirimAktif = true
        onVideoChange?.invoke()
        s.start()
    }

    /**
     * Guards _lastHeard, which is kept newest first, capped at 20 entries, with one entry per
     * callsign. _registeredUsers is kept newest first, capped at 50 entries, one per callsign, and
     * is updated by join and leave notices on the client threads, so each change is synchronized.
     */
    private val lastHeardLock = Object()
    private val _lastHeard = mutableListOf<LastHeardEntry>()
    private val _registeredUsers = java.util.Collections.synchronizedList(mutableListOf<RegisteredUserEntry>())

    /**
     * Returns a copy taken under the lock, so callers can iterate it while new callers arrive.
     */
    fun getLastHeard(): List<LastHeardEntry> = synchronized(lastHeardLock) { _lastHeard.toList() }

    /**
     * Returns a copy taken under the list's lock, because the join and leave handlers keep
     * changing it.
     */
    fun getRegisteredUsers(): List<RegisteredUserEntry> = synchronized(_registeredUsers) { _registeredUsers.toList() }

    /**
     * Caller info from the active client. It is cleared on connect and disconnect, and becomes
     * null when the caller stops.
     */
    @Volatile var currentCallerInfo: UsrpProtocol.CallerInfo? = null
        private set

    /**
     * Non-null while a known remote station is talking. handlePttTrigger then refuses a new
     * key-down with a "Tunggu" message.
     */
    private var lastCallerCallsign: String? = null

    var onCallerInfo: ((UsrpProtocol.CallerInfo?) -> Unit)? = null
    var onRxLevel: ((Int) -> Unit)? = null
    var onTxLevel: ((Int) -> Unit)? = null
    var onStatusChange: ((UsrpClientNormal.RegStatus) -> Unit)? = null
    var lastStatus: UsrpClientNormal.RegStatus = UsrpClientNormal.RegStatus.DISCONNECTED
        private set

    /**
     * Logical TX state as the operator sees it. In toggle mode it flips on each press instead of
     * following the key.
     */
    private var pttPhysicallyActive = false
    /**
     * Pending 7-minute transmit timeout. It is set by startPtt and removed by stopPtt,
     * connectToChannel and disconnectAll.
     */
    private var pttTotRunnable: Runnable? = null

    /**
     * Pending 120-second toggle-mode timeout, set only when toggle mode starts a transmission.
     */
    private var toggleTotRunnable: Runnable? = null

    /**
     * Besides debouncing media-key releases, this handler also schedules the 300 ms delayed
     * auto-reconnect after a dead connection.
     */
    private val mediaKeyDebounceHandler = Handler(Looper.getMainLooper())
    /**
     * A key-up is held back 300 ms and a key-down inside that window cancels it. For example: down
     * at 0 ms, up at 1000 ms (release due at 1300), down at 1100 ms keeps transmitting without a
     * second start, and up at 2000 ms stops at 2300 ms.
     */
    private var pendingMediaKeyRelease: Runnable? = null
    private var mediaKeyHeldLogical = false

    /**
     * Same 300 ms release debounce and held flag as the media key, used for the broadcast PTT
     * actions.
     */
    private val hyteraPttDebounceHandler = Handler(Looper.getMainLooper())
    private var pendingHyteraPttRelease: Runnable? = null
    private var hyteraPttHeldLogical = false

    private var mediaSessionCompat: MediaSessionCompat? = null

    private var vendorPttReceiver: BroadcastReceiver? = null

    private var hyteraPttReceiver: BroadcastReceiver? = null

    /**
     * Shared with m2. It records when M1 transmits or receives and says when M2 audio must be cut
     * for M1.
     */
    val m2Gate = M2Gate()

    /**
     * Created on first access, which is m2.restore in onCreate or the activeProfile setter hook.
     * M2 frames go into the same RX queue as M1. When M2 links with no front profile, the audio
     * settings are applied before playback starts.
     */
    override val m2: MonitorM2Normal by lazy {
        MonitorM2Normal(
            context = this,
            gate = m2Gate,
            m1Profile = { activeProfile },
            validate = { p -> m2Validate(p) },
            enqueue = { f -> audioEngine.enqueueRxFrame(f) },
            ensurePlayback = { if (activeProfile == null) applySettings(); audioEngine.startPlayback() }
        )
    }

    /**
     * Exceptions are swallowed so that assigning activeProfile can never fail because of M2.
     */
    private fun m2OnM1Changed() { try { m2.onM1ProfileChanged() } catch (_: Exception) {} }

    /**
     * The only place that sets txActiveNow. When the gate reports that M1 transmitting cuts M2,
     * queued RX audio is dropped and m2 is told to cut. Then the UI is told, and video sending is
     * requested or stopped.
     */
    private fun notifyTxActive(aktif: Boolean) {
        txActiveNow = aktif
        if (m2Gate.onM1Tx(aktif, SystemClock.elapsedRealtime())) {
            audioEngine.clearRxQueue()
            m2.onCut()
        }
        onTxActiveChange?.invoke(aktif)
        if (aktif) mintaVideoKirim() else hentikanVideoKirim()
    }

    /**
     * Exposes the same engine instance to the shared RadioServiceCommon code.
     */
    override val audioEngineCommon: AudioEngineCommon get() = audioEngine

    override fun onBind(intent: Intent?): IBinder = binder

    inner class LocalBinder : Binder() {
        fun getService(): RadioServiceNormal = this@RadioServiceNormal
    }

    /**
     * A single engine for the whole service lifetime, shared by M1, M2, PTT capture and roger
     * beeps.
     */
    val audioEngine = AudioEngineNormal()

    private val audioManager by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Both locks are acquired in connectToChannel and released in disconnectAll, in onDestroy or
     * when the connect is abandoned (failed foreground start or rejected profile). Checking
     * isHeld keeps repeated connects from stacking extra acquisitions.
     */
    private val wakeLock by lazy {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NORRITEC:connectWakeLock")
    }

    private val wifiLock by lazy {
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "NORRITEC:connectWifiLock")
    }

    /**
     * Validation results keyed by UserProfile equality. A null value means valid, which is why
     * contains is checked before get. Only disconnectAll clears it, so changes in the downloaded
     * database are not seen until then.
     */
    private val validationCache = LinkedHashMap<UserProfile, String?>()

    /**
     * Callsign prefixes accepted on channels that require an amateur callsign. They are compared
     * after the callsign is trimmed and upper-cased.
     */
    private val ALLOWED_AMATEUR_PREFIXES = setOf("YB","YC","YD","YE","YF","YG","YH")

    /**
     * Serializes audio capture and playback start and stop across the PTT, connect, disconnect and
     * destroy paths.
     */
    private val pttLifecycleLock = Any()
    private val pttTotHandler = Handler(Looper.getMainLooper())
    /**
     * The transmit timeout is 420,000 ms (7 minutes), and the lockout it triggers lasts 3,600,000
     * ms (1 hour).
     */
    private val PTT_TOT_DURATION_MS = 7L * 60 * 1000
    private val PTT_LOCKOUT_DURATION_MS = 60L * 60 * 1000

    private val toggleTotHandler = Handler(Looper.getMainLooper())
    /**
     * In toggle mode a transmission is ended automatically after 120,000 ms.
     */
    private val TOGGLE_TOT_DURATION_MS = 120L * 1000

    /**
     * The last PTT start thread. stopPtt joins it for up to 2 s, so stopCapture runs after
     * startCapture.
     */
    private var pttStartThread: Thread? = null

    /**
     * Sets up PTT sources first, then logging, QSO sync, and the notification channel that
     * startForeground needs. It then configures audio and restores m2. The media session needs API
     * 23 or later. The broadcast PTT setting is read only here, so changing it needs a new service
     * instance.
     */
    override fun onCreate() {
        super.onCreate()
        PttBridge.register(this)
        vendorPttReceiver = try { VendorPttReceiver.register(this) } catch (_: Exception) { null }
        ConnectionEventLogger.log(this, "[service] onCreate (proses baru dibuat)")
        QsoSyncSetup.start(applicationContext, false)
        createNotificationChannel()
        audioEngine.onCaptureError = { msg ->
            onDiagnosticMessage?.invoke("Mic: $msg")
        }
        audioEngine.configureNormalMode()
        m2.restore()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setupMediaSession()
        }

        if (ChannelStorage.loadHyteraBroadcastPtt(this)) {
            setupHyteraPttReceiver()
        }
    }

    /**
     * Only the stored PTT key code is handled; -1 means no key is chosen, and every other key goes
     * to the default handling. The held flag makes a second down event without a release produce
     * no second start.
     */
    private fun setupMediaSession() {
        mediaSessionCompat = MediaSessionCompat(this, "NORRITECMediaSession").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
                    val event = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                        ?: return super.onMediaButtonEvent(mediaButtonEvent)

                    val pttCode = ChannelStorage.loadPttKeyCode(this@RadioServiceNormal)
                    Log.d("NORRITEC-MediaBtn", "onMediaButtonEvent diterima -- keyCode=${event.keyCode} action=${event.action} (pttCode tersimpan=$pttCode)")
                    if (pttCode != -1 && event.keyCode == pttCode) {
                        when (event.action) {
                            KeyEvent.ACTION_DOWN -> {
                                pendingMediaKeyRelease?.let { mediaKeyDebounceHandler.removeCallbacks(it) }
                                pendingMediaKeyRelease = null
                                if (!mediaKeyHeldLogical) {
                                    mediaKeyHeldLogical = true
                                    handlePttTrigger(true, isRepeat = event.repeatCount != 0)
                                }
                            }
                            KeyEvent.ACTION_UP -> {
                                val release = Runnable {
                                    mediaKeyHeldLogical = false
                                    handlePttTrigger(false)
                                    pendingMediaKeyRelease = null
                                }
                                pendingMediaKeyRelease = release
                                mediaKeyDebounceHandler.postDelayed(release, 300)
                            }
                        }
                        return true
                    }

                    return super.onMediaButtonEvent(mediaButtonEvent)
                }
            })
            isActive = true
        }
    }

    /**
     * Listens for the two vendor PTT actions. On API 33 and later it is registered as not
     * exported. A down event cancels a pending release, and an up event stops TX after the same
     * 300 ms debounce used for media keys.
     */
    private fun setupHyteraPttReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                Log.d("NORRITEC-HyteraPtt", "broadcast diterima -- action=${intent.action}")
                when (intent.action) {
                    ACTION_HYTERA_PTT_DOWN -> {
                        pendingHyteraPttRelease?.let { hyteraPttDebounceHandler.removeCallbacks(it) }
                        pendingHyteraPttRelease = null
                        if (!hyteraPttHeldLogical) {
                            hyteraPttHeldLogical = true
                            handlePttTrigger(true)
                        }
                    }
                    ACTION_HYTERA_PTT_UP -> {
                        val release = Runnable {
                            hyteraPttHeldLogical = false
                            handlePttTrigger(false)
                            pendingHyteraPttRelease = null
                        }
                        pendingHyteraPttRelease = release
                        hyteraPttDebounceHandler.postDelayed(release, 300)
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(ACTION_HYTERA_PTT_DOWN)
            addAction(ACTION_HYTERA_PTT_UP)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(receiver, filter)
        }
        hyteraPttReceiver = receiver
    }

    /**
     * Enters the foreground on every start command with a placeholder notification, then hands
     * media-button intents to the session. START_NOT_STICKY means the system does not recreate the
     * service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            startForeground(NOTIF_ID, buildNotification("DIVA", "Menyiapkan…"))
        } catch (e: Exception) {
            Log.e("NORRITEC-Watchdog",
                "startForeground() awal (onStartCommand) gagal: ${e.message}")
        }

        mediaSessionCompat?.let {
            MediaButtonReceiver.handleIntent(it, intent)
        }
        super.onStartCommand(intent, flags, startId)
        return START_NOT_STICKY
    }

    /**
     * A null caller ends the open RX record. Callers with a blank callsign and a DMR ID of 0 or
     * less are skipped. The country is forced to "Indonesia" on non-amateur hosts, and the mode
     * label follows the protocol. Errors are swallowed so logging cannot break the caller
     * callback.
     */
    private fun feedQsoLog(info: UsrpProtocol.CallerInfo?, p: ChannelProfile) {
        try {
            if (info == null) { QsoLog.rxEnd(); return }
            if (info.callsign.isBlank() && info.norriTec <= 0) return
            val me = ChannelRepository.profileFor(p)
            val negara = if (UsrpClientNormal.isAmateurHost(p.host, p.port)) info.country
                         else "Indonesia"
            QsoLog.rxStart(
                info.norriTec, info.callsign,
                info.name, info.lastName,
                info.city, info.state,
                negara, info.group,
                p.name, p.talkgroup, p.host,
                if (p.protocol == ServerProtocol.NORRITEC_BRIDGE) "NORRITEC" else "USRP",
                me?.callsign ?: "", me?.norriTec ?: 0)
        } catch (_: Exception) {}
    }

    /**
     * The next three helpers route by the front profile's protocol. With no profile they take the
     * USRP branch, which does nothing when client is null.
     */
    private fun activeSendVoiceFrame(pcm16: ByteArray) {
        if (activeProfile?.protocol == ServerProtocol.NORRITEC_BRIDGE) {
            norritecBridgeClient?.sendVoiceFrame(pcm16)
        } else {
            client?.sendVoiceFrame(pcm16)
        }
    }

    private fun setActiveTxActiveHint(active: Boolean) {
        if (activeProfile?.protocol == ServerProtocol.NORRITEC_BRIDGE) {
            norritecBridgeClient?.txActiveHint = active
        } else {
            client?.txActiveHint = active
        }
    }

    private fun activeSendEndOfTx() {
        if (activeProfile?.protocol == ServerProtocol.NORRITEC_BRIDGE) {
            norritecBridgeClient?.sendPttOff()
        } else {
            client?.sendUnkey()
        }
    }

    /**
     * Turns bridge caller info into USRP CallerInfo through a lookup by source ID. Amateur hosts
     * check the bundled asset first and then the downloaded database; other hosts use the reverse
     * order. A miss gives a blank callsign, which callers treat as unknown.
     */
    private fun enrichNorritecBridgeCallerInfo(info: NorritecBridgeProtocol.CallerInfo?, host: String, port: Int): UsrpProtocol.CallerInfo? {
        if (info == null) return null
        val hasilLookup = if (UsrpClientNormal.isAmateurHost(host, port)) {
            UserDatabase.lookupById(
                info.src,
                UserDatabase.LookupSource.ASSET_THEN_DOWNLOADED
            )
        } else {
            UserDatabase.lookupById(
                info.src,
                UserDatabase.LookupSource.DOWNLOADED_THEN_ASSET
            )
        }
        return if (hasilLookup != null) {
            UsrpProtocol.CallerInfo(
                norriTec = hasilLookup.radioId,
                callsign = hasilLookup.callsign,
                name = hasilLookup.firstName,
                lastName = hasilLookup.lastName,
                city = hasilLookup.city,
                state = hasilLookup.state,
                country = hasilLookup.country,
                group = hasilLookup.group
            )
        } else {
            UsrpProtocol.CallerInfo(norriTec = info.src, callsign = "")
        }
    }

    /**
     * Whether a channel is restricted to JZ callsigns depends only on the profile's isKrChannel
     * flag.
     */
    private fun isRestrictedKrapTalkgroup(p: ChannelProfile): Boolean = p.isKrChannel

    /**
     * For example, " yc2xyz " becomes "YC2XYZ" and passes, while "JZ1ABC" fails.
     */
    private fun isAllowedAmateurCallsign(callsign: String): Boolean {
        val cs = callsign.trim().uppercase()
        return ALLOWED_AMATEUR_PREFIXES.any { cs.startsWith(it) }
    }

    /**
     * Returns null when the profile is valid, otherwise a rejection text. A valid profile has a
     * non-blank callsign, and its DMR ID in the downloaded database maps to that callsign,
     * ignoring case. A null profile is not cached and always gets the blank-callsign message.
     */
    private fun validateOperatorProfile(operatorProfile: UserProfile?): String? {
        if (operatorProfile != null && validationCache.contains(operatorProfile)) {
            return validationCache.get(operatorProfile)
        }

        val callsign = operatorProfile?.callsign ?: ""
        val norriTec = operatorProfile?.norriTec ?: 0

        val hasilValidasi = when {
            callsign.isBlank() -> "Profil User belum diisi -- koneksi ditolak."

            else -> {
                val cocok = UserDatabase.lookupById(
                    norriTec,
                    UserDatabase.LookupSource.DOWNLOADED_ONLY
                )?.let { it.callsign.equals(callsign, ignoreCase = true) } == true

                if (cocok) {
                    null
                } else {
                    "Callsign/DMR ID tidak cocok dengan database hasil download -- koneksi ditolak."
                }
            }
        }

        if (operatorProfile != null) {
            validationCache.put(operatorProfile, hasilValidasi)
        }

        return hasilValidasi
    }

    /**
     * Every caller abandons the connect, so the wake and Wi-Fi locks taken for it are released
     * first. When PTT was down, it then sends unkey or PTT-off so the old server ends that
     * transmission, and disconnects. This runs on a daemon thread so network I/O stays off the
     * calling thread.
     */
    private fun disconnectStaleClient(
        oldClient: UsrpClientNormal?,
        oldNorritecBridgeClient: NorritecBridgeClientNormal?,
        wasPttActive: Boolean
    ) {
        try { if (wakeLock.isHeld) wakeLock.release() } catch (_: Exception) {}
        try { if (wifiLock.isHeld) wifiLock.release() } catch (_: Exception) {}
        if (oldClient == null && oldNorritecBridgeClient == null) return
        Thread {
            if (wasPttActive) {
                try { oldClient?.sendUnkey() } catch (_: Exception) {}
                try { oldNorritecBridgeClient?.sendPttOff() } catch (_: Exception) {}
            }
            try {
                oldClient?.disconnect()
                oldNorritecBridgeClient?.disconnect()
            } catch (_: Exception) {}
        }.apply {
            isDaemon = true
            name = "DisconnectStaleClient"
            start()
        }
    }

    /**
     * Registered only when the last mapped status is REGISTERED; bridge states are mapped onto the
     * same enum.
     */
    override val registeredNow: Boolean
        get() = lastStatus == UsrpClientNormal.RegStatus.REGISTERED

    /**
     * Acts only on gateway profiles. It sends talkgroup 4000 on the current slot.
     */
    override fun unlinkTalkgroups() {
        val p = activeProfile ?: return
        if (p.viaGateway) norritecBridgeClient?.sendTgSet(NorritecBridgeProtocol.TG_UNLINK_ID, p.dmrSlot)
    }

    /**
     * Asks the gateway for the subscription list. The reply arrives through dc.onSubs and is
     * stored in tgSubsJson.
     */
    override fun requestTgSubs() {
        if (activeProfile?.viaGateway == true) norritecBridgeClient?.sendSubsRequest()
    }

    /**
     * Keeps the live bridge session when the new profile uses the same gateway (host ignoring
     * case, port, profileIndex, hsSuffix) and it is registered; then only a talkgroup set is sent.
     * Otherwise it falls back to a full connect. A check that fails here leaves the current
     * connection untouched.
     */
    override fun selectTalkgroup(profile: ChannelProfile) {
        try { ChannelStorage.saveLastFront(this, profile) } catch (_: Exception) {}
        val cur = activeProfile
        val dc = norritecBridgeClient
        val sesiAktif = profile.viaGateway && cur != null && cur.viaGateway && dc != null &&
            cur.host.equals(profile.host, ignoreCase = true) && cur.port == profile.port &&
            cur.profileIndex == profile.profileIndex && cur.hsSuffix == profile.hsSuffix &&
            dc.regStatus == NorritecBridgeClientNormal.RegStatus.REGISTERED
        if (sesiAktif) {
            val operatorProfile = ChannelRepository.profileFor(profile)
            val callsign = operatorProfile?.callsign ?: ""
            val cs = callsign.trim().uppercase()
            if (profile.isKrChannel && !cs.startsWith("JZ")) {
                onDiagnosticMessage?.invoke("TG ${profile.talkgroup} (RAPI/KRAP) hanya untuk callsign berawalan JZ.")
                return
            }
            if (profile.requiresAmateurCallsign && !isAllowedAmateurCallsign(cs)) {
                onDiagnosticMessage?.invoke("TG ${profile.talkgroup} (amatir) hanya untuk callsign berawalan YB/YC/YD/YE/YF/YG/YH.")
                return
            }
            if (pttPhysicallyActive) {
                onDiagnosticMessage?.invoke("Lepas PTT dulu sebelum ganti TG.")
                return
            }
            // This assignment runs the m2 and repository hooks. The old status is cleared until
            // the gateway answers the sendTgSet below.
            activeProfile = profile
            tgLastStatus = null
            dc.sendTgSet(profile.talkgroup, profile.dmrSlot)
            updateNotification(profile.name, lastStatus.toString())
            onTgUpdate?.invoke()
            return
        }
        connectToChannel(profile)
    }

    /**
     * Order: save the front profile and clear caller and talkgroup state, then wait for the user
     * database, apply the trial and lockout checks, end any local PTT, take the locks and the
     * foreground, and check the callsign rules. Finally it builds and wires the new client and
     * connects it on a worker thread.
     */
    override fun connectToChannel(profile: ChannelProfile) {
        try { ChannelStorage.saveLastFront(this, profile) } catch (_: Exception) {}
        currentCallerInfo = null
        tgSubsJson = null
        tgLastStatus = null

        // Validation and caller lookup need the user database. runWhenReady calls back with the
        // same profile once loading finishes.
        if (!UserDatabase.loaded) {
            UserDatabase.runWhenReady { connectToChannel(profile) }
            return
        }

        if (TrialGuard.isBlocked(this, ChannelRepository.profileFor(profile))) {
            onDiagnosticMessage?.invoke("Masa coba PC00CA (5 hari) habis -- tambah profil sendiri atau daftar di portal.example")
            return
        }

        // Example: the lockout ends 90,000 ms from now, so 90,000 / 60,000 = 1, plus 1 gives "2
        // menit". The added 1 keeps the message from showing 0 minutes.
        val lockoutUntil = ChannelStorage.loadPttLockoutUntil(this)
        val nowMs = System.currentTimeMillis()
        if (lockoutUntil > nowMs) {
            val sisaMenit = ((lockoutUntil - nowMs) / 60_000L) + 1
            onDiagnosticMessage?.invoke("Terkunci akibat PTT macet >7 menit -- coba lagi dalam ${sisaMenit} menit.")
            return
        }

        // The old clients are kept so they are unkeyed and disconnected only after the new client
        // is in place.
        val oldClient = client
        val oldNorritecBridgeClient = norritecBridgeClient
        val wasPttActive = pttPhysicallyActive

        // A transmission in progress is ended locally first and its timers cancelled, so they
        // cannot fire against the new connection. The unkey to the old server is sent by the
        // teardown thread.
        if (wasPttActive) {
            pttPhysicallyActive = false
            notifyTxActive(false)
            pttTotRunnable?.let { pttTotHandler.removeCallbacks(it) }
            pttTotRunnable = null
            cancelToggleTot()
        }

        // The profile and CONNECTING status are set before the callsign checks, so every rejection
        // path below must set REJECTED and clear the client fields itself.
        activeProfile = profile
        lastStatus = UsrpClientNormal.RegStatus.CONNECTING
        lastCallerCallsign = null
        try { if (!wakeLock.isHeld) wakeLock.acquire() } catch (_: Exception) {}
        try { if (!wifiLock.isHeld) wifiLock.acquire() } catch (_: Exception) {}

        // Sets the mode before the foreground start and before the clients are built, so audio
        // uses it from the first frame.
        try { audioManager.mode = desiredAudioMode() } catch (_: Exception) {}
        applySettings()
        // Tangkap SecurityException dari startForeground(), coba sekali lagi
        // setelah jeda singkat; bila tetap gagal, batalkan connect dan beri
        // tahu operator.
        try {
            startForeground(NOTIF_ID, buildNotification(profile.name, "Menghubungkan..."))
        } catch (e: SecurityException) {
            Log.e("NORRITEC-Watchdog",
                "startForeground() gagal (SecurityException Android 14): ${e.message} -- coba sekali lagi setelah jeda")
            ConnectionEventLogger.log(this,
                "[${profile.name}] startForeground() gagal (SecurityException): ${e.message} -- retry")
            try {
                Thread.sleep(500)
                startForeground(NOTIF_ID, buildNotification(profile.name, "Menghubungkan..."))
            } catch (e2: Exception) {
                Log.e("NORRITEC-Watchdog",
                    "startForeground() retry JUGA gagal: ${e2.message} -- batalkan connect")
                ConnectionEventLogger.log(this,
                    "[${profile.name}] startForeground() retry JUGA gagal: ${e2.message} -- connect dibatalkan")
                onDiagnosticMessage?.invoke(
                    "Gagal menyambung (dibatasi sistem Android) -- buka app ini ke layar depan lalu coba lagi.")
                // Rolls back the profile, status and locks, and tears down the old clients without
                // building a new one.
                activeProfile = null
                lastStatus = UsrpClientNormal.RegStatus.DISCONNECTED
                try { if (wakeLock.isHeld) wakeLock.release() } catch (_: Exception) {}
                try { if (wifiLock.isHeld) wifiLock.release() } catch (_: Exception) {}
                disconnectStaleClient(oldClient, oldNorritecBridgeClient, wasPttActive)
                return
            }
        }

        val operatorProfile = ChannelRepository.profileFor(profile)
        // On KR/KRAP channels only callsigns starting with JZ may connect.
        if (isRestrictedKrapTalkgroup(profile)) {
            val callsign = operatorProfile?.callsign ?: ""
            val cs = callsign.trim().uppercase()
            if (!cs.startsWith("JZ")) {
                lastStatus = UsrpClientNormal.RegStatus.REJECTED
                updateNotification(profile.name, lastStatus.toString())
                onStatusChange?.invoke(lastStatus)
                onDiagnosticMessage?.invoke("Channel ${profile.name} (KR/KRAP, TG${profile.talkgroup}) hanya untuk callsign berawalan JZ -- koneksi ditolak.")
                client = null
                norritecBridgeClient = null
                disconnectStaleClient(oldClient, oldNorritecBridgeClient, wasPttActive)
                return
            }
        }

        // On amateur channels only the YB to YH prefixes may connect.
        if (profile.requiresAmateurCallsign) {
            val callsign = operatorProfile?.callsign ?: ""
            val cs = callsign.trim().uppercase()
            if (!isAllowedAmateurCallsign(cs)) {
                lastStatus = UsrpClientNormal.RegStatus.REJECTED
                updateNotification(profile.name, lastStatus.toString())
                onStatusChange?.invoke(lastStatus)
                onDiagnosticMessage?.invoke("Channel ${profile.name} (Amateur) hanya untuk callsign berawalan YB/YC/YD/YE/YF/YG/YH -- koneksi ditolak.")
                client = null
                norritecBridgeClient = null
                disconnectStaleClient(oldClient, oldNorritecBridgeClient, wasPttActive)
                return
            }
        }

        if (profile.protocol == ServerProtocol.NORRITEC_BRIDGE) {
            // Bridge connections also need a profile that matches the downloaded database; the
            // result may come from validationCache.
            val validasiGagalBridge = validateOperatorProfile(operatorProfile)
            if (validasiGagalBridge != null) {
                lastStatus = UsrpClientNormal.RegStatus.REJECTED
                updateNotification(profile.name, lastStatus.toString())
                onStatusChange?.invoke(lastStatus)
                onDiagnosticMessage?.invoke(validasiGagalBridge)
                client = null
                norritecBridgeClient = null
                disconnectStaleClient(oldClient, oldNorritecBridgeClient, wasPttActive)
                return
            }
            // Through a gateway, the login ID is derived by TalkgroupRepository from the
            // operator's DMR ID and the hotspot suffix. A direct bridge connection uses the raw
            // DMR ID.
            val loginId = if (profile.viaGateway)
                TalkgroupRepository.loginId(operatorProfile?.norriTec ?: 0, profile.hsSuffix)
            else
                operatorProfile?.norriTec ?: 0
            val dc = NorritecBridgeClientNormal(
                host = profile.host,
                port = profile.port,
                norriTec = loginId,
                password = operatorProfile?.password ?: "",
                appTag = "${if (this is RadioServiceMini) "diva-mni-v" else if (isWideScreenMode(this)) "diva-lbr-v" else "diva-nrm-v"}${QsoLog.PROGRAM_VERSION}",
            )

            // Maps bridge states onto the USRP enum so the UI handles one type; LOGIN_PENDING
            // becomes AUTH_PENDING. After each gateway registration it sends the talkgroup of the
            // current front profile if that is still a gateway profile. That keeps a talkgroup
            // chosen after connecting across re-registration.
            dc.onStatusChange = status@{ st ->
                // A replaced or rejected old client must not overwrite the new front channel's status.
                if (norritecBridgeClient !== dc && activeProfile != null) return@status
                val mapped = when (st) {
                    NorritecBridgeClientNormal.RegStatus.DISCONNECTED -> UsrpClientNormal.RegStatus.DISCONNECTED
                    NorritecBridgeClientNormal.RegStatus.CONNECTING -> UsrpClientNormal.RegStatus.CONNECTING
                    NorritecBridgeClientNormal.RegStatus.LOGIN_PENDING -> UsrpClientNormal.RegStatus.AUTH_PENDING
                    NorritecBridgeClientNormal.RegStatus.REGISTERED -> UsrpClientNormal.RegStatus.REGISTERED
                    NorritecBridgeClientNormal.RegStatus.REJECTED -> UsrpClientNormal.RegStatus.REJECTED
                    NorritecBridgeClientNormal.RegStatus.NO_REPLY -> UsrpClientNormal.RegStatus.NO_REPLY
                }
                lastStatus = mapped
                if (profile.viaGateway && mapped == UsrpClientNormal.RegStatus.REGISTERED) {
                    val cur = activeProfile
                    val tgp = if (cur != null && cur.viaGateway) cur else profile
                    dc.sendTgSet(tgp.talkgroup, tgp.dmrSlot)
                }
                if (profile.viaGateway) onTgUpdate?.invoke()
                if (mapped == UsrpClientNormal.RegStatus.REGISTERED)
                    QsoSync.kick()
                updateNotification(profile.name, mapped.toString())
                onStatusChange?.invoke(mapped)
            }

            dc.onDiagnosticEvent = { msg ->
                ConnectionEventLogger.log(applicationContext, "[${profile.name}] $msg")
            }

            // Acts only if dc is still the current client, so old clients are ignored. It vibrates
            // 200 ms and, after 300 ms, reconnects if the front profile is unchanged or on the
            // same gateway host and port. In the gateway case it reconnects with the current
            // profile, not the one it connected with.
            dc.onConnectionDead = {
                if (norritecBridgeClient === dc) {
                    try {
                        val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                                ?.let { it as? VibratorManager }?.defaultVibrator
                        } else {
                            @Suppress("DEPRECATION")
                            getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator?.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            @Suppress("DEPRECATION")
                            vibrator?.vibrate(200)
                        }
                    } catch (_: Exception) {}

                    mediaKeyDebounceHandler.postDelayed({
                        val sekarang = activeProfile
                        val sameGateway = profile.viaGateway && sekarang != null && sekarang.viaGateway &&
                            sekarang.host.equals(profile.host, ignoreCase = true) && sekarang.port == profile.port
                        if (sekarang == profile || sameGateway) {
                            onDiagnosticMessage?.invoke("Koneksi terputus diam-diam (idle lama) -- menyambung ulang otomatis...")
                            connectToChannel(sekarang ?: profile)
                        }
                    }, 300)
                }
            }

            // On bridge connections, packet-loss concealment audio is taken from the bridge
            // decoder; the USRP branch clears this source.
            audioEngine.concealSource = { dc.decodePlc() }
            // Received frames are dropped while transmitting. Otherwise M1 reception is reported
            // to the gate, and when the gate says so, queued audio is cleared and m2 is cut before
            // the frame is queued.
            dc.onVoiceFrame = { pcm16 ->
                if (norritecBridgeClient?.txActiveHint != true) {
                    if (m2Gate.onM1Rx(SystemClock.elapsedRealtime())) {
                        audioEngine.clearRxQueue()
                        m2.onCut()
                    }
                    audioEngine.enqueueRxFrame(pcm16)
                }
            }
            // Known callers are moved to the top of last-heard. Example: with [A, B, C], B talking
            // again gives [B, A, C]; a 21st callsign pushes out the oldest. On a gateway, the
            // talkgroup comes from the call's destination. A non-null caller with a blank callsign
            // leaves lastCallerCallsign unchanged.
            dc.onCallerInfo = { info ->
                val callerInfo = enrichNorritecBridgeCallerInfo(info, profile.host, profile.port)
                if (callerInfo != null && callerInfo.callsign.isNotBlank()) {
                    lastCallerCallsign = callerInfo.callsign
                    synchronized(lastHeardLock) {
                        _lastHeard.removeAll { it.callsign == callerInfo.callsign }
                        _lastHeard.add(0, LastHeardEntry(
                            callsign = callerInfo.callsign,
                            firstName = callerInfo.name,
                            talkgroup = if (profile.viaGateway && info != null) info.dst else activeProfile?.talkgroup ?: 0,
                            country = if (UsrpClientNormal.isAmateurHost(profile.host, profile.port)) callerInfo.country else "Indonesia",
                            timestampMs = System.currentTimeMillis()
                        ))
                        while (_lastHeard.size > 20) _lastHeard.removeAt(_lastHeard.size - 1)
                    }
                } else if (info == null) {
                    lastCallerCallsign = null
                }
                val profilQso = if (profile.viaGateway && info != null)
                    (activeProfile ?: profile).copy(talkgroup = info.dst) else profile
                feedQsoLog(callerInfo, profilQso)
                currentCallerInfo = callerInfo
                onCallerInfo?.invoke(callerInfo)
            }

            // A join moves the callsign to the top of the registered list (at most 50 entries); a
            // leave removes it. Both are forwarded to the UI as UserNoticeEvent.
            dc.onUserNotice = { notice ->
                if (notice.isJoin) {
                    _registeredUsers.removeAll { it.callsign == notice.callsign }
                    _registeredUsers.add(0, RegisteredUserEntry(
                        callsign = notice.callsign,
                        channelName = profile.name,
                        host = profile.host,
                        port = profile.port,
                        joinedAt = System.currentTimeMillis()
                    ))
                    while (_registeredUsers.size > 50) _registeredUsers.removeAt(_registeredUsers.size - 1)
                    onUserNotice?.invoke(UserNoticeEvent.Join(notice.callsign))
                } else {
                    _registeredUsers.removeAll { it.callsign == notice.callsign }
                    onUserNotice?.invoke(UserNoticeEvent.Leave(notice.callsign))
                }
            }

            // The network mode is set before connect so the first packets already use it.
            // applySettings reapplies it later.
            dc.networkUnstableMode = ChannelStorage.loadNetworkUnstableMode(this)
            // Talkgroup status 0 and 4 count as success. Other codes produce a message: TG 0 means
            // no active talkgroup, and codes 1 and 3 are reported as rejected by the server.
            if (profile.viaGateway) {
                dc.onTgStatus = { st ->
                    tgLastStatus = st
                    val ok = st.status == NorritecBridgeProtocol.TG_OK || st.status == NorritecBridgeProtocol.TG_UNLINKED
                    if (!ok) {
                        val txt = NorritecBridgeProtocol.tgStatusText(st.status)
                        onDiagnosticMessage?.invoke(
                            if (st.tg == 0) "Belum ada TG aktif: $txt"
                            else if (st.status == NorritecBridgeProtocol.TG_CALLSIGN || st.status == NorritecBridgeProtocol.TG_DENY)
                                "TG ${st.tg} ditolak server: $txt. Pilih TG lain sebelum PTT."
                            else
                                "TG ${st.tg}: $txt")
                    }
                    onTgUpdate?.invoke()
                }
                dc.onSubs = { json ->
                    tgSubsJson = json
                    onTgUpdate?.invoke()
                }
            }

            // Clears video state from the previous session. The video ID is the operator's raw DMR
            // ID, not the gateway login ID.
            resetVideo()
            videoNorriTec = operatorProfile?.norriTec ?: 0
            // All three video callbacks are posted to the main handler, where the video fields are
            // changed.
            dc.onVideoTiket = { vt -> videoHandler.post { handleVideoTiket(vt) } }
            dc.onVideoStatus = { vs -> videoHandler.post { handleVideoStatus(vs) } }
            dc.onVideoRemote = { vr -> videoHandler.post { handleVideoRemote(vr) } }

            // The new client becomes current and the USRP field is cleared, so callbacks from
            // other clients fail their identity checks.
            norritecBridgeClient = dc
            client = null
        } else {
            // USRP connections go through the same database validation as bridge connections.
            val validasiGagal = validateOperatorProfile(operatorProfile)
            if (validasiGagal != null) {
                lastStatus = UsrpClientNormal.RegStatus.REJECTED
                updateNotification(profile.name, lastStatus.toString())
                onStatusChange?.invoke(lastStatus)
                onDiagnosticMessage?.invoke(validasiGagal)
                client = null
                norritecBridgeClient = null
                disconnectStaleClient(oldClient, oldNorritecBridgeClient, wasPttActive)
                return
            }
            val c = UsrpClientNormal(
                host = profile.host,
                port = profile.port,
                callsign = operatorProfile?.callsign ?: "",
                password = operatorProfile?.password ?: "",
                norriTec = operatorProfile?.norriTec ?: 0,
                talkgroup = profile.talkgroup,
                dmrSlot = profile.dmrSlot
            )
            // USRP status needs no mapping; registration starts a QSO sync and updates the
            // notification.
            c.onStatusChange = status@{ st ->
                // A replaced or rejected old client must not overwrite the new front channel's status.
                if (client !== c && activeProfile != null) return@status
                lastStatus = st
                if (st == UsrpClientNormal.RegStatus.REGISTERED)
                    QsoSync.kick()
                updateNotification(profile.name, st.toString())
                onStatusChange?.invoke(st)
            }
            c.onDiagnosticEvent = { msg ->
                ConnectionEventLogger.log(applicationContext, "[${profile.name}] $msg")
            }
            // Same vibrate-and-reconnect as the bridge branch, but a reconnect happens only when
            // the front profile is exactly the one that died.
            c.onConnectionDead = {
                if (this@RadioServiceNormal.client === c) {
                    try {
                        val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                                ?.let { it as? VibratorManager }?.defaultVibrator
                        } else {
                            @Suppress("DEPRECATION")
                            getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator?.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            @Suppress("DEPRECATION")
                            vibrator?.vibrate(200)
                        }
                    } catch (_: Exception) {}

                    mediaKeyDebounceHandler.postDelayed({
                        if (activeProfile == profile) {
                            onDiagnosticMessage?.invoke("Koneksi terputus diam-diam (idle lama) -- menyambung ulang otomatis...")
                            connectToChannel(profile)
                        }
                    }, 300)
                }
            }
            // USRP has no concealment decoder, so the bridge's source is cleared.
            audioEngine.concealSource = null
            // USRP frames are dropped while transmitting and are not reported to M2Gate, so USRP
            // reception never cuts M2.
            c.onVoiceFrame = { pcm16 ->
                if (client?.txActiveHint != true) audioEngine.enqueueRxFrame(pcm16)
            }
            // Same last-heard rules as the bridge branch, except the talkgroup is always the front
            // profile's and the country test uses c.isAmateurServer.
            c.onCallerInfo = { info ->
                if (info != null && info.callsign.isNotBlank()) {
                    lastCallerCallsign = info.callsign
                    synchronized(lastHeardLock) {
                        _lastHeard.removeAll { it.callsign == info.callsign }
                        _lastHeard.add(0, LastHeardEntry(
                            callsign = info.callsign,
                            firstName = info.name,
                            talkgroup = activeProfile?.talkgroup ?: 0,
                            country = if (c.isAmateurServer) info.country else "Indonesia",
                            timestampMs = System.currentTimeMillis()
                        ))
                        while (_lastHeard.size > 20) _lastHeard.removeAt(_lastHeard.size - 1)
                    }
                } else if (info == null) {
                    lastCallerCallsign = null
                }
                feedQsoLog(info, profile)
                currentCallerInfo = info
                onCallerInfo?.invoke(info)
            }
            // Only writes packet diagnostics to the debug log.
            c.onDiagnosticPacket = { info ->
                Log.d("K2PI-PKT", info)
            }
            // Parsed notices update the registered list as on the bridge. Other text has its
            // "INFO:MSG:" prefix removed and, if anything is left, is forwarded as a Raw notice.
            c.onServerNotice = { text ->
                val notice = UsrpProtocol.parseServerNotice(text)
                if (notice != null) {
                    if (notice.type == UsrpProtocol.ServerNoticeType.JOIN) {
                        _registeredUsers.removeAll { it.callsign == notice.callsign }
                        _registeredUsers.add(0, RegisteredUserEntry(
                            callsign = notice.callsign,
                            channelName = profile.name,
                            host = profile.host,
                            port = profile.port,
                            joinedAt = System.currentTimeMillis()
                        ))
                        while (_registeredUsers.size > 50) _registeredUsers.removeAt(_registeredUsers.size - 1)
                        onUserNotice?.invoke(UserNoticeEvent.Join(notice.callsign))
                    } else {
                        _registeredUsers.removeAll { it.callsign == notice.callsign }
                        onUserNotice?.invoke(UserNoticeEvent.Leave(notice.callsign))
                    }
                } else {
                    val pesanMentah = text.removePrefix("INFO:MSG:").trim()
                    if (pesanMentah.isNotEmpty()) {
                        onUserNotice?.invoke(UserNoticeEvent.Raw(pesanMentah))
                    }
                }
            }
            c.networkUnstableMode = ChannelStorage.loadNetworkUnstableMode(this)
            client = c
            norritecBridgeClient = null
        }

        // Reads client and norritecBridgeClient when it runs, not when it is created. A single try
        // block covers every step, so an exception stops all steps after it. Capture warm-up runs
        // only with RECORD_AUDIO permission, and playback restarts after the connect calls.
        Thread {
            if (wasPttActive) {
                try { oldClient?.sendUnkey() } catch (_: Exception) {}
                try { oldNorritecBridgeClient?.sendPttOff() } catch (_: Exception) {}
            }
            try {
                oldClient?.disconnect()
                oldNorritecBridgeClient?.disconnect()
                synchronized(pttLifecycleLock) {
                    audioEngine.stopCapture()
                    audioEngine.stopPlayback()
                }
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    audioEngine.warmUpCapture()
                }
                client?.connect()
                norritecBridgeClient?.connect()
                audioEngine.startPlayback()
            } catch (_: Exception) {}
        }.apply { isDaemon = true; name = "ConnectToChannel"; start() }
    }

    /**
     * MODE_NORMAL is used only when the new engine is on, TX does not use the voice-call source
     * and the music stream is chosen. Every other combination uses MODE_IN_COMMUNICATION.
     */
    private fun desiredAudioMode(): Int {
        val musik = ChannelStorage.loadAudioEngineNew(this) &&
            !ChannelStorage.loadTxAudioSourceIsVoiceCall(this) &&
            ChannelStorage.loadAudioStreamIsMusic(this)
        return if (musik) AudioManager.MODE_NORMAL
               else AudioManager.MODE_IN_COMMUNICATION
    }

    /**
     * Pushes all saved audio and network settings into the engine and the current client.
     * Percentages are divided by 100; for example, a TX level of 80 gives gain 0.8. A muted
     * speaker forces RX gain to 0. The level callbacks are re-attached on every call.
     */
    fun applySettings() {
        audioEngine.useNewEngine = ChannelStorage.loadAudioEngineNew(this)
        audioEngine.useMusicStream = ChannelStorage.loadAudioStreamIsMusic(this)
        audioEngine.txGain = ChannelStorage.loadTxLevel(this) / 100f
        audioEngine.rxGain = (
            if (ChannelStorage.loadSpeakerMuted(this)) 0f
            else ChannelStorage.loadRxLevel(this) / 100f
        )
        audioEngine.preferVoiceCallSource = ChannelStorage.loadTxAudioSourceIsVoiceCall(this)
        audioEngine.setNoiseGateSensitivity(ChannelStorage.loadNoiseGateSensitivity(this))
        audioEngine.dtxEnabled = ChannelStorage.loadDtxEnabled(this)
        client?.networkUnstableMode = ChannelStorage.loadNetworkUnstableMode(this)
        norritecBridgeClient?.networkUnstableMode = ChannelStorage.loadNetworkUnstableMode(this)
        // The five stored values are passed in order as the five EQ bands.
        ChannelStorage.loadTxEq5(this).let {
            audioEngine.setTxEq5(it[0], it[1], it[2], it[3], it[4])
        }

        audioEngine.setCompressorPercent(ChannelStorage.loadTxCompressor(this))

        audioEngine.setReverbMode(ChannelStorage.loadTxReverb(this))

        audioEngine.setVoiceFx(
            ChannelStorage.loadFxBassDb(this),
            ChannelStorage.loadFxPitchPercent(this),
            ChannelStorage.loadFxEchoPercent(this)
        )
        audioEngine.onTxLevel = { lvl -> onTxLevel?.invoke(lvl) }
        audioEngine.onRxLevel = { lvl -> onRxLevel?.invoke(lvl) }
    }

    /**
     * Applies the same trial, JZ, amateur and database checks as connectToChannel, returning an
     * "M2:" message or null. It shares validationCache with M1.
     */
    fun m2Validate(p: ChannelProfile): String? {
        if (TrialGuard.isBlocked(this, ChannelRepository.profileFor(p))) return "M2: masa coba PC00CA habis."
        val operatorProfile = ChannelRepository.profileFor(p)
        val callsign = operatorProfile?.callsign ?: ""
        val cs = callsign.trim().uppercase()
        if (isRestrictedKrapTalkgroup(p) && !cs.startsWith("JZ"))
            return "M2: ${p.name} (KR/KRAP) hanya untuk callsign berawalan JZ."
        if (p.requiresAmateurCallsign && !isAllowedAmateurCallsign(cs))
            return "M2: ${p.name} (amatir) hanya untuk callsign berawalan YB/YC/YD/YE/YF/YG/YH."
        return validateOperatorProfile(operatorProfile)
    }

    override fun m2FrontProfile(): ChannelProfile? = activeProfile

    /**
     * Swaps only when both sides are linked and idle. The mini-step flag also swaps: with saved
     * true and m2.tgMode false, m2 gets true and saved becomes false. Saved is false whenever beta
     * is off. The front switches to M2's profile (a gateway talkgroup switch may reuse the
     * session) and m2 takes the old M1 profile. It returns null on success.
     */
    override fun m2Swap(): String? {
        val now = SystemClock.elapsedRealtime()
        val m2p = m2.resolvedProfile
        val m1 = activeProfile
        if (!m2.enabled || m2p == null) return "M2 belum aktif."
        if (m1 == null) return "M1 belum tersambung."
        if (m2.state != MonitorM2Normal.State.STANDBY &&
            m2.state != MonitorM2Normal.State.RX) return "M2 belum tersambung."
        if (pttPhysicallyActive || txActiveNow) return "Lepas PTT dulu sebelum menukar."
        if (m2Gate.isM1Active(now) || m2Gate.isM2Receiving(now))
            return "Ada yang sedang bicara -- tunggu selesai lalu tukar."

        m2.pauseForSwap()
        val frontMiniStepTg = TalkgroupRepository.miniStepTg(this)
        val newMiniStepTg = m2.tgMode && TalkgroupRepository.betaEnabled(this)
        m2.tgMode = frontMiniStepTg
        TalkgroupRepository.saveMiniStepTg(this, newMiniStepTg)
        if (m2p.viaGateway) selectTalkgroup(m2p) else connectToChannel(m2p)
        m2.setProfile(m1)
        onDiagnosticMessage?.invoke("M1: ${m2p.name} · M2: ${m1.name}")
        return null
    }

    /**
     * Changes only the live RX gain and does not save it. Unmuting restores the saved RX level.
     */
    fun setSpeakerMuted(muted: Boolean) {
        audioEngine.rxGain = (
            if (muted) 0f else ChannelStorage.loadRxLevel(this) / 100f
        )
    }

    /**
     * Reapplies settings. When connected, it resets the audio mode and restarts playback only if
     * the music-stream choice differs from before.
     */
    fun applySettingsAndRestartPlaybackIfNeeded() {
        val oldUseMusicStream = audioEngine.useMusicStream
        val wasConnected = client != null || norritecBridgeClient != null
        applySettings()
        if (wasConnected) {
            try { audioManager.mode = desiredAudioMode() } catch (_: Exception) {}
        }
        if (!wasConnected) return
        if (audioEngine.useMusicStream != oldUseMusicStream) {
            audioEngine.stopPlayback()
            audioEngine.startPlayback()
        }
    }

    /**
     * Repeats are ignored, and a new key-down is refused while a known caller is talking. In
     * toggle mode only presses count: press starts TX with the 120 s timeout, release is ignored,
     * and the next press stops. In normal mode press starts and release stops, and duplicate
     * events in the same state do nothing.
     */
    override fun handlePttTrigger(pressed: Boolean, isRepeat: Boolean) {
        if (isRepeat) return

        if (pressed && !pttPhysicallyActive && lastCallerCallsign != null) {
            onDiagnosticMessage?.invoke("Tunggu, (${lastCallerCallsign}) sedang bicara")
            return
        }

        val toggleMode = ChannelStorage.loadPttToggleMode(this)

        when {

            toggleMode -> {
                if (!pressed) return
                if (pttPhysicallyActive) {

                    pttPhysicallyActive = false
                    stopPtt()
                    cancelToggleTot()
                } else {

                    pttPhysicallyActive = true
                    startPtt()
                    scheduleToggleTot()
                }
            }

            pressed && !pttPhysicallyActive -> {
                pttPhysicallyActive = true
                startPtt()
            }

            !pressed && pttPhysicallyActive -> {
                pttPhysicallyActive = false
                stopPtt()
            }
        }
    }

    /**
     * If the toggle transmission reaches 120 s, it stops TX and saves toggle mode as off, so later
     * presses work as hold-to-talk.
     */
    private fun scheduleToggleTot() {
        toggleTotRunnable?.let { toggleTotHandler.removeCallbacks(it) }
        val r = Runnable {

            onDiagnosticMessage?.invoke(
                "TX mode Toggle melebihi 120 detik -- PTT dilepas otomatis, " +
                "Mode Tombol PTT dikembalikan ke Normal."
            )

            pttPhysicallyActive = false
            stopPtt()

            ChannelStorage.savePttToggleMode(this, false)
        }
        toggleTotRunnable = r
        toggleTotHandler.postDelayed(r, TOGGLE_TOT_DURATION_MS)
    }

    private fun cancelToggleTot() {
        toggleTotRunnable?.let { toggleTotHandler.removeCallbacks(it) }
        toggleTotRunnable = null
    }

    /**
     * Marks TX, which cuts M2 and starts video, arms the 7-minute timeout and sets the TX hint so
     * received frames are dropped. A worker thread then sends PTT-on on the bridge, streams the
     * intro beep when the roger level is above 0, and starts mic capture under the lifecycle lock.
     */
    fun startPtt() {
        notifyTxActive(true)
        pttTotRunnable = Runnable { handlePttTot() }
        pttTotHandler.postDelayed(pttTotRunnable!!, PTT_TOT_DURATION_MS)
        setActiveTxActiveHint(true)
        val roger = ChannelStorage.loadRogerLevel(this)
        val beepPcm = RogerBeep.introPcm(this)
        if (roger > 0 && beepPcm != null) {
            pttStartThread = Thread {
                if (activeProfile?.protocol == ServerProtocol.NORRITEC_BRIDGE) {
                    norritecBridgeClient?.sendPttOn()
                }
                sendPcmAsVoiceFrames(beepPcm, roger)
                synchronized(pttLifecycleLock) {
                    audioEngine.startCapture { pcm16 -> activeSendVoiceFrame(pcm16) }
                }
            }.apply { isDaemon = true; name = "PttIntroBeep"; start() }
        } else {
            pttStartThread = Thread {

                synchronized(pttLifecycleLock) {
                    if (activeProfile?.protocol == ServerProtocol.NORRITEC_BRIDGE) {
                        norritecBridgeClient?.sendPttOn()
                    }
                    audioEngine.startCapture { pcm16 -> activeSendVoiceFrame(pcm16) }
                }
            }.apply { isDaemon = true; name = "PttStartNoBeep"; start() }
        }
    }

    /**
     * Clears TX state and timers at once. The worker waits up to 2 s for the start thread, stops
     * capture, sends the outro beep and end-of-TX, and only then clears the TX hint, so received
     * audio resumes after the server has been told.
     */
    fun stopPtt() {
        notifyTxActive(false)
        pttTotRunnable?.let { pttTotHandler.removeCallbacks(it) }
        pttTotRunnable = null
        cancelToggleTot()
        val roger = ChannelStorage.loadRogerLevel(this)
        Thread {
            try {

                pttStartThread?.join(2_000L)

                synchronized(pttLifecycleLock) { audioEngine.stopCapture() }

                val beepPcm = if (roger > 0) RogerBeep.outroPcm(this) else null
                if (beepPcm != null) {
                    sendPcmAsVoiceFrames(beepPcm, roger)
                }

                activeSendEndOfTx()
            } finally {
                setActiveTxActiveHint(false)
            }
        }.apply { isDaemon = true; name = "StopPtt"; start() }
    }

    /**
     * The level is clamped to 0–100%, so 150 gives gain 1.0. The beep plays locally once and is
     * then sent in 320-byte frames, the last one padded with zeros. For example, a 1000-byte beep
     * gives four frames, the last holding 40 bytes plus 280 zero bytes.
     */
    private fun sendPcmAsVoiceFrames(pcm: ByteArray, level: Int) {
        val gainFactor = (level / 100f).coerceIn(0f, 1f)
        val frameSize = AudioConstants.FRAME_BYTES
        try { RogerBeep.playLocal(applyGain(pcm, gainFactor), audioEngine.useMusicStream) }
        catch (_: Throwable) { }
        val startNs = System.nanoTime()
        var frameNo = 0L
        var offset = 0
        while (offset < pcm.size) {
            val end = minOf(offset + frameSize, pcm.size)
            val chunk = pcm.copyOfRange(offset, end)
            val paddedChunk = if (chunk.size < frameSize)
                chunk + ByteArray(frameSize - chunk.size) else chunk
            activeSendVoiceFrame(applyGain(paddedChunk, gainFactor))
            offset += frameSize
            frameNo++

            val targetMs = (frameNo * 20_000_000L + startNs - System.nanoTime()) / 1_000_000L
            if (targetMs > 0) {
                // An interrupt ends the beep early without sending the remaining frames.
                try { Thread.sleep(targetMs) } catch (_: InterruptedException) { return }
            }
        }
    }

    /**
     * Scales 16-bit little-endian samples. For example, bytes 0x00, 0x40 (16384) at gain 0.5 give
     * 8192, which is 0x00, 0x20. A gain of at least 0.999 returns the input array unchanged. In an
     * odd-length input, the last byte stays 0 in the output.
     */
    private fun applyGain(pcm: ByteArray, gain: Float): ByteArray {
        if (gain >= 0.999f) return pcm
        val out = ByteArray(pcm.size)
        var i = 0
        while (i < pcm.size - 1) {
            val sample = ((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)).toShort()
            val vol = (sample * gain).toInt().coerceIn(-32768, 32767).toShort()
            out[i] = (vol.toInt() and 0xFF).toByte()
            out[i + 1] = ((vol.toInt() shr 8) and 0xFF).toByte()
            i += 2
        }
        return out
    }

    /**
     * Runs when one continuous transmission reaches 7 minutes. It stores a lockout ending one hour
     * from now, which connectToChannel checks, then drops the connection.
     */
    private fun handlePttTot() {
        pttTotRunnable = null
        val lockoutUntilMs = System.currentTimeMillis() + PTT_LOCKOUT_DURATION_MS
        ChannelStorage.savePttLockoutUntil(this, lockoutUntilMs)
        onDiagnosticMessage?.invoke("PTT macet >7 menit -- koneksi diputus & terkunci selama 1 jam.")
        disconnectAll()
    }

    /**
     * Clears the caller and the validation cache and ends local TX. A worker thread unkeys and
     * disconnects the old clients. Then the client fields and profile are cleared, the service
     * leaves the foreground and stops itself, the location warm-up, the locks and audio mode are
     * released, and audio is stopped on a second thread. m2 is shut down only in onDestroy.
     */
    fun disconnectAll() {
        currentCallerInfo = null
        validationCache.clear()
        val oldClient = client
        val oldNorritecBridgeClient = norritecBridgeClient

        if (pttPhysicallyActive) {
            pttPhysicallyActive = false
            notifyTxActive(false)
            pttTotRunnable?.let { pttTotHandler.removeCallbacks(it) }
            pttTotRunnable = null
            cancelToggleTot()
        }
        Thread {
            if (oldClient != null) {
                try { oldClient.sendUnkey() } catch (_: Exception) {}
                oldClient.disconnect()
            }
            if (oldNorritecBridgeClient != null) {
                try { oldNorritecBridgeClient.sendPttOff() } catch (_: Exception) {}
                oldNorritecBridgeClient.disconnect()
            }
        }.apply { isDaemon = true; name = "DisconnectAllUnkey"; start() }
        client = null
        norritecBridgeClient = null
        activeProfile = null
        lastStatus = UsrpClientNormal.RegStatus.DISCONNECTED
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
        hentikanPemanasLokasi()
        try { if (wakeLock.isHeld) wakeLock.release() } catch (_: Exception) {}
        try { if (wifiLock.isHeld) wifiLock.release() } catch (_: Exception) {}
        try { audioManager.mode = AudioManager.MODE_NORMAL } catch (_: Exception) {}
        Thread {
            synchronized(pttLifecycleLock) {
                audioEngine.stopCapture()
                audioEngine.stopPlayback()
            }
        }.apply { isDaemon = true; name = "DisconnectCleanup"; start() }
    }

    /**
     * IMPORTANCE_LOW gives a silent status notification. The channel must exist before the
     * notification is posted on API 26 and later.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIF_CHANNEL_ID,
                "DIVA -- Status Koneksi",
                NotificationManager.IMPORTANCE_LOW
            )
            (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                ?.createNotificationChannel(channel)
        }
    }

    /**
     * Tapping the notification opens MainActivity, reusing an existing task. API 31 and later need
     * an explicit mutability flag, so FLAG_IMMUTABLE is added there.
     */
    private fun buildNotification(channelName: String, statusText: String): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pi = PendingIntent.getActivity(
            this, 0, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, NOTIF_CHANNEL_ID)
            .setContentTitle("DIVA -- $channelName")
            .setContentText(statusText)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Posts under the same NOTIF_ID as the foreground notification, so the status is updated in
     * place.
     */
    private fun updateNotification(channelName: String, statusText: String) {
        (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
            ?.notify(NOTIF_ID, buildNotification(channelName, statusText))
    }

    /**
     * Unregisters PTT inputs, stops audio under the lock, shuts down m2, and disconnects clients
     * on the calling thread. It then removes the location warm-up, releases the locks, restores the
     * audio mode, and frees the media session and broadcast receiver.
     */
    override fun onDestroy() {
        PttBridge.unregister(this)
        vendorPttReceiver?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
        vendorPttReceiver = null
        ConnectionEventLogger.log(this, "[service] onDestroy (dihentikan)")
        synchronized(pttLifecycleLock) {
            audioEngine.stopCapture()
            audioEngine.stopPlayback()
        }
        m2.shutdown()
        client?.disconnect()
        norritecBridgeClient?.disconnect()
        hentikanPemanasLokasi()
        try { if (wakeLock.isHeld) wakeLock.release() } catch (_: Exception) {}
        try { if (wifiLock.isHeld) wifiLock.release() } catch (_: Exception) {}
        try { audioManager.mode = AudioManager.MODE_NORMAL } catch (_: Exception) {}
        mediaSessionCompat?.let {
            it.isActive = false
            it.release()
        }
        hyteraPttReceiver?.let {
            try { unregisterReceiver(it) } catch (_: Exception) {}
        }
        super.onDestroy()
    }

    /**
     * NOTIF_ID is shared by startForeground and updateNotification. The two action strings are the
     * vendor PTT down and up broadcasts handled in setupHyteraPttReceiver.
     */
    companion object {
        private const val NOTIF_CHANNEL_ID = "k2pi_dvs_channel"
        private const val NOTIF_ID = 1001

        private const val ACTION_HYTERA_PTT_DOWN = "android.intent.action.PTT_DOWN"
        private const val ACTION_HYTERA_PTT_UP = "android.intent.action.PTT_UP"
    }
}
