/*
 * Keeps a second, listen-only voice connection to one extra channel next to the main one, and
 * stores the chosen channel and on/off switch in shared preferences so they come back at startup.
 * Every public entry point ends in startClient or stopClient, which swap a single bridge client
 * under a lock. Client callbacks turn registration status into a base state. Voice frames pass the
 * shared gate before being scaled and queued to the main playback path. The UI state adds an RX
 * overlay derived from the gate's audibility, and every change is announced through onChange on
 * the main thread.
 */
package com.norritec.dvs.service

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.norritec.dvs.audio.AudioConstants
import com.norritec.dvs.data.ChannelProfile
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.QsoLog
import com.norritec.dvs.data.ServerProtocol
import com.norritec.dvs.data.TalkgroupRepository
import com.norritec.dvs.data.UserDatabase
import com.norritec.dvs.protocol.NorritecBridgeClientNormal
import com.norritec.dvs.protocol.NorritecBridgeProtocol
import com.norritec.dvs.util.ConnectionEventLogger
import org.json.JSONObject

/**
 * Monitor M2 mode NORMAL: mendengarkan SATU channel tambahan lewat jalur
 * norritec_bridge di samping M1. Frame suara M2 diputar lewat pipa playback
 * utama setelah disaring [M2Gate].
 *
 * Bila channel M2 sama jalurnya dengan M1, listener M2 tidak dijalankan.
 */
