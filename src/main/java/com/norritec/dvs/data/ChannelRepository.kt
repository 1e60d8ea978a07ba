/*
 * Holds the app's channel list and user profile list in memory, loads them once from
 * ChannelStorage in init, and writes every change straight back through it. init must run before
 * any mutator, because appContext is a lateinit field set only there; later init calls return at
 * once. On load it chooses between the stored channels and the built-in seed list, removes guest
 * profiles when required, and clamps the saved active profile index. Channel and profile mutators
 * check the index or guest status, change the list, then save the whole list; connectedChannel is
 * the only field marked volatile.
 */
package com.norritec.dvs.data

import android.content.Context
import android.os.Build

/**
 * Single source of truth untuk state channel & profil di seluruh aplikasi (Activity + Service).
 */
object ChannelRepository {

    /**
     * Versi seed channel bawaan. Bila lebih besar dari versi terakhir yang tersimpan, init()
     * mengganti daftar channel dengan DEFAULT_CHANNELS.
     */
    const val CHANNELS_SEED_VERSION = 1

    /**
     * Host names shared by the seed entries below; several channels use the same host and differ
     * only in port and talkgroup.
     */
    const val SRV_K2PI = "main-relay.example"
    const val SRV_NORRITEC = "national-hub.example"
    const val SRV_GLOBAL = "intl-relay.example"
    const val SRV_RIAU = "203.0.113.44"
    const val SRV_JABAR = "west-relay.example"
    const val SRV_JATENG = "central-relay.example"
    const val SRV_JATIM = "east-relay.example"

    /**
     * Set only in init from the application context, so a mutator called before init throws on the
     * uninitialized lateinit.
     */
    private lateinit var appContext: Context
    /**
     * Guards init so the lists are loaded and the startup storage steps run once per process.
     */
    private var initialized = false

