/*
 * Hosts every screen of the app in one fragment container above a four-tab footer, and binds to
 * either the Mini or the Normal radio foreground service depending on the screen mode. On the
 * first launch, onCreate shows a loading screen and runs the operator database sync with a
 * watchdog and retries before it calls proceedWithStartup; later launches call proceedWithStartup
 * directly. proceedWithStartup builds the root layout, requests permissions, runs the account gate
 * and registers back handling. All navigation goes through showFragment, which re-applies the
 * orientation, binds the service, repaints the tabs and, once the service is bound, hands it to
 * the new fragment. Hardware keys flow through dispatchKeyEvent in a fixed order: key capture, the
 * custom PTT key with release debounce, the Mini-mode OK long-press key lock, dial/joystick
 * stepping, the fragment's MiniKeyHandler, and then the default path.
 */
package com.norritec.dvs

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import android.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.data.TalkgroupRepository
import com.norritec.dvs.data.TgPortal
import com.norritec.dvs.data.TrialGuard
import com.norritec.dvs.data.UserNoticeEvent
import com.norritec.dvs.input.DialHandler
import com.norritec.dvs.input.DialStepper
import com.norritec.dvs.input.PttBridge
import com.norritec.dvs.service.RadioServiceCommon
import com.norritec.dvs.service.RadioServiceMini
import com.norritec.dvs.service.RadioServiceNormal
import com.norritec.dvs.ui.ChannelHomeFragment
import com.norritec.dvs.ui.ChannelListFragment
import com.norritec.dvs.ui.ConnectedUserToast
import com.norritec.dvs.ui.FOCUS_BORDER_COLOR
import com.norritec.dvs.ui.MiniKeyHandler
import com.norritec.dvs.ui.OnlineFragment
import com.norritec.dvs.ui.ProfileManagerDialog
import com.norritec.dvs.ui.RadioFragment
import com.norritec.dvs.ui.RadioMiniFragment
import com.norritec.dvs.ui.RadioMiniTgFragment
import com.norritec.dvs.ui.SettingsMiniFragment
import com.norritec.dvs.ui.SettingsNormalFragment
import com.norritec.dvs.ui.TalkgroupFragment
import com.norritec.dvs.ui.Tema
import com.norritec.dvs.ui.effectiveDensity
import com.norritec.dvs.ui.isMiniScreenMode
import com.norritec.dvs.ui.isWideScreenMode
import com.norritec.dvs.ui.roundedRect

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Fixed view id of the fragment container. Every lookup of the current screen uses
         * findFragmentById with this id, and because the id stays the same, the fragment manager
         * can put restored fragments back into the rebuilt container.
         */
        const val CONTAINER_ID = 1001
    }

    /**
     * Assigned only in buildRootLayout, so it stays uninitialized while the first-launch loading
     * layout is on screen.
     */
    private lateinit var fragmentContainer: FrameLayout
    /**
     * Stays null until buildRootLayout runs; refreshTalkgroupTab and applyFooterVisibility return
     * early while it is null, which covers the loading screen.
     */
    private var navBar: LinearLayout? = null
    // Tombol tab footer dipegang terpisah agar status aktif/fokus bisa diatur
    // langsung (lihat [refreshTalkgroupTab] untuk label tab Talkgroup).
    lateinit var navRadioBtn: LinearLayout
    /**
     * Holds the same view as navRadioBtn, so both names refer to the Channel tab.
     */
    lateinit var navChannelBtn: LinearLayout
    lateinit var navTalkgroupBtn: LinearLayout
    lateinit var navOnlineBtn: LinearLayout
    lateinit var navSettingsBtn: LinearLayout

    /**
     * Set by wireCommonCallbacks when a binder arrives, and cleared on disconnect and on a rebind
     * for a different screen mode; other classes can read it but only this class writes it.
     */
    var radioService: RadioServiceCommon? = null
        private set
    /**
     * Becomes true only when onServiceConnected delivers the binder, not when bindService is
     * called, so a showFragment issued before the connection skips the immediate service hand-off
     * and leaves it to wireCommonCallbacks.
     */
    private var serviceBound = false
    // Mode servis yang sedang terikat (Mini/Normal), null = belum pernah bind.
    private var boundMiniMode: Boolean? = null

    /**
     * Kept so checkTrialExpired, which runs on every resume, does not stack a second dialog on top
     * of one that is still showing.
     */
    private var trialDialog: AlertDialog? = null

    // Tombol PTT khusus (-1 = belum diatur).
    private var pttKeyCode: Int = -1
    /**
     * Logical press state of the PTT key: true from the first DOWN until the debounced release
     * actually runs, so auto-repeat DOWNs do not call PttBridge.trigger(true) again.
     */
    private var pttHeldLogical = false

    // Debounce rilis PTT: lepas ditunda 300 ms, dibatalkan bila DOWN datang lagi.
    private val pttDebounceHandler = Handler(Looper.getMainLooper())
    /**
     * The release posted on PTT UP; a DOWN that arrives before it runs removes it, so the press
     * continues without a release.
     */
    private var pendingPttRelease: Runnable? = null
    /**
     * Example: UP at t=0 posts the release for t=300 ms; a DOWN at t=120 ms cancels it, so no
     * trigger(false)/trigger(true) pair is sent and the transmission is not interrupted.
     */
    private val PTT_DEBOUNCE_MS = 300L

    // Kunci tombol mode Mini: OK ditekan lama membuka/mengunci.
    // PTT dan volume tetap lolos saat terkunci.
    private var keyLocked = false
    /**
     * How long OK must stay down before okLongRunnable toggles the key lock.
     */
    private val KEYLOCK_LONG_MS = 1000L
    private val keylockHandler = Handler(Looper.getMainLooper())

    /**
     * True while the shown fragment is PetaFragment (set in showFragment); it makes
     * applyFooterVisibility hide the footer.
     */
    private var petaPenuh = false

    // Lepas status foreground dan ikatan servis saat aktivitas berhenti.
    override fun onStop() {
        // Clears the foreground flag and the dial listener so PttBridge stops routing dial steps
        // into this activity while it is not visible; onResume installs them again.
        PttBridge.foreground = false
        PttBridge.dialListener = null
        if (serviceBound) {
            // Must receive the same connection object that was given to bindService, which
            // boundMiniMode identifies; the check on serviceBound keeps a second unbind from
            // running.
            unbindService(
                if (boundMiniMode == true) serviceConnectionMini else serviceConnectionNormal
            )
            serviceBound = false
        }
        super.onStop()
    }

    // Tab kedua menampilkan Talkgroup hanya bila beta aktif dan mode langkah TG dipilih.
    fun modeTabTalkgroup(): Boolean =
        com.norritec.dvs.data.TalkgroupRepository.betaEnabled(this) &&
            com.norritec.dvs.data.TalkgroupRepository.miniStepTg(this)

    /**
     * Updates the second footer tab in place. Child 0 is the icon and child 1 is the label,
     * matching the order in which makeNavTab adds them.
     */
    fun refreshTalkgroupTab() {
        if (navBar == null || !::navTalkgroupBtn.isInitialized) return
        val tg = modeTabTalkgroup()
        (navTalkgroupBtn.getChildAt(0) as? android.widget.ImageView)
            ?.setImageResource(
                if (tg) R.drawable.ic_tab_talkgroup else R.drawable.ic_tab_globe
            )
        (navTalkgroupBtn.getChildAt(1) as? TextView)
            ?.text = if (tg) "Talkgroup" else "Daftar CH"
        navTalkgroupBtn.contentDescription = if (tg) "Talkgroup" else "Daftar Channel"
        // Repaints with the tab's current active tag and focus, so the swapped icon and label keep
        // the right colours and border.
        paintNavTab(
            navTalkgroupBtn,
            active = navTalkgroupBtn.tag == "active",
            focused = navTalkgroupBtn.isFocused
        )
        // Beta dimatikan saat halaman Talkgroup tampil: kembali ke layar radio bawaan.
        if (!com.norritec.dvs.data.TalkgroupRepository.betaEnabled(this)) {
            // Only a visible TalkgroupFragment is replaced when beta is off; every other screen is
            // left as it is.
            val cur = supportFragmentManager.findFragmentById(CONTAINER_ID)
            if (cur is com.norritec.dvs.ui.TalkgroupFragment) {
                showFragment(defaultRadioFragment(), navRadioBtn)
            }
        }
    }

    /**
     * Result launchers are created as field initializers because registerForActivityResult must be
     * called before the activity reaches STARTED.
     */
    private val requestMicPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            android.widget.Toast.makeText(
                this,
                "Izin mikrofon ditolak -- PTT tidak akan berfungsi.",
                android.widget.Toast.LENGTH_LONG
            ).show()
        } else {
            // Izin baru diberikan: siapkan jalur rekam mikrofon sekarang.
            radioService?.audioEngineCommon?.warmUpCapture()
        }
    }

    // Pemilih lokasi simpan (SAF CreateDocument); hanya satu permintaan yang
    // menunggu pada satu waktu, jadi satu closure di field cukup.
    private var pendingDocumentWriter: ((android.net.Uri) -> Unit)? = null
    /**
     * The uri is null when the user cancels. The pending writer is cleared in both cases, so a
     * stale closure never runs on a later result.
     */
    private val createDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val w = pendingDocumentWriter
        pendingDocumentWriter = null
        // The writer runs only with a chosen uri; on cancel the caller's callback is simply not
        // invoked.
        if (uri != null && w != null) w(uri)
    }

    /**
     * The callback is stored before launch so the result handler can find it; launch throws when
     * no app can handle the create-document intent, and in that case the stored callback is
     * dropped and the user is told to use sharing instead.
     */
    fun requestCreateDocument(suggestedName: String, onUri: (android.net.Uri) -> Unit) {
        pendingDocumentWriter = onUri
        try {
            createDocumentLauncher.launch(suggestedName)
        } catch (_: Exception) {
            pendingDocumentWriter = null
            android.widget.Toast.makeText(
                this,
                "Perangkat ini tidak punya pemilih lokasi simpan -- pakai Bagikan.",
                android.widget.Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * A refusal only shows a warning; startup continues either way.
     */
    private val requestNotifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            android.widget.Toast.makeText(
                this,
                "Izin notifikasi ditolak -- Android mungkin memutus koneksi saat layar mati.",
                android.widget.Toast.LENGTH_LONG
            ).show()
        }
    }

    // Izin GPS untuk berbagi lokasi; begitu diberikan, langsung mulai membaca lokasi.
    private val requestLokasiPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) com.norritec.dvs.data.LokasiPortal.start(this)
    }

    /**
     * Binder for the Normal service. onServiceConnected passes the service to wireCommonCallbacks,
     * which sets radioService and serviceBound. onServiceDisconnected clears both, so the next
     * bindRadioService binds again.
     */
    private val serviceConnectionNormal = object : android.content.ServiceConnection {
        override fun onServiceConnected(name: android.content.ComponentName?, service: android.os.IBinder?) {
            val binder = service as RadioServiceNormal.LocalBinder
            wireCommonCallbacks(binder.getService())
        }
        override fun onServiceDisconnected(name: android.content.ComponentName?) {
            radioService = null
            serviceBound = false
        }
    }
    /**
     * Mini counterpart. It is kept as a separate object so unbindService can be given exactly the
     * connection that was bound.
     */
    private val serviceConnectionMini = object : android.content.ServiceConnection {
        override fun onServiceConnected(name: android.content.ComponentName?, service: android.os.IBinder?) {
            val binder = service as RadioServiceMini.LocalBinder
            wireCommonCallbacks(binder.getService())
        }
        override fun onServiceDisconnected(name: android.content.ComponentName?) {
            radioService = null
            serviceBound = false
        }
    }

    // Tekan lama OK: balik status kunci tombol.
    private val okLongRunnable = Runnable {
        okLongDone = true
        keyLocked = !keyLocked
        Toast.makeText(
            this,
            if (keyLocked) "\ud83d\udd12 Tombol terkunci. PTT dan volume tetap aktif. Tekan lama OK untuk membuka."
            else "\ud83d\udd13 Tombol terbuka.",
            Toast.LENGTH_SHORT
        ).show()
    }

    // Pasang callback pemberitahuan servis ke UI (toast pengguna masuk/keluar dan diagnostik).
    private fun wireCommonCallbacks(svc: RadioServiceCommon) {
        // Publishes the service to the rest of the activity and installs its notice callbacks. The
        // UI work is wrapped in runOnUiThread so it runs on the main thread, whichever thread the
        // service calls from.
        radioService = svc
        serviceBound = true
        svc.onUserNotice = { event ->
            runOnUiThread {
                // Join and Leave show a callsign toast with the direction flag; Raw shows the
                // server text as it is.
                when (event) {
                    is UserNoticeEvent.Join -> ConnectedUserToast.show(this, event.callsign, true)
                    is UserNoticeEvent.Leave -> ConnectedUserToast.show(this, event.callsign, false)
                    is UserNoticeEvent.Raw -> ConnectedUserToast.showRaw(this, event.message)
                }
            }
        }
        // Pesan diagnostik server: toast merah selama 6 detik.
        svc.onDiagnosticMessage = { msg ->
            runOnUiThread { ConnectedUserToast.showRaw(this, msg, "#CCB00020", 6000) }
        }
        // Servis bisa tersambung setelah fragmen tampil -- beri tahu fragmen sekarang.
        notifyCurrentFragmentServiceReady()
    }

    /**
     * Decides the orientation on every showFragment and in onCreate. Mini with override "portrait"
     * stays portrait. Mini with "unspecified" becomes unspecified. Mini with any other value
     * becomes unspecified only when there is no accelerometer, and otherwise stays portrait. Wide,
     * non-Mini mode becomes sensor landscape. Everything else is portrait.
     */
    private fun applyScreenOrientationLock() {
        val miniOverride = ChannelStorage.loadMiniOrientationMode(this)
        var orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (isMiniScreenMode(this)) {
            if (miniOverride != "portrait") {
                if (miniOverride == "unspecified") {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                } else if (!packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
        } else if (isWideScreenMode(this)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        requestedOrientation = orientation
    }

    /**
     * Applies only in Mini mode. It lets content draw under the system bars and hides just the
     * status bar, which a swipe can reveal for a moment.
     */
    private fun applyImmersiveFullscreenIfMini() {
        if (!isMiniScreenMode(this)) return
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.statusBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-applied each time the window regains focus, so bars shown while a dialog or another
        // window had focus are hidden again.
        if (hasFocus) applyImmersiveFullscreenIfMini()
    }

    /**
     * No-op while the dialog is already showing or while TrialGuard does not block. The dialog
     * cannot be cancelled, but its buttons close it, so the next onResume shows it again if the
     * block still holds.
     */
    private fun checkTrialExpired() {
        if (trialDialog?.isShowing == true) return
        if (!TrialGuard.isBlocked(this)) return
        trialDialog = AlertDialog.Builder(this)
            .setTitle("Masa coba PC00CA habis")
            .setMessage("Profil bawaan PC00CA hanya bisa dipakai 5 hari. Silakan daftar di portal.example, lalu tambahkan profil Anda sendiri.")
            .setCancelable(false)
            .setPositiveButton("Buka portal.example") { _, _ ->
                try {
                    // An exception, for example when no browser can open the link, is ignored and
                    // the dialog simply closes.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example")))
                } catch (_: Exception) {}
            }
            .setNegativeButton("Tambah profil") { _, _ ->
                ProfileManagerDialog.show(this, {}, {})
            }
            .show()
    }

    /**
     * Re-registers what onStop removed: the foreground flag, the dial listener, the trial check
     * and a talkgroup sync.
     */
    override fun onResume() {
        super.onResume()
        PttBridge.foreground = true
        PttBridge.dialListener = { dir ->
            val frag = supportFragmentManager.findFragmentById(CONTAINER_ID)
            // On either settings screen dial steps are dropped. Elsewhere the current fragment
            // gets the first chance through DialHandler.onDial, and DialStepper.step runs only
            // when that returns false or the fragment is not a DialHandler.
            val diSetting = frag is SettingsNormalFragment || frag is SettingsMiniFragment
            if (!diSetting) {
                val handled = (frag as? DialHandler)?.onDial(dir) ?: false
                if (!handled) DialStepper.step(this, radioService, dir)
            }
        }
        // The trial check runs only when at least one profile exists.
        if (ChannelRepository.profiles.isNotEmpty()) {
            checkTrialExpired()
        }
        // The tab is refreshed only when the sync reports a change and the activity is not
        // finishing.
        TgPortal.sync(this) { changed ->
            if (changed && !isFinishing) refreshTalkgroupTab()
        }
    }

    /**
     * The order matters: theme, orientation and immersive mode first, then the repository and
     * cached user database, then either the loading path or normal startup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Palet tema dari preferensi tersimpan -- harus sebelum setContentView.
        com.norritec.dvs.ui.Tema.init(this)
        applyScreenOrientationLock()
        applyImmersiveFullscreenIfMini()
        ChannelRepository.init(this)
        // Muat DB operator dari cache (kalau ada)
        com.norritec.dvs.data.UserDatabase.loadFromCache(this)
        // Loads the stored PTT key; -1 means no custom PTT key, and dispatchKeyEvent then skips
        // the PTT branch.
        pttKeyCode = ChannelStorage.loadPttKeyCode(this)
        // Hapus APK pembaruan lama yang masih tertinggal.
        cleanupOldUpdateApks()

        // Until the first sync has been marked successful, every cold start goes through the
        // loading screen again.
        if (!ChannelStorage.isFirstLaunchDbSynced(this)) {
            // Pertama kali dibuka: unduh database operator dulu sebelum
            // membangun UI normal; selama menunggu hanya layar loading yang tampil.
            setContentView(buildLoadingLayout())
            // Attempt numbers start at 1 and are compared with FIRST_LAUNCH_DB_SYNC_MAX_ATTEMPTS.
            attemptFirstLaunchDbSync(savedInstanceState, attempt = 1)
        } else {
            proceedWithStartup(savedInstanceState)
        }
    }

    // Watchdog: bila sync tidak pernah memanggil callback, paksa jalur gagal
    // setelah batas waktu; flag atomik menjaga hasil hanya diproses sekali.
    private val SYNC_WATCHDOG_TIMEOUT_MS = 8000L

    /**
     * Races the network sync against an 8 s watchdog. Whichever wins the compareAndSet on the
     * shared AtomicBoolean processes the result, and the other one is ignored. Example: a reply at
     * 9 s arrives after the watchdog has already reported failure at 8 s, so that late reply is
     * dropped.
     */
    private fun attemptFirstLaunchDbSync(savedInstanceState: Bundle?, attempt: Int) {
        val handled = java.util.concurrent.atomic.AtomicBoolean(false)
        val watchdogHandler = Handler(Looper.getMainLooper())
        // Builds a failed SyncResult with zero counts and a timeout message, so the normal failure
        // handling (retry or give up) applies.
        val watchdog = Runnable {
            if (handled.compareAndSet(false, true)) {
                handleFirstLaunchSyncResult(
                    savedInstanceState, attempt,
                    com.norritec.dvs.data.UserDatabase.SyncResult(
                        false, 0, 0, 0,
                        "Tidak ada balasan dalam ${SYNC_WATCHDOG_TIMEOUT_MS} ms (kemungkinan jaringan baru stabil/lambat)"
                    )
                )
            }
        }
        watchdogHandler.postDelayed(watchdog, SYNC_WATCHDOG_TIMEOUT_MS)
        // The callback hops to the UI thread, cancels the watchdog and only then competes for the
        // flag.
        com.norritec.dvs.data.UserDatabase.syncFromNetwork(this) { result ->
            runOnUiThread {
                watchdogHandler.removeCallbacks(watchdog)
                if (handled.compareAndSet(false, true)) {
                    handleFirstLaunchSyncResult(savedInstanceState, attempt, result)
                }
            }
        }
    }

    /**
     * Worked run with 3 attempts and a 2 s delay: attempt 1 fails and the status reads attempt
     * 2/3; after 2 s attempt 2 runs; if attempt 3 also fails, a toast is shown, startup proceeds
     * and a network callback is registered. The worst case with the watchdog keeps the loading
     * screen up for about 8+2+8+2+8 = 28 s.
     */
    private fun handleFirstLaunchSyncResult(
        savedInstanceState: Bundle?,
        attempt: Int,
        result: com.norritec.dvs.data.UserDatabase.SyncResult
    ) {
        // A result that arrives after Back has closed this activity builds no screen on it.
        if (isFinishing || isDestroyed) return
        if (result.success) {
            ChannelStorage.markFirstLaunchDbSynced(this)
            // autoSyncDb is false because a sync has just succeeded, so startup does not download
            // the database a second time.
            proceedWithStartup(savedInstanceState, autoSyncDb = false)
        } else if (attempt < FIRST_LAUNCH_DB_SYNC_MAX_ATTEMPTS) {
            loadingStatusText?.text = "Jaringan belum siap, mencoba lagi " +
                "(percobaan ${attempt + 1}/$FIRST_LAUNCH_DB_SYNC_MAX_ATTEMPTS)..."
            Handler(Looper.getMainLooper()).postDelayed(
                { attemptFirstLaunchDbSync(savedInstanceState, attempt + 1) },
                FIRST_LAUNCH_DB_SYNC_RETRY_DELAY_MS
            )
        } else {
            android.widget.Toast.makeText(
                this,
                "Database caller-id belum terunduh (${result.message}). " +
                    "Memakai data bawaan; diperbarui otomatis nanti.",
                android.widget.Toast.LENGTH_LONG
            ).show()
            // autoSyncDb is false here too; the retry is handed to the network callback below
            // instead.
            proceedWithStartup(savedInstanceState, autoSyncDb = false)
            // Coba lagi diam-diam begitu jaringan tervalidasi tersedia.
            retryDbSyncViaNetworkCallback()
        }
    }

    /**
     * Registers one callback for a validated internet network. When it fires, it unregisters
     * itself and runs a silent sync whose success only sets the first-launch flag. If no
     * connectivity manager is available, nothing is registered.
     */
    private fun retryDbSyncViaNetworkCallback() {
        val cm = getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
            as? android.net.ConnectivityManager ?: return
        val request = android.net.NetworkRequest.Builder()
            .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        val callback = object : android.net.ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) {
                // Sekali jalan: lepas callback lalu sync ulang.
                runOnUiThread {
                    // Unregistering is wrapped because the callback may already have been removed,
                    // for example by onDestroy, and a second unregister throws.
                    try { cm.unregisterNetworkCallback(this) } catch (_: Exception) {}
                    dbSyncNetworkCallback = null
                    com.norritec.dvs.data.UserDatabase.syncFromNetwork(this@MainActivity) { r ->
                        runOnUiThread {
                            // A success here means the next cold start skips the loading screen.
                            if (r.success) ChannelStorage.markFirstLaunchDbSynced(this@MainActivity)
                        }
                    }
                }
            }
        }
        // Stored so onDestroy can unregister it if it never fires.
        dbSyncNetworkCallback = callback
        // If registration fails, the field is cleared so onDestroy does not try to unregister a
        // callback that was never registered.
        try { cm.registerNetworkCallback(request, callback) } catch (_: Exception) { dbSyncNetworkCallback = null }
    }

    // Callback retry sync yang masih terpasang; dilepas di onDestroy.
    internal var dbSyncNetworkCallback: android.net.ConnectivityManager.NetworkCallback? = null

    /**
     * Number of first-launch sync attempts before startup continues without a downloaded database.
     */
    private val FIRST_LAUNCH_DB_SYNC_MAX_ATTEMPTS = 3
    /**
     * Pause between a failed attempt and the next one.
     */
    private val FIRST_LAUNCH_DB_SYNC_RETRY_DELAY_MS = 2000L

    // Latar tombol navigasi aktif/nonaktif.
    private val ACTIVE_NAV = Color.parseColor("#080910")
    private val INACTIVE_NAV = Color.parseColor("#232838")

    // Teks status pada layar loading pertama kali.
    private var loadingStatusText: TextView? = null

    /**
     * Logo, spinner and status text stacked in the centre on white. Sizes are dp times
     * effectiveDensity; at density 2.0 the logo is 320 px square.
     */
    private fun buildLoadingLayout(): LinearLayout {
        val dp = effectiveDensity(this)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            addView(
                ImageView(this@MainActivity).apply {
                    setImageResource(R.mipmap.ic_launcher_foreground)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                },
                LinearLayout.LayoutParams((160 * dp).toInt(), (160 * dp).toInt()).apply {
                    bottomMargin = (20 * dp).toInt()
                }
            )
            addView(
                ProgressBar(this@MainActivity).apply { isIndeterminate = true },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (16 * dp).toInt() }
            )
            addView(
                TextView(this@MainActivity).apply {
                    text = "Menyiapkan database operator..."
                    setTextColor(Color.parseColor("#12141A"))
                    textSize = 15f
                    gravity = Gravity.CENTER
                    // Captures this view into the field so handleFirstLaunchSyncResult can update
                    // its text.
                    loadingStatusText = this
                }
            )
        }
    }

    /**
     * Replaces whatever content is shown, including the loading screen, with the root layout and
     * runs the rest of startup. Permission requests are started here and do not block; their
     * results arrive through the launchers above.
     */
    private fun proceedWithStartup(savedInstanceState: Bundle?, autoSyncDb: Boolean = true) {
        setContentView(buildRootLayout())
        com.norritec.dvs.data.LokasiPortal.resume(this)
        // Berbagi lokasi aktif tapi izin belum ada: minta izinnya.
        if (com.norritec.dvs.data.LokasiPortal.isSharing(this) &&
            androidx.core.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            requestLokasiPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        // Ask for mic access up front so PTT never fails on first press.
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            requestMicPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            androidx.core.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            requestNotifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Gerbang akun: layar utama baru tampil setelah pemeriksaan akun lolos.
        if (com.norritec.dvs.data.AkunVerifikasi.gateNeeded(this) &&
            !com.norritec.dvs.data.AkunVerifikasi.sesiDiizinkan
        ) {
            mulaiPemeriksaanAkun()
        } else if (savedInstanceState == null) {
            // On rotation, Android restores the previous fragment automatically.
            showFragment(defaultRadioFragment(), navRadioBtn)
        }

        // Back press handling: halaman sekunder kembali ke layar radio,
        // layar radio memindahkan aplikasi ke latar.
        onBackPressedDispatcher.addCallback(this) {
            val current = supportFragmentManager.findFragmentById(CONTAINER_ID)
            when {
                // TalkgroupFragment goes back to the radio screen only on narrow screens; in wide
                // mode with beta on it is itself the default screen, so Back there moves the task
                // to the background.
                current is SettingsNormalFragment ||
                current is SettingsMiniFragment ||
                current is ChannelListFragment ||
                current is com.norritec.dvs.ui.OnlineFragment ||
                current is com.norritec.dvs.ui.PetaFragment ||
                (current is TalkgroupFragment &&
                    !com.norritec.dvs.ui.isWideScreenMode(this@MainActivity)) -> goToRadioScreen()
                // The Mini talkgroup screen asks about powering off instead of leaving.
                current is RadioMiniTgFragment -> current.askPowerOff()
                else -> moveTaskToBack(true)
            }
        }

        // Sync database operator dari jaringan (background, tidak blocking UI).
        if (autoSyncDb) {
            com.norritec.dvs.data.UserDatabase.syncFromNetwork(this) { result ->
                if (result.success) {
                    ChannelStorage.markFirstLaunchDbSynced(this)
                }
            }
        }
    }

    /**
     * Picks the home screen. Mini: RadioMiniFragment when classicMini is set, else
     * RadioMiniTgFragment. Otherwise classicRadio gives RadioFragment. Otherwise wide mode gives
     * TalkgroupFragment with beta on, or RadioFragment without. Otherwise ChannelHomeFragment.
     */
    fun defaultRadioFragment(): Fragment =
        if (isMiniScreenMode(this)) {
            if (TalkgroupRepository.classicMini(this)) RadioMiniFragment() else RadioMiniTgFragment()
        } else if (TalkgroupRepository.classicRadio(this)) {
            RadioFragment()
        } else if (isWideScreenMode(this)) {
            if (TalkgroupRepository.betaEnabled(this)) TalkgroupFragment() else RadioFragment()
        } else {
            ChannelHomeFragment()
        }

    /**
     * Builds the container and the footer, fills navTabs, hooks the step-mode listener and sets
     * the footer visibility. It must run before any showFragment, because showFragment uses
     * navTabs and navRadioBtn.
     */
    private fun buildRootLayout(): LinearLayout {
        val dp = com.norritec.dvs.ui.effectiveDensity(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(com.norritec.dvs.ui.Tema.c("#12141A"))
        }

        // Height 0 with weight 1 makes the container take all the height the footer leaves.
        fragmentContainer = FrameLayout(this).apply {
            id = CONTAINER_ID
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }
        root.addView(fragmentContainer)

        // Footer dengan garis pembatas tipis di atas.
        val navBarBackground = LayerDrawable(arrayOf<Drawable>(
            ColorDrawable(com.norritec.dvs.ui.Tema.border()),
            ColorDrawable(if (com.norritec.dvs.ui.Tema.isLight()) Color.WHITE else Color.parseColor("#101827"))
        ))
        // At density 0.75 the inset is 0.75, toInt gives 0, and coerceAtLeast raises it to 1 px so
        // the line never disappears.
        navBarBackground.setLayerInset(1, 0, (1 * dp).toInt().coerceAtLeast(1), 0, 0)

        val navBarLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = navBarBackground
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, navBarHeightPx(dp)
            )
        }
        navBar = navBarLayout

        // The Channel tab always opens the default radio screen for the current mode.
        val chTab = makeNavTab(R.drawable.ic_tab_channel, "Channel") { showFragment(defaultRadioFragment(), navRadioBtn) }
        navRadioBtn = chTab
        navChannelBtn = chTab
        // The destination is decided at click time with the same test that refreshTalkgroupTab
        // uses for the label, so the label and the target agree.
        navTalkgroupBtn = makeNavTab(R.drawable.ic_tab_talkgroup, "Talkgroup") {
            if (modeTabTalkgroup()) showFragment(TalkgroupFragment(), navTalkgroupBtn)
            else showFragment(ChannelListFragment(), navTalkgroupBtn)
        }
        navOnlineBtn = makeNavTab(R.drawable.ic_tab_online, "Online") { showFragment(OnlineFragment(), navOnlineBtn) }
        navSettingsBtn = makeNavTab(R.drawable.ic_tab_profil, "Profil") {
            val fragment = if (isMiniScreenMode(this)) SettingsMiniFragment() else SettingsNormalFragment()
            showFragment(fragment, navSettingsBtn)
        }
        // Cleared first so rebuilding the root layout does not leave views from an earlier build
        // in the list that showFragment repaints.
        navTabs.clear()
        navTabs.add(chTab)
        navTabs.add(navTalkgroupBtn)
        navTabs.add(navOnlineBtn)
        navTabs.add(navSettingsBtn)
        // isFocusableInTouchMode is turned off here, overriding makeNavTab, so a touch clicks the
        // tab at once instead of first only focusing it; D-pad focus still works.
        for (btn in navTabs) {
            btn.isFocusable = true
            btn.isFocusableInTouchMode = false
            // Width 0 with weight 1 gives each of the four tabs an equal quarter of the footer.
            navBar!!.addView(btn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        root.addView(navBar)

        // Sets the second tab's icon and label before anything is shown.
        refreshTalkgroupTab()
        // Perbarui tab Talkgroup saat mode langkah berubah.
        com.norritec.dvs.data.TalkgroupRepository.onStepModeChange = {
            runOnUiThread { if (!isFinishing) refreshTalkgroupTab() }
        }
        applyFooterVisibility(true)
        return root
    }

    // Footer disembunyikan di mode Mini dan saat peta layar penuh.
    fun applyFooterVisibility(show: Boolean) {
        // Visibility follows petaPenuh and the screen mode: shown only when neither the
        // full-screen map nor Mini mode is active.
        val bar = navBar ?: return
        bar.visibility = if (!petaPenuh && !isMiniScreenMode(this)) View.VISIBLE
        else View.GONE
    }

    // Tinggi footer: 60 dp, atau sepersepuluhnya di mode Mini.
    private fun navBarHeightPx(density: Float): Int {
        // Example: 60 dp at density 2.0 is 120 px; in Mini mode it is 6 dp, or 12 px, although
        // applyFooterVisibility hides the footer in Mini anyway.
        val fullHeightDp = 60f
        return ((if (isMiniScreenMode(this)) 0.1f * fullHeightDp else fullHeightDp) * density).toInt()
    }

    /**
     * The footer tabs in display order; showFragment repaints them and wireFooterFocusUp rewires
     * them.
     */
    private val navTabs = mutableListOf<LinearLayout>()

    /** Tombol navigasi ikon saja dengan sudut membulat dan bingkai saat fokus. */
    private fun makeNavButton(iconRes: Int, onClick: () -> Unit): LinearLayout {
        val dp = com.norritec.dvs.ui.effectiveDensity(this)
        return LinearLayout(this).apply {
            background = roundedRect(INACTIVE_NAV, 10 * dp)
            id = View.generateViewId()
            isFocusable = true
            isFocusableInTouchMode = true
            setOnClickListener { onClick() }
            val radius = 10f * dp
            // Border width in px for the focused state; the radius matches the initial rounded
            // background.
            val borderW = (3f * dp).toInt()

            // Latar mengikuti status aktif; bingkai hanya saat fokus.
            setOnFocusChangeListener { v, hasFocus ->
                val bgColor = if (v.tag == "active") ACTIVE_NAV else INACTIVE_NAV
                v.background = roundedRect(bgColor, radius,
                    if (hasFocus) borderW else 0,
                    FOCUS_BORDER_COLOR)
            }

            val image = ImageView(this@MainActivity).apply {
                setImageResource(iconRes)
                scaleType = ImageView.ScaleType.FIT_CENTER
                val pad = (12 * dp).toInt()
                setPadding(pad, pad, pad, pad)
            }
            addView(image, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT))
        }
    }

    /** Tab footer: ikon di atas label. */
    private fun makeNavTab(iconRes: Int, label: String, onClick: () -> Unit): LinearLayout {
        val dp = com.norritec.dvs.ui.effectiveDensity(this)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            id = View.generateViewId()
            isFocusable = true
            isFocusableInTouchMode = true
            contentDescription = label
            setOnClickListener { onClick() }
            // The active state is read from the tag that showFragment writes, so focus moves
            // repaint without changing which tab is selected.
            setOnFocusChangeListener { v, hasFocus ->
                val btn = v as LinearLayout
                paintNavTab(btn, btn.tag == "active", hasFocus)
            }
            addView(
                ImageView(this@MainActivity).apply {
                    setImageResource(iconRes)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }, LinearLayout.LayoutParams((22 * dp).toInt(), (22 * dp).toInt())
            )
            addView(
                TextView(this@MainActivity).apply {
                    text = label
                    textSize = 11.5f
                    gravity = Gravity.CENTER
                    maxLines = 1
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (2 * dp).toInt() }
            )
            // Starts inactive and unfocused; showFragment paints the real state later.
            paintNavTab(this, false, false)
        }
    }

    /** Warnai ikon+label tab (aksen saat aktif) dan bingkai saat fokus. */
    private fun paintNavTab(tab: LinearLayout, active: Boolean, focused: Boolean) {
        val dp = com.norritec.dvs.ui.effectiveDensity(this)
        val fg = if (active) com.norritec.dvs.ui.Tema.accent() else com.norritec.dvs.ui.Tema.muted()
        (tab.getChildAt(0) as? ImageView)?.setColorFilter(fg)
        (tab.getChildAt(1) as? TextView)?.let {
            it.setTextColor(fg)
            it.setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
        }
        tab.background = if (focused)
            roundedRect(0, 10 * dp, (3f * dp).toInt(), FOCUS_BORDER_COLOR) else null
    }

    /** Arahkan fokus "atas" semua tab footer ke view yang diberikan. */
    fun wireFooterFocusUp(fromViewId: Int) {
        navTabs.forEach { it.nextFocusUpId = fromViewId }
    }

    /**
     * Deletes files in the app-specific external directory whose lowercase names start with either
     * prefix and end with ".apk". It does nothing when that directory is unavailable, and any
     * error is ignored.
     */
    private fun cleanupOldUpdateApks() {
        try {
            val downloadDir = getExternalFilesDir(null) ?: return
            downloadDir.listFiles { file ->
                file.isFile && (file.name.lowercase().startsWith("norritec-v") ||
                    file.name.lowercase().startsWith("diva-v")) &&
                    file.name.lowercase().endsWith(".apk")
            }?.forEach { it.delete() }
        } catch (_: Exception) { }
    }

    // Kembali ke tab Channel dengan layar radio bawaan.
    fun goToRadioScreen() {
        showFragment(defaultRadioFragment(), navRadioBtn)
    }

    /**
     * Does exactly what goToRadioScreen does.
     */
    fun goToRadioScreenAuto() {
        goToRadioScreen()
    }

    // ─── GERBANG AKUN (pertama-buka) ───
    private fun mulaiPemeriksaanAkun() {
        // Sudah ada akun terverifikasi: pakai profil itu dan buka radio.
        if (com.norritec.dvs.data.AkunVerifikasi.anyVerified(this)) {
            ChannelRepository.removeGuest()
            val vidx = ChannelRepository.profiles.indexOfFirst {
                com.norritec.dvs.data.AkunVerifikasi.isVerified(this, it)
            }
            // Stays -1 when no profile matches, and the active profile is then left unchanged.
            if (vidx >= 0) ChannelRepository.setActiveProfile(vidx)
            bukaRadioNormal()
            return
        }
        // Ada profil selain profil tamu?
        val punyaSendiri = ChannelRepository.profiles.any {
            !com.norritec.dvs.data.AkunVerifikasi.isGuest(it.callsign)
        }
        // With only guest profiles: trials used up shows the gate; at least one trial used resumes
        // trial mode; no trial used yet also shows the gate.
        if (!punyaSendiri) {
            if (com.norritec.dvs.data.AkunVerifikasi.cobaHabis(this)) {
                tampilGateTamu()
            } else if (com.norritec.dvs.data.AkunVerifikasi.cobaDipakai(this) >= 1) {
                cobaAplikasi()
            } else {
                tampilGateTamu()
            }
            return
        }
        // Ada profil sendiri: periksa ke server dulu.
        val cek = android.app.AlertDialog.Builder(this)
            .setMessage("Memeriksa akun Anda di server…")
            .setCancelable(false).show()
        // dismiss is wrapped because the window may already be gone when the result arrives.
        fun tutup() {
            try { cek.dismiss() } catch (_: Exception) {}
        }

        com.norritec.dvs.data.AkunVerifikasi.verifyAll(this) { lolos, offline ->
            if (isFinishing || isDestroyed) { tutup(); return@verifyAll }
            tutup()
            when {
                lolos -> {
                    ChannelRepository.removeGuest()
                    val vidx = ChannelRepository.profiles.indexOfFirst {
                        com.norritec.dvs.data.AkunVerifikasi.isVerified(this, it)
                    }
                    if (vidx >= 0) ChannelRepository.setActiveProfile(vidx)
                    bukaRadioNormal()
                }
                // The server could not be reached: the user gets in without a result;
                // sesiDiizinkan is still set by bukaRadioNormal.
                offline -> {
                    android.widget.Toast.makeText(this,
                        "Server belum bisa dihubungi -- akun diperiksa lagi saat aplikasi dibuka berikutnya.",
                        android.widget.Toast.LENGTH_LONG).show()
                    bukaRadioNormal()
                }
                else -> {
                    tampilGateTamu()
                }
            }
        }
    }

    /**
     * Setting sesiDiizinkan makes later proceedWithStartup calls in this process skip the gate.
     */
    private fun bukaRadioNormal() {
        com.norritec.dvs.data.AkunVerifikasi.sesiDiizinkan = true
        showFragment(defaultRadioFragment(), navRadioBtn)
    }

    /**
     * The callbacks are passed in the order: verified, close app, try the app.
     */
    private fun tampilGateTamu() {
        com.norritec.dvs.ui.ProfileManagerDialog.showGate(
            this,
            { bukaSetelahVerifikasi() },
            { keluarTuntas() },
            { cobaAplikasi() }
        )
    }

    /**
     * ke is the number of the trial session that was started and habis reports that trials are
     * used up. An exhausted trial removes the guest profile and shows the gate again. The toast
     * shows ke out of 3.
     */
    private fun cobaAplikasi() {
        com.norritec.dvs.data.AkunVerifikasi.pakaiSesiCoba(this) { ke, habis ->
            if (isFinishing || isDestroyed) return@pakaiSesiCoba
            if (habis) {
                ChannelRepository.removeGuest()
                tampilGateTamu()
                return@pakaiSesiCoba
            }
            // If the returned index is negative, the active profile is not changed and the label
            // falls back to "Tamu".
            val gi = ChannelRepository.setGuestProfile(this)
            if (gi >= 0) ChannelRepository.setActiveProfile(gi)
            val gc = ChannelRepository.profiles.getOrNull(gi)?.callsign ?: "Tamu"
            // Only the first trial session chooses a start channel; later sessions keep the last
            // front channel.
            if (ke == 1) {
                // Sesi coba pertama dimulai di TG555 (bukan lewat gateway).
                val ch = ChannelRepository.channels.firstOrNull {
                    // Prefers a direct (non-gateway) channel on talkgroup 555, falls back to the
                    // first channel, and saves nothing when there are no channels.
                    it.talkgroup == 555 && !it.viaGateway
                } ?: ChannelRepository.channels.firstOrNull()
                // Turning off TG stepping makes modeTabTalkgroup false, so the second tab becomes
                // the channel list.
                com.norritec.dvs.data.TalkgroupRepository.saveMiniStepTg(this, false)
                if (ch != null) ChannelStorage.saveLastFront(this, ch)
            }
            bukaRadioNormal()
            android.widget.Toast.makeText(this,
                "Mode Coba $gc ($ke/3) — masuk TG555.",
                android.widget.Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Runs after the gate reports a verified account. It disconnects the old sessions, drops the
     * guest profile, activates the first verified profile, moves channels over to it and opens the
     * radio on the talkgroup 555 channel.
     */
    private fun bukaSetelahVerifikasi() {
        com.norritec.dvs.data.AkunVerifikasi.sesiDiizinkan = true
        // Putus sesi profil lama sebelum berganti profil.
        try {
            // The disconnect runs before any profile is changed; any failure is ignored so the
            // switch still goes ahead.
            when (val s = radioService) {
                is com.norritec.dvs.service.RadioServiceNormal -> s.disconnectAll()
                is com.norritec.dvs.service.RadioServiceMini   -> s.disconnectAll()
                else -> {}
            }
        } catch (_: Exception) {}
        ChannelRepository.removeGuest()
        val vidx = ChannelRepository.profiles.indexOfFirst {
            com.norritec.dvs.data.AkunVerifikasi.isVerified(this, it)
        }
        if (vidx >= 0) {
            ChannelRepository.setActiveProfile(vidx)
            // Channel yang profilnya tidak ada/tidak terverifikasi dipindah ke profil terverifikasi.
            ChannelRepository.channels.forEachIndexed { i, ch ->
                val cprof = ChannelRepository.profiles.getOrNull(ch.profileIndex)
                if (cprof == null || !com.norritec.dvs.data.AkunVerifikasi.isVerified(this, cprof)) {
                    ChannelRepository.updateChannel(i, ch.copy(profileIndex = vidx))
                }
            }
        }
        // Same start-channel choice as the first trial session.
        val ch = ChannelRepository.channels.firstOrNull {
            it.talkgroup == 555 && !it.viaGateway
        } ?: ChannelRepository.channels.firstOrNull()
        com.norritec.dvs.data.TalkgroupRepository.saveMiniStepTg(this, false)
        if (ch != null) ChannelStorage.saveLastFront(this, ch)
        showFragment(defaultRadioFragment(), navRadioBtn)
    }

    // "Tutup app" on the gate screen and the radio screen's power button: disconnect, stop the
    // service, then kill the process.
    fun keluarTuntas() {
        try {
            when (val s = radioService) {
                is com.norritec.dvs.service.RadioServiceNormal -> s.disconnectAll()
                is com.norritec.dvs.service.RadioServiceMini   -> s.disconnectAll()
                else -> {}
            }
        } catch (_: Exception) {}
        try { stopService(android.content.Intent(this, com.norritec.dvs.service.RadioServiceNormal::class.java)) } catch (_: Exception) {}
        try { stopService(android.content.Intent(this, com.norritec.dvs.service.RadioServiceMini::class.java)) } catch (_: Exception) {}
        finishAndRemoveTask()
        Handler(Looper.getMainLooper()).postDelayed(
            { android.os.Process.killProcess(android.os.Process.myPid()) }, 400
        )
    }

    /**
     * Central navigation. The order is: orientation, service binding, tab repaint, footer,
     * fragment replace, then an optional immediate service hand-off. activeBtn is compared by
     * identity, so it must be one of the views in navTabs for a tab to show as active.
     */
    fun showFragment(fragment: Fragment, activeBtn: View) {
        applyScreenOrientationLock()
        // Returns at once when a service of the right mode is already bound; otherwise it starts
        // and binds one, for example after a switch into or out of Mini mode.
        bindRadioService()
        for (b in navTabs) {
            val isAct = b === activeBtn
            // The tag string is the shared active marker read by the focus listeners and
            // refreshTalkgroupTab.
            b.tag = if (isAct) "active" else "inactive"
            paintNavTab(b, isAct, b.isFocused)
        }
        petaPenuh = (fragment is com.norritec.dvs.ui.PetaFragment)
        applyFooterVisibility(true)
        // commit is asynchronous, so without the block below the new fragment would not be
        // attached yet when the service is handed out. State loss is allowed because a startup
        // sync or account check may finish after the user has left with Home.
        supportFragmentManager.beginTransaction()
            .replace(CONTAINER_ID, fragment)
            .commitAllowingStateLoss()
        // Servis sudah terikat: jalankan transaksi sekarang agar fragmen baru
        // langsung menerima servisnya.
        if (serviceBound) {
            supportFragmentManager.executePendingTransactions()
            notifyCurrentFragmentServiceReady()
        }
    }

    /**
     * Hands the bound service to the current fragment if it implements ServiceAware. It is called
     * from showFragment when already bound, and from wireCommonCallbacks when the binding
     * completes later.
     */
    private fun notifyCurrentFragmentServiceReady() {
        val svc = radioService ?: return
        (supportFragmentManager.findFragmentById(CONTAINER_ID) as? com.norritec.dvs.ui.ServiceAware)
            ?.onServiceReady(svc)
    }

    // Update config PTT tanpa restart.
    fun updatePttKeyCode(keyCode: Int) {
        // Changes only the in-memory key used by dispatchKeyEvent.
        pttKeyCode = keyCode
    }

    // Penangkap tombol berikutnya (mis. saat memilih tombol PTT); sekali pakai.
    var keyCaptureCallback: ((Int) -> Unit)? = null
        set(value) {
            field = value
            PttBridge.capturing = value != null
            PttBridge.captureCallback = if (value == null) null else { keyCode ->
                keyCaptureCallback?.let { keyCaptureCallback = null; it(keyCode) }
            }
        }

    // Dialog menerima tombol sendiri; teruskan tombol PTT ke jalur aktivitas.
    fun handlePttKeyFromDialog(event: KeyEvent): Boolean {
        // Only DOWN and UP of the configured key are re-dispatched; anything else goes back to the
        // dialog.
        if (pttKeyCode == -1 || event.keyCode != pttKeyCode) return false
        return when (event.action) {
            KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP -> dispatchKeyEvent(event)
            else -> false
        }
    }

    /**
     * Order matters: capture first, then the PTT key (before the key lock, so PTT works while
     * locked), then the Mini key lock, then lanjutkanKey. Only events with repeatCount 0 are
     * logged.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.repeatCount == 0) {
            android.util.Log.d("NORRITEC-KeyEvent",
                "keyCode=${event.keyCode} action=${event.action} pttKeyCode=$pttKeyCode -- focusedView=${currentFocus?.javaClass?.simpleName}(id=${currentFocus?.id})")
        }
        // Mode tangkap tombol: tombol DOWN berikutnya diserahkan ke penangkap.
        val cap = keyCaptureCallback
        if (cap != null && event.action == KeyEvent.ACTION_DOWN) {
            // Records the scan code and a description of the captured DOWN in PttBridge before
            // handing over the key code.
            PttBridge.lastCaptureScan = event.scanCode
            PttBridge.lastCaptureInfo =
                com.norritec.dvs.input.DialStepper.describe(event)
            keyCaptureCallback = null
            cap(event.keyCode)
            return true
        }
        // Tombol PTT khusus.
        if (pttKeyCode != -1 && event.keyCode == pttKeyCode) {
            if (event.repeatCount == 0)
                android.util.Log.d("NORRITEC-MediaBtn",
                    "dispatchKeyEvent (jalur Activity) -- keyCode=${event.keyCode} action=${event.action}")
            when (event.action) {
                // Cancels any pending release, then triggers only on the first logical press;
                // every PTT DOWN is consumed.
                KeyEvent.ACTION_DOWN -> {
                    pendingPttRelease?.let { pttDebounceHandler.removeCallbacks(it) }
                    pendingPttRelease = null
                    if (!pttHeldLogical) {
                        pttHeldLogical = true
                        // The second argument tells PttBridge whether this DOWN is an auto-repeat.
                        PttBridge.trigger(true, event.repeatCount != 0, radioService)
                    }
                    return true
                }
                // The release is delayed by PTT_DEBOUNCE_MS and clears pttHeldLogical only when it
                // actually runs.
                KeyEvent.ACTION_UP -> {
                    val release = Runnable {
                        pttHeldLogical = false
                        PttBridge.trigger(false, false, radioService)
                        pendingPttRelease = null
                    }
                    pendingPttRelease = release
                    pttDebounceHandler.postDelayed(release, PTT_DEBOUNCE_MS)
                    return true
                }
            }
        }
        // Kunci tombol hanya berlaku di mode Mini.
        if (isMiniScreenMode(this)) {
            keylockFilter(event)?.let { return it }
        } else if (keyLocked) {
            keyLocked = false
        }
        return lanjutkanKey(event)
    }

    // Tombol dial/joystik, lalu handler tombol fragmen, lalu jalur bawaan.
    private fun lanjutkanKey(event: KeyEvent): Boolean {
        val dialDir = DialStepper.direction(this, event)
        if (dialDir != 0) {
            val frag = supportFragmentManager.findFragmentById(CONTAINER_ID)
            val diSetting = frag is SettingsNormalFragment || frag is SettingsMiniFragment
            if (!diSetting) {
                // Only the first DOWN steps; later repeats and the UP are still consumed, so they
                // never reach the fragment or the default handling.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    if (dialDir == DialStepper.AMBIGU) {
                        DialStepper.toastAmbigu(this, event)
                    } else {
                        val handled = (frag as? DialHandler)?.onDial(dialDir) ?: false
                        if (!handled) DialStepper.step(this, radioService, dialDir)
                    }
                }
                return true
            }
        }

        // Fragments that implement MiniKeyHandler get the key before the default dispatch and can
        // consume it.
        val handler = supportFragmentManager.findFragmentById(CONTAINER_ID) as? MiniKeyHandler
        if (handler != null && handler.onMiniKey(event)) return true

        return super.dispatchKeyEvent(event)
    }

    private fun isOkKey(code: Int) = code == KeyEvent.KEYCODE_DPAD_CENTER ||
        code == KeyEvent.KEYCODE_ENTER ||
        code == KeyEvent.KEYCODE_NUMPAD_ENTER

    // True bila tekan lama OK sudah memicu pergantian kunci.
    private var okLongDone = false

    // true/false = event sudah ditangani; null = teruskan ke jalur biasa.
    private fun keylockFilter(event: KeyEvent): Boolean? {
        val ok = isOkKey(event.keyCode)
        if (ok) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    if (event.repeatCount == 0) {
                        // A copy is kept so the stored DOWN can be replayed later without relying
                        // on the original event object after dispatch returns.
                        okDownEvent = KeyEvent(event)
                        okLongDone = false
                        keylockHandler.removeCallbacks(okLongRunnable)
                        keylockHandler.postDelayed(okLongRunnable, KEYLOCK_LONG_MS)
                    }
                    // Every OK DOWN, including repeats, is consumed here; the press reaches the
                    // screen only through the replay on UP.
                    return true
                }
                KeyEvent.ACTION_UP -> {
                    keylockHandler.removeCallbacks(okLongRunnable)
                    val down = okDownEvent
                    okDownEvent = null
                    if (okLongDone) { okLongDone = false; return true }
                    // Tekan pendek: diblokir saat terkunci, selain itu DOWN
                    // yang tertahan diteruskan bersama UP-nya.
                    if (keyLocked) { tampilkanTerkunci(); return true }
                    down?.let { lanjutkanKey(it) }
                    return lanjutkanKey(event)
                }
                else -> return true
            }
        }
        // Tombol volume selalu lolos.
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
        ) {
            return null
        }
        // While locked, every other key is consumed; only its first DOWN triggers the throttled
        // notice.
        if (keyLocked) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) tampilkanTerkunci()
            return true
        }
        return null
    }

    /**
     * elapsedRealtime of the last lock notice; 0 lets the first one through.
     */
    private var lastLockToast = 0L

    private fun tampilkanTerkunci() {
        val now = android.os.SystemClock.elapsedRealtime()
        // Example: notices at 0 s and 1.5 s show only the first; one at 2.1 s shows again.
        if (now - lastLockToast < 2000L) return
        lastLockToast = now
        android.widget.Toast.makeText(this,
            "🔒 Tombol terkunci. Tekan lama OK untuk membuka.",
            android.widget.Toast.LENGTH_SHORT).show()
    }

    // Salinan event DOWN tombol OK, diteruskan saat UP bila bukan tekan lama.
    private var okDownEvent: KeyEvent? = null
    /**
     * Starts the service before binding so it keeps running as a started foreground service after
     * onStop unbinds. If the screen mode has changed, the old binding is dropped first.
     */
    private fun bindRadioService() {
        val wantMini = isMiniScreenMode(this)
        if (boundMiniMode == wantMini && serviceBound) return
        if (serviceBound) {
            // Mode layar berubah: lepas ikatan servis lama dulu.
            unbindService(if (boundMiniMode == true) serviceConnectionMini else serviceConnectionNormal)
            serviceBound = false
            // Cleared at once because the old connection gets no disconnect callback after
            // unbindService.
            radioService = null
        }
        // Recorded before the connection completes, so the right connection object is chosen by
        // the next unbind.
        boundMiniMode = wantMini
        val svcIntent = android.content.Intent(this,
            if (wantMini) RadioServiceMini::class.java else RadioServiceNormal::class.java)

        androidx.core.content.ContextCompat.startForegroundService(this, svcIntent)
        bindService(svcIntent,
            if (wantMini) serviceConnectionMini else serviceConnectionNormal,
            android.content.Context.BIND_AUTO_CREATE)
    }

    override fun onStart() {
        super.onStart()
        // Pairs with the unbind in onStop, so every return to the foreground binds again.
        bindRadioService()
    }

    override fun onDestroy() {
        // Removes the step-mode listener installed in buildRootLayout, which would otherwise keep
        // pointing at this finished activity.
        com.norritec.dvs.data.TalkgroupRepository.onStepModeChange = null
        // Lepas callback retry sync yang masih terpasang.
        dbSyncNetworkCallback?.let {
            try {
                (getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
                    as? android.net.ConnectivityManager)?.unregisterNetworkCallback(it)
            } catch (_: Exception) {}
        }
        dbSyncNetworkCallback = null
        super.onDestroy()
    }
}