class MonitorM2Normal(
    private val context: Context,
    /** Gerbang siaran bersama (status audible, prioritas, level M2). */
    private val gate: M2Gate,
    /** Profil channel M1 yang sedang aktif (null bila belum ada). */
    private val m1Profile: () -> ChannelProfile?,
    /** Guard jalur M2 (mengembalikan pesan gagal, null bila boleh). */
    private val validate: (ChannelProfile) -> String?,
    /** Antrekan PCM-16 ke pipa playback utama. */
    private val enqueue: (ByteArray) -> Unit,
    private val ensurePlayback: () -> Unit,
    private val prefsName: String = PREFS,
    /** Auto-default channel index 1 saat pertama kali. */
    private val autoDefault: Boolean = true,
) {
    /** Status untuk UI. */
    enum class State { OFF, CONNECTING, STANDBY, RX, ERROR }

    /**
     * Main-looper handler: it runs change notifications, delayed reconnects and the RX refresh, so
     * onChange never runs on the connect or network threads.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Guards client and clientProfile as a pair. Callbacks test client == dc under it, which makes
     * events from a replaced or stopped client do nothing.
     */
    private val lock = Any()
    /**
     * At most one client is live; startClient always stops the previous one before creating
     * another.
     */
    private var client: NorritecBridgeClientNormal? = null
    /**
     * Profile the live client was built from; refresh compares it with resolvedProfile to decide
     * whether to reconnect.
     */
    private var clientProfile: ChannelProfile? = null
    /**
     * Set on the first played frame so the UI is notified once per burst rather than on every
     * frame; cleared by stopClient, onCut and refreshRx.
     */
    @Volatile private var rxShown = false

    /**
     * Connection state written only through setBase; the state getter may report RX on top of
     * STANDBY.
     */
    @Volatile private var baseState: State = State.OFF
    /**
     * Written together with baseState, so any setBase call without a message clears an earlier
     * one.
     */
    @Volatile var message: String? = null
        private set

    @Volatile var enabled: Boolean = false
        private set
    @Volatile var profile: ChannelProfile? = null
        private set
    /** Listener perubahan status (dipanggil di main thread). */
    var onChange: (() -> Unit)? = null

    /** Keterangan singkat keadaan monitor untuk UI. */
    @Volatile var detail: String = "belum dijalankan"
        private set

    /** Mode Connect M2 (persisten): true = jalur Talkgroup. Default mengikuti
     *  viaGateway profil M2. */
    var tgMode: Boolean
        get() = prefs().getBoolean(KEY_MODE, profile?.viaGateway == true)
        set(v) { prefs().edit().putBoolean(KEY_MODE, v).apply() }

    /** Status efektif untuk UI + gate (standby → rx saat frame terdengar). */
    val state: State
        get() = if (baseState == State.STANDBY &&
            gate.isM2Audible(SystemClock.elapsedRealtime())) State.RX
        else baseState

    /**
     * Opened from the application context on every call, so the same file is used whatever Context
     * was passed in; the name defaults to PREFS.
     */
    private fun prefs(): SharedPreferences =
        context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * Posts instead of calling directly, so the listener always runs on the main thread. The
     * listener is read when the post runs, so one set later still gets the event.
     */
    private fun notifyChange() { main.post { onChange?.invoke() } }

    /** Bawa monitor ke keadaan diam; sebabnya dicatat di [detail] dan log. */
    private fun silent(reason: String) {
        // Silencing only changes detail and state; it does not close a connection, which is why
        // callers that need one closed call stopClient first.
        detail = reason
        try {
            // A logging failure is swallowed so the state change below always happens.
            ConnectionEventLogger.log(context.applicationContext, "[M2] diam: $reason")
        } catch (_: Exception) {}
        setBase(State.OFF)
    }

    private fun setBase(state: State, msg: String? = null) {
        baseState = state
        message = msg
        notifyChange()
    }

    /** Pulihkan profil & status monitor dari prefs. */
    fun restore() {
        // Missing or unreadable JSON gives a null profile, which forces enabled to false even when
        // the stored flag is true.
        profile = fromJson(prefs().getString(KEY_PROFILE, null))
        enabled = prefs().getBoolean(KEY_ENABLED, false) && profile != null
        // With auto-default off and no init mark, nothing starts; the UI is only refreshed.
        if (!autoDefault && !prefs().contains(KEY_INIT)) {
            notifyChange()
            return
        }
        when {
            // First run: once the user database is ready, the second channel in the list becomes
            // M2; a stored enabled flag reconnects only after that readiness too.
            !prefs().contains(KEY_INIT) -> UserDatabase.runWhenReady { applyDefault() }
            enabled -> UserDatabase.runWhenReady { startClient() }
            else -> notifyChange()
        }
    }

    /** Pertama kali: pakai channel index 1 sebagai M2 lalu nyalakan monitor. */
    private fun applyDefault() {
        // With fewer than two channels it returns before writing the init mark, so the next
        // restore tries again.
        val def = ChannelRepository.channels.getOrNull(1) ?: return
        // The mark is written before starting so later restores keep whatever the user chose
        // afterwards.
        prefs().edit().putBoolean(KEY_INIT, true).apply()
        profile = def
        prefs().edit().putString(KEY_PROFILE, toJson(def)).putBoolean(KEY_ENABLED, true).apply()
        enabled = true
        startClient()
    }

    /** Pilih/ganti channel monitor. Reset gate (sesi percakapan lama mati). */
    fun setProfile(p: ChannelProfile?) {
        // User sengaja memilih (atau menghapus) M2 → init tertempa.
        prefs().edit().putBoolean(KEY_INIT, true).apply()
        profile = p
        // null → hapus profil M2 dari prefs
        prefs().edit().apply {
            if (p != null) putString(KEY_PROFILE, toJson(p)) else remove(KEY_PROFILE)
        }.apply()
        // Clearing the profile also turns the monitor off persistently, keeping the rule that
        // enabled implies a profile.
        if (p == null) {
            // tanpa profil tak ada yang boleh menyala
            enabled = false
            prefs().edit().putBoolean(KEY_ENABLED, false).apply()
        }
        // Gate reset comes before starting or stopping, so audibility from the previous channel
        // cannot leak into the new one.
        gate.resetM2()
        if (enabled) startClient() else {
            stopClient()
            setBase(State.OFF)
        }
    }

    fun setEnabled(on: Boolean) {
        // Turning on without a profile only shows a message; enabled and the stored flag stay
        // unchanged.
        if (on && profile == null) {
            setBase(State.OFF, "Pilih channel M2 dulu.")
            return
        }
        enabled = on
        prefs().edit().putBoolean(KEY_ENABLED, on).apply()
        gate.resetM2()
        if (on) startClient() else {
            stopClient()
            setBase(State.OFF)
        }
    }

    /** M1 pindah channel — M2 yang sejalur dengan M1 dihentikan, yang berbeda dinyalakan. */
    fun onM1ProfileChanged() {
        if (!enabled) return
        // samePath is false when either side is null, so an absent M1 never counts as a duplicate.
        val dup = samePath(profile, m1Profile())
        val running = synchronized(lock) { client != null }
        when {
            dup && running -> {
                stopClient()
                silent("sama dengan M1")
            }
            !dup && !running -> startClient()
        }
    }

    /** Hentikan sambungan M2 sementara (status CONNECTING). */
    fun pauseForSwap() {
        // Clearing the client makes any pending delayed reconnect for the old client a no-op; the
        // state stays CONNECTING until another call starts a client.
        stopClient()
        gate.resetM2()
        setBase(State.CONNECTING)
    }

    /**
     * Only drops the connection; enabled, the profile and stored preferences are kept for the next
     * restore.
     */
    fun shutdown() = stopClient()

    /** Profil yang berlaku sekarang: channel dari daftar yang sejalur bila ada,
     *  selain itu profil tersimpan. */
    val resolvedProfile: ChannelProfile?
        get() = profile?.let { p ->
            ChannelRepository.channels.firstOrNull { samePath(it, p) } ?: p
        }

    /** Sambung ulang bila profil sambungan hidup tidak cocok dengan yang berlaku. */
    fun refresh() {
        if (!enabled) return
        val want = resolvedProfile ?: return
        val cur = synchronized(lock) { clientProfile }
        // Uses equals on ChannelProfile; a mismatch reconnects once the user database is ready.
        if (cur != want) UserDatabase.runWhenReady { startClient() }
    }

    // ─── Klien bridge (voice-listen) ──────────────────────────────

    private fun startClient() {
        // Checks run in order: protocol, duplicate of M1, external validator, operator profile;
        // the first failure silences the monitor with its reason.
        stopClient()
        // resolvedProfile prefers the list entry on the same path, so edits to that entry's other
        // fields (name, slot, gateway flag) take effect here.
        val p = resolvedProfile ?: return
        if (!enabled) return
        if (p.protocol != ServerProtocol.NORRITEC_BRIDGE) {
            silent("bukan jalur norritec_bridge")
            return
        }
        if (samePath(p, m1Profile())) {
            silent("sama dengan M1 (${p.name})")
            return
        }
        validate(p)?.let { silent(it); return }
        // Supplies the DMR ID, password and callsign used to log in.
        val up = ChannelRepository.profileFor(p)
        if (up == null) { silent("profil operator kosong"); return }

        // Gateway channels log in with TalkgroupRepository.loginId(norriTec, hsSuffix); direct
        // channels use the plain DMR ID.
        val dc = NorritecBridgeClientNormal(
            p.host,
            p.port,
            if (p.viaGateway) TalkgroupRepository.loginId(up.norriTec, p.hsSuffix)
            else up.norriTec,
            up.password,
            "diva-m2-v${QsoLog.PROGRAM_VERSION}",
        )
        // Status, frame and dead-connection callbacks act only while dc is still the current
        // client. When the connection dies, a restart is posted after RECONNECT_DELAY_MS if still
        // enabled.
        dc.onStatusChange = { st ->
            if (synchronized(lock) { client == dc }) when (st) {
                // On a gateway path the talkgroup and slot are requested right after registration,
                // before STANDBY is shown.
                NorritecBridgeClientNormal.RegStatus.REGISTERED -> {
                    if (p.viaGateway) {
                        dc.sendTgSet(p.talkgroup, p.dmrSlot)
                    }
                    detail = "tersambung (${p.name}, siaga)"
                    setBase(State.STANDBY)
                }
                // A disconnect shows CONNECTING because recovery relies on the dead-connection
                // callback's delayed restart.
                NorritecBridgeClientNormal.RegStatus.CONNECTING,
                NorritecBridgeClientNormal.RegStatus.LOGIN_PENDING,
                NorritecBridgeClientNormal.RegStatus.DISCONNECTED -> setBase(State.CONNECTING)
                // Rejection and silence from the server set OFF with the reason in detail.
                NorritecBridgeClientNormal.RegStatus.REJECTED -> silent("ditolak server (callsign/password/DMR ID)")
                NorritecBridgeClientNormal.RegStatus.NO_REPLY -> silent("server tidak membalas")
            }
        }
        dc.onDiagnosticEvent = { msg ->
            ConnectionEventLogger.log(context.applicationContext, "[M2 ${p.name}] $msg")
        }
        // ACK gerbang: status selain 0 dan 4 berarti TG ditolak.
        dc.onTgStatus = { ts ->
            if (synchronized(lock) { client == dc } && p.viaGateway && ts.status != NorritecBridgeProtocol.TG_OK && ts.status != NorritecBridgeProtocol.TG_UNLINKED) {
                silent(
                    "TG ${ts.tg} ditolak gerbang: " +
                        NorritecBridgeProtocol.tgStatusText(ts.status)
                )
            }
        }
        // Sambungan mati — sambung ulang sendiri setelah jeda bila klien ini masih aktif.
        dc.onConnectionDead = {
            main.postDelayed({ if (enabled && synchronized(lock) { client == dc }) startClient() }, RECONNECT_DELAY_MS)
        }
        // The client is passed along so frames arriving after a swap can be dropped.
        dc.onVoiceFrame = { pcm -> handleFrame(dc, pcm) }

        // Client and profile are published together before connect, so status callbacks fired
        // during connect already see client == dc.
        synchronized(lock) {
            client = dc
            clientProfile = p
        }
        detail = "menyambung ke ${p.name} sebagai ${up.callsign}"
        setBase(State.CONNECTING)

        // Sambungan dibuat di thread ini (bukan di main); pemutar disiapkan
        // sebelum connect().
        Thread {
            try {
                // Playback is prepared before connecting so the first frames have a pipe to go to;
                // any exception ends the thread quietly and leaves CONNECTING shown.
                ensurePlayback()
                dc.connect()
            } catch (_: Exception) {}
        }.apply { isDaemon = true; name = "M2-Connect"; start() }
    }

    /**
     * Detaches the client under the lock, then tears down the network on daemon threads so the
     * caller, often the main thread, is not blocked.
     */
    private fun stopClient() {
        val dc: NorritecBridgeClientNormal?
        val p: ChannelProfile?
        synchronized(lock) {
            dc = client
            p = clientProfile
            client = null
            clientProfile = null
        }
        if (dc == null) return
        rxShown = false
        // Gateway paths send the release on the calling thread, then wait 300 ms before
        // disconnecting so the request can be sent first.
        if (p?.viaGateway == true) {
            // Lepas TG di gerbang dulu (TG 4000) lalu putus.
            try { dc.sendTgSet(NorritecBridgeProtocol.TG_UNLINK_ID, p.dmrSlot) } catch (_: Exception) {}
            Thread {
                try { Thread.sleep(300) } catch (_: Exception) {}
                try { dc.disconnect() } catch (_: Exception) {}
            }.apply { isDaemon = true; name = "M2-Disconnect"; start() }
        } else {
            Thread {
                try { dc.disconnect() } catch (_: Exception) {}
            }.apply { isDaemon = true; name = "M2-Disconnect"; start() }
        }
    }

    private fun handleFrame(dc: NorritecBridgeClientNormal, pcm16: ByteArray) {
        // Frames are dropped when disabled or when they come from a client that is no longer
        // current.
        if (!enabled || synchronized(lock) { client != dc }) return
        val now = SystemClock.elapsedRealtime()
        // Gate memutuskan apakah frame M2 boleh diputar.
        if (!gate.onM2Frame(now)) return
        // Putar lewat pipa playback utama, diskala level M2.
        enqueue(M2Gate.scalePcm16(pcm16, gate.gain, AudioConstants.BYTE_ORDER))
        if (!rxShown) {
            rxShown = true
            // State.RX diturunkan dari audible di `state`; cukup refresh UI.
            notifyChange()
        }
        // Refresh indikator RX saat frame masih datang; padam ±500 ms hening.
        main.removeCallbacks(refreshRx)
        // Reposting on each frame pushes the check back. With frames every 60 ms the runnable
        // keeps being replaced, and it first runs about 500 ms after the last frame.
        main.postDelayed(refreshRx, RX_REFRESH_MS)
    }

    /** Dipanggil gate saat M2 dipotong — padamkan RX segera. */
    fun onCut() {
        // Lets the UI fall back from RX at once, without waiting for the refresh timer.
        rxShown = false
        notifyChange()
    }

    /** Refresh indikator RX saat frame mengalir; padam otomatis begitu hening. */
    private val refreshRx = object : Runnable {
        override fun run() {
            // Keeps rescheduling itself while the gate still reports M2 audible.
            if (gate.isM2Audible(SystemClock.elapsedRealtime())) {
                main.postDelayed(this, RX_REFRESH_MS)
            } else {
                rxShown = false
                notifyChange()      // audible jatuh → UI turun dari RX ke STANDBY
            }
        }
    }

    companion object {
        /**
         * Wait before a dead connection restarts the client.
         */
        private const val RECONNECT_DELAY_MS = 3000L
        private const val RX_REFRESH_MS = 500L

        private const val PREFS = "norritec_m2"
        private const val KEY_PROFILE = "profile"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_INIT = "init"
        /**
         * When this key is absent, tgMode falls back to the current profile's viaGateway flag.
         */
        private const val KEY_MODE = "tgmode"

        /** Jalur sama: host (tanpa membedakan huruf besar), port, talkgroup
         *  dan protokol. */
        fun samePath(a: ChannelProfile?, b: ChannelProfile?): Boolean {
            if (a == null || b == null) return false
            // Slot, gateway flag and name are not compared, so profiles that differ only in those
            // count as the same path.
            return a.host.equals(b.host, true) && a.port == b.port &&
                a.talkgroup == b.talkgroup && a.protocol == b.protocol
        }

        /**
         * Keys match those read back in fromJson.
         */
        fun toJson(p: ChannelProfile): String = JSONObject().apply {
            put("name", p.name); put("host", p.host); put("port", p.port)
            put("tg", p.talkgroup); put("slot", p.dmrSlot); put("pi", p.profileIndex)
            put("proto", p.protocol.name); put("amateur", p.amateurOnly)
            put("gw", p.viaGateway); put("def", p.isDefault); put("hs", p.hsSuffix)
        }.toString()

        fun fromJson(s: String?): ChannelProfile? {
            if (s.isNullOrBlank()) return null
            return try {
                val o = JSONObject(s)
                // Name, host, port and talkgroup are required: if any is missing the exception
                // makes fromJson return null. The others default, for example slot 2 and index 0.
                ChannelProfile(
                    name = o.getString("name"),
                    host = o.getString("host"),
                    port = o.getInt("port"),
                    talkgroup = o.getInt("tg"),
                    dmrSlot = o.optInt("slot", 2),
                    profileIndex = o.optInt("pi", 0),
                    protocol = try {
                        // An unknown protocol name falls back to NORRITEC_BRIDGE instead of failing
                        // the whole profile.
                        ServerProtocol.valueOf(o.optString("proto", ServerProtocol.NORRITEC_BRIDGE.name))
                    } catch (_: Exception) { ServerProtocol.NORRITEC_BRIDGE },
                    isDefault = o.optBoolean("def", false),
                    amateurOnly = o.optBoolean("amateur", false),
                    viaGateway = o.optBoolean("gw", false),
                    hsSuffix = o.optInt("hs", 0),
                )
            } catch (_: Exception) { null }
        }
    }
}