    /** Daftar channel bawaan (seed). */
    private val DEFAULT_CHANNELS = listOf(
        // ── Nasional & SIDGAB ──
        ChannelProfile("K2PI Nasional",       SRV_NORRITEC, 55555, 555, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("RAPI NASIONAL",       SRV_NORRITEC, 55200, 200, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("SIDGAB Nasional",     SRV_NORRITEC, 55999, 999, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("SIDGAB Aceh",         SRV_K2PI, 51911, 9911, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("SIDGAB SUMUT",        SRV_K2PI, 51912, 9912, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("SIDGAB SUMBAR",       SRV_K2PI, 51913, 9913, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("SIDGAB Riau",             SRV_RIAU, 51914, 9914, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("SIDGAB Pelalawan",        SRV_RIAU, 51905, 991405, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("SIDGAB Jambi",            SRV_K2PI, 51915, 9915, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("SIDGAB DKI Jakarta",      SRV_K2PI, 51931, 9931, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("SIDGAB Jawa Barat",       SRV_JABAR, 51932, 9932, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("SIDGAB Jawa Tengah",      SRV_JATENG, 51933, 9933, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("SIDGAB Jawa Timur",       SRV_JATIM, 51935, 9935, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("SIDGAB Bali",             SRV_K2PI, 51951, 9951, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("BPBD Pelalawan",          SRV_RIAU, 51105, 101405, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        // ── RAPI provinsi ──
        ChannelProfile("RAPIDA Riau",             SRV_RIAU, 51214, 214, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("RAPI DKI Jakarta",        SRV_JABAR, 51231, 231, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("RAPIDA Jawa Barat",       SRV_JABAR, 51232, 232, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("RAPIDA Jawa Tengah",      SRV_JATENG, 51233, 233, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("RAPIWIL Kota Tegal",      SRV_JATENG, 51276, 23376, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        ChannelProfile("RAPIDA Jawa Timur",       SRV_JATIM, 51235, 235, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
        // ── Area / YB (khusus amatir) ──
        ChannelProfile("YBLand Indonesia",    SRV_GLOBAL, 51500, 500, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true, amateurOnly = true),
        ChannelProfile("Area-0",              SRV_JABAR, 51531, 531, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true, amateurOnly = true),
        ChannelProfile("Area-1",              SRV_JABAR, 51532, 532, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true, amateurOnly = true),
        ChannelProfile("Area-2",              SRV_JATENG, 51533, 533, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true, amateurOnly = true),
        ChannelProfile("YB Semarang",         SRV_JATENG, 51574, 53374, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true, amateurOnly = true),
        ChannelProfile("Area-3 East Java",    SRV_JATIM, 51535, 535, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true, amateurOnly = true),
        ChannelProfile("Area-4",              SRV_JATIM, 51515, 515, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true, amateurOnly = true),
        ChannelProfile("Area-5",              SRV_RIAU, 51514, 514, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true, amateurOnly = true),
        ChannelProfile("Area-6",              SRV_RIAU, 51512, 512, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true, amateurOnly = true),
        ChannelProfile("Area-7",              SRV_GLOBAL, 51563, 563, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true, amateurOnly = true),
        ChannelProfile("Area-8",              SRV_GLOBAL, 51571, 571, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true, amateurOnly = true),
        ChannelProfile("Area-9",              SRV_GLOBAL, 51551, 551, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true, amateurOnly = true),
        // ── Internasional & Khusus ──
        ChannelProfile("Worldwide",           SRV_GLOBAL, 51091, 91, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true, amateurOnly = true),
        ChannelProfile("JOTA",                SRV_GLOBAL, 51907, 907, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true, amateurOnly = true),
        ChannelProfile("Freestar",            SRV_JATENG, 51234, 23426, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true, amateurOnly = true),
        // ── Parrot Echo ──
        ChannelProfile("PARROT",              SRV_JATIM, 51990, 51990, protocol = ServerProtocol.NORRITEC_BRIDGE, checkSlot = true),
    )

    /** Pasangan host:port dari channel bawaan yang khusus amatir. */
    internal val AMATEUR_DEFAULTS: Set<Pair<String, Int>> =
        DEFAULT_CHANNELS.filter { it.amateurOnly }.map { it.host to it.port }.toSet()

    /**
     * Backing lists exposed read-only through channels and profiles; every change goes through the
     * mutators below, so storage stays in step with memory.
     */
    private val _channels = mutableListOf<ChannelProfile>()
    private val _profiles = mutableListOf<UserProfile>()
    /**
     * Index into _profiles, kept within 0 to size-1, or 0 when the list is empty.
     */
    var activeProfileIndex = 0
        private set

    /** Channel yang sedang dipakai RX/TX; null bila belum ada yang terhubung. */
    @Volatile
    var connectedChannel: ChannelProfile? = null

    /**
     * Returns the live backing lists typed as read-only, so callers see later changes rather than
     * a snapshot.
     */
    val channels: List<ChannelProfile> get() = _channels
    val profiles: List<UserProfile>    get() = _profiles

    // Akses langsung callsign/password/norriTec profil aktif
    val callsign: String get() = _profiles.getOrNull(activeProfileIndex)?.callsign ?: ""
    /**
     * With no profile at the active index these fall back to an empty string and 0, as callsign
     * does.
     */
    val password: String get() = _profiles.getOrNull(activeProfileIndex)?.password ?: ""
    val norriTec: Int       get() = _profiles.getOrNull(activeProfileIndex)?.norriTec    ?: 0

    // ── Inisialisasi ──────────────────────────────────────────────────────────
    fun init(context: Context) {
        if (initialized) return
        appContext = context.applicationContext
        initialized = true

        // Cleared before loading so the list is rebuilt from one source only.
        _channels.clear()
        val loaded = ChannelStorage.loadChannels(appContext)

        // Versi seed naik (bukan instalan baru) -> seluruh daftar diganti dengan seed bawaan.
        val lastSeenSeed = ChannelStorage.loadLastSeenSeedVersion(appContext)
        // A stored value of -1 counts as a fresh install, which is never a seed update; for
        // example, stored 0 with seed version 1 replaces the list, while stored 1 keeps it.
        val isChannelSeedUpdate = lastSeenSeed != -1 && CHANNELS_SEED_VERSION > lastSeenSeed
        if (isChannelSeedUpdate) {
            // The loaded list is ignored here, so user-added or edited channels give way to the
            // seed, which is saved at once.
            _channels.addAll(DEFAULT_CHANNELS)
            persistChannels()
            ChannelStorage.resetTxAudioSourceMiniToDefault(appContext)
        } else {
            // Bukan update seed: pakai daftar yang tersimpan, atau bawaan bila kosong.
            _channels.addAll(if (loaded.isEmpty()) DEFAULT_CHANNELS else loaded)
        }

        // These two calls run on every init, after the channel list has been chosen.
        ChannelStorage.migrateTxAudioSourceToMediaOnce(appContext)
        ChannelStorage.resetAudioEngineToAutoOnce(appContext)

        // Recorded after the check above, so the next start with the same seed version keeps the
        // stored list.
        ChannelStorage.saveLastSeenSeedVersion(appContext, CHANNELS_SEED_VERSION)
        val currentVersionCode = currentVersionCode(appContext)
        // A value of -1 means the package info lookup failed, and in that case nothing is saved.
        if (currentVersionCode != -1L) ChannelStorage.saveLastSeenVersionCode(appContext, currentVersionCode)

        // Akun: buang profil tamu bila masa coba habis atau onboarding selesai; bila tidak ada
        // profil sama sekali, tambahkan profil tamu.
        _profiles.clear()
        // Guest profiles are removed when either check holds; otherwise the loaded profiles are
        // kept as they are.
        val scrubGuests = AkunVerifikasi.cobaHabis(appContext) ||
                AkunVerifikasi.onboardingDone(appContext)
        val loadedProfiles = ChannelStorage.loadProfiles(appContext)
        val cleanProfiles = if (scrubGuests)
            loadedProfiles.filter { !AkunVerifikasi.isGuest(it.callsign) } else loadedProfiles
        _profiles.addAll(cleanProfiles)
        // A guest is added only when no profiles remain and scrubbing is off; with scrubbing on,
        // an empty result stays empty.
        if (cleanProfiles.isEmpty() && !scrubGuests) {
            _profiles.add(AkunVerifikasi.guestProfile(appContext))
            ChannelStorage.saveProfiles(appContext, _profiles)
        } else if (cleanProfiles.size != loadedProfiles.size) {
            // Some guests were removed, so the shorter list is saved and the stored active index
            // is reset to 0 before it is read back below.
            ChannelStorage.saveProfiles(appContext, _profiles)
            ChannelStorage.saveActiveProfileIndex(appContext, 0)
        }
        // Clamps against the final list; for example, stored 5 with 2 profiles gives 1. With no
        // profiles the upper bound is raised to 0, so coerceIn never gets the range 0..-1, which
        // would throw.
        activeProfileIndex = ChannelStorage.loadActiveProfileIndex(appContext)
            .coerceIn(0, (_profiles.size - 1).coerceAtLeast(0))
    }

    /**
     * Uses longVersionCode from API 28 (P) onward and the int versionCode below that; any
     * exception yields -1, so init skips saving it.
     */
    private fun currentVersionCode(context: Context): Long = try {
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else pInfo.versionCode.toLong()
    } catch (e: Exception) { -1L }

    // ── Profil & kredensial ───────────────────────────────────────────────────
    /** Profil milik channel (default = akun pertama). */
    fun profileFor(channel: ChannelProfile): UserProfile? =
        _profiles.getOrNull(channel.profileIndex) ?: _profiles.firstOrNull()

    /** Akun untuk channel yang sedang terhubung; bila tidak ada, profil aktif. */
    fun activeAccount(): UserProfile? {
        // A connected channel's profile wins: profileFor falls back to the first profile when the
        // channel's profileIndex is out of range, so the active profile is used only when nothing
        // is connected or the list is empty.
        connectedChannel?.let { conn -> profileFor(conn)?.let { return it } }
        return _profiles.getOrNull(activeProfileIndex)
    }

    /** Indeks channel Parrot Echo (port & TG 51990), -1 bila tidak ada. */
    fun parrotIndex(): Int = _channels.indexOfFirst { it.port == 51990 && it.talkgroup == 51990 }

    // ── Mutasi channel ────────────────────────────────────────────────────────
    fun addChannel(profile: ChannelProfile) {
        // Every channel mutation rewrites the whole channel list through persistChannels.
        _channels.add(profile); persistChannels()
    }
    fun updateChannel(index: Int, profile: ChannelProfile) {
        // An out-of-range index is ignored, and nothing is saved.
        if (index !in _channels.indices) return
        _channels[index] = profile; persistChannels()
    }
    fun deleteChannel(index: Int) {
        if (index !in _channels.indices) return
        _channels.removeAt(index); persistChannels()
    }

    // ── Mutasi profil/akun ────────────────────────────────────────────────────
    // Tamu tidak boleh ditambahkan lewat jalur ini; maksimal 4 profil.
    fun addProfile(profile: UserProfile): Boolean {
        // Returns false with no change for a guest callsign or when 4 profiles already exist;
        // returns true only after the profile is added and saved.
        if (AkunVerifikasi.isGuest(profile.callsign)) return false
        if (_profiles.size >= ChannelStorage.MAX_PROFILES) return false
        _profiles.add(profile); persistProfiles(); return true
    }
    fun updateProfile(index: Int, profile: UserProfile) {
        if (index !in _profiles.indices) return
        // A guest callsign is rejected here as well, so an existing slot cannot be turned into a
        // guest through this path.
        if (AkunVerifikasi.isGuest(profile.callsign)) return
        _profiles[index] = profile; persistProfiles()
    }
    fun deleteProfile(index: Int) {
        if (index !in _profiles.indices) return
        // After removal the active index follows its profile down when an earlier one is deleted,
        // and moves back to the last profile if it now points past the end. The list and the
        // index are both saved.
        _profiles.removeAt(index)
        if (index < activeProfileIndex) activeProfileIndex--
        if (activeProfileIndex >= _profiles.size) activeProfileIndex = (_profiles.size - 1).coerceAtLeast(0)
        persistProfiles(); ChannelStorage.saveActiveProfileIndex(appContext, activeProfileIndex)
    }

    /** Ganti profil tamu yang ada (atau tambahkan bila belum ada). Kembalikan indeks profil tamu. */
    fun setGuestProfile(context: Context): Int {
        // Replaces the first guest entry in place or appends one, then searches again, so the
        // value returned is the first guest's position after the change.
        val gp = AkunVerifikasi.guestProfile(context)
        val i = _profiles.indexOfFirst { AkunVerifikasi.isGuest(it.callsign) }
        if (i >= 0) _profiles[i] = gp else _profiles.add(gp)
        persistProfiles()
        return _profiles.indexOfFirst { AkunVerifikasi.isGuest(it.callsign) }
    }
    /** Hapus semua profil tamu; bila ada yang terhapus, profil aktif kembali ke indeks 0. */
    fun removeGuest() {
        // Compares the sizes to tell whether anything was removed; only then is the active index
        // reset to 0 and both values saved.
        val before = _profiles.size
        _profiles.removeAll { AkunVerifikasi.isGuest(it.callsign) }
        if (_profiles.size != before) {
            activeProfileIndex = 0
            persistProfiles(); ChannelStorage.saveActiveProfileIndex(appContext, 0)
        }
    }

    /**
     * An out-of-range index is ignored; a valid one is saved at once so init restores it on the
     * next start.
     */
    fun setActiveProfile(index: Int) {
        if (index !in _profiles.indices) return
        activeProfileIndex = index
        ChannelStorage.saveActiveProfileIndex(appContext, index)
    }

    // ── Persistence helper ────────────────────────────────────────────────────
    private fun persistChannels() = ChannelStorage.saveChannels(appContext, _channels)
    /**
     * Saves the whole profile list, as persistChannels does for channels.
     */
    private fun persistProfiles() = ChannelStorage.saveProfiles(appContext, _profiles)
}
