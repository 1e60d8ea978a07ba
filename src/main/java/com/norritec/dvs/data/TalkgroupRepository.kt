/*
 * Holds the talkgroup catalogue in memory and decides how voice for a chosen talkgroup is routed.
 * load parses the catalogue once on a daemon thread. It prefers the portal-downloaded file, falls
 * back to the gzip asset, publishes the result through the volatile all field and then runs queued
 * callbacks on the main thread. search, find and the favourite helpers all read that one snapshot,
 * so they return nothing useful before a load has finished. Settings live in one private
 * SharedPreferences file, and some of them are overridden or gated by TgPortal. route combines the
 * jalur setting, the channel list in ChannelRepository and the gateway list (built-in defaults
 * until applyGateways copies portal values in) into a Route.
 */
package com.norritec.dvs.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.util.zip.GZIPInputStream

import org.json.JSONObject

/**
 * Daftar talkgroup (berkas portal, atau bawaan APK talkgroups.dat = gzip JSON) + rute suara per TG.
 *
 * Format: { v: versi, g: [[grup, [[id, nama, provinsi, kota], ...]], ...] }
 */
object TalkgroupRepository {

    const val JALUR_TG = "tg"           // selalu lewat gerbang
    const val JALUR_CHANNEL = "channel" // hanya channel sendiri
    const val JALUR_AUTO = "auto"       // channel sendiri dulu, baru gerbang

    // Gerbang bawaan kalau portal belum memberi daftar.
    private val DEFAULT_GATEWAYS_NORRITEC =
        listOf(Gateway("gateway.example", "gateway.example", 55600))
    /**
     * Every talkgroup whose group is GLOBAL uses this gateway, whatever gateway index is stored.
     */
    private val DEFAULT_GATEWAY_GLOBAL =
        Gateway("gateway-global.example", "gateway-global.example", 55600)
    /**
     * Volatile so that values written by applyGateways on one thread are seen by gatewayFor and
     * route on another; the private setter leaves applyGateways as the only writer.
     */
    @Volatile var GATEWAYS_NORRITEC: List<Gateway> = DEFAULT_GATEWAYS_NORRITEC
        private set
    @Volatile var GATEWAY_GLOBAL: Gateway = DEFAULT_GATEWAY_GLOBAL
        private set

    /** Dipanggil saat mode langkah layar mini berubah. */
    @Volatile var onStepModeChange: (() -> Unit)? = null

    /** Mengikuti pengaturan portal. Tanpa cache → tetap default bawaan. */
    fun applyGateways(ctx: Context) {
        // A null result means the portal has cached nothing, so the current values stay. An empty
        // portal list is also ignored, which keeps GATEWAYS_NORRITEC non-empty, and gatewayIndex
        // relies on that for its clamp range.
        val g = TgPortal.savedGateways(ctx) ?: return
        if (g.first.isNotEmpty()) GATEWAYS_NORRITEC = g.first
        g.second?.let { GATEWAY_GLOBAL = it }
    }

    data class Gateway(val label: String, val host: String, val port: Int)

    data class Tg(
        val id: Int,
        val name: String,
        val group: String,
        val province: String,
        val city: String,
    ) {
        /**
         * Group names are compared exactly and case-sensitively. A GLOBAL talkgroup also counts as
         * amateurOnly.
         */
        val isGlobal: Boolean get() = group == "GLOBAL"
        /** Grup khusus JZ: RAPI & BANKOM. */
        val jzOnly: Boolean get() = group == "RAPI" || group == "BANKOM"
        /** Grup khusus amatir (YB–YH): ORARI, DUKOM, dan GLOBAL. */
        val amateurOnly: Boolean
            get() = group == "ORARI" || group == "DUKOM" || isGlobal

        /**
         * Each Tg maps to exactly one of NORRITEC, RAPI or AMATIR and never to SEMUA or FAVORIT;
         * search compares this value against the other filters.
         */
        val filterNet: Filter get() = when {
            amateurOnly -> Filter.AMATIR
            jzOnly -> Filter.RAPI
            else -> Filter.NORRITEC
        }

        /** Sublabel panel: jaringan · grup · wilayah. */
        val subtitle: String get() {
            val net = when (filterNet) {
                Filter.AMATIR -> if (isGlobal) "Global Amateur" else "Amatir"
                Filter.RAPI -> "RAPI"
                else -> "NORRITEC"
            }
            // City wins over province, and both blank gives "Nasional"; for example group ORARI
            // with an empty city and province "Jawa Barat" yields "Amatir · ORARI · Jawa Barat".
            // GLOBAL talkgroups skip the area entirely.
            val area = listOf(city, province).firstOrNull { it.isNotBlank() } ?: "Nasional"
            return if (isGlobal) "$net · BrandMeister" else "$net · $group · $area"
        }

        /** Badge aturan: tanpa batasan = kosong. */
        val ruleBadge: String get() = if (jzOnly) "Khusus JZ" else if (amateurOnly) "Khusus YB–YH" else ""

        /**
         * Built once per Tg on first use, then reused by every search for substring matching, so
         * the query "12" hits id 3120 as well as any name or city containing "12".
         */
        internal val haystack: String by lazy {
            "$id $name $group $province $city".lowercase()
        }
    }

    /**
     * SEMUA and FAVORIT only choose a search pool; no Tg ever reports them as its filterNet.
     */
    enum class Filter { SEMUA, FAVORIT, NORRITEC, RAPI, AMATIR }

    /** Hasil route: pakai channel sendiri / gerbang remote / tidak mungkin (dengan alasan). */
    sealed class Route {
        /**
         * index is the channel's position in ChannelRepository.channels at the moment route ran.
         */
        data class Channel(val profile: ChannelProfile, val index: Int) : Route()
        data class Gerbang(val profile: ChannelProfile) : Route()
        data class Tidak(val alasan: String) : Route()
    }

    /**
     * Written by parseText as soon as the root object parses, before the groups are read, and also
     * by reloadBlocking even when it then keeps the old list.
     */
    @Volatile var version: Long = 0L; private set
    @Volatile var all: List<Tg> = emptyList(); private set
    /**
     * Guarded together with waiters under synchronized(waiters), so checking for a running load
     * and queueing a callback happen as one step.
     */
    @Volatile private var loading = false
    private val waiters = mutableListOf<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Muat daftar di thread latar (berkas portal → bawaan APK gzip), lalu panggil onReady di main thread. */
    fun load(ctx: Context, onReady: () -> Unit) {
        // Once a non-empty list exists, the callback runs immediately on the caller's thread
        // instead of being posted. If the last load produced an empty list, every call parses
        // again.
        if (all.isNotEmpty()) { onReady(); return }
        // The completion step drains waiters under this same lock, so a callback queued while a
        // load is running is always fired by that load. The first caller starts the thread.
        synchronized(waiters) {
            waiters += onReady
            if (loading) return
            loading = true
        }
        val app = ctx.applicationContext
        // Gateways are refreshed on the calling thread each time a load actually starts, before
        // the catalogue is parsed.
        applyGateways(app)   // gerbang dari portal
        Thread(Runnable {
            // Any parse failure becomes an empty list, so queued callbacks still fire and all
            // stays empty.
            val res = try { parse(app) } catch (e: Exception) {
                Log.e("NORRITEC-TG", "Gagal memuat talkgroups.dat: ${e.message}"); emptyList()
            }
            all = res
            // The list is snapshotted and cleared under the lock, and the callbacks then run on
            // the main looper after the lock is released, so a callback may safely call load
            // again.
            val fire = synchronized(waiters) { loading = false; waiters.toList().also { waiters.clear() } }
            main.post { for (f in fire) f() }
        }, "TalkgroupLoad").apply { isDaemon = true; start() }
    }

    /**
     * Muat ulang LANGSUNG (blocking) dari berkas portal/asset.
     * No-op kalau parse gagal atau hasilnya kosong.
     */
    fun reloadBlocking(ctx: Context) {
        val app = ctx.applicationContext
        // Unlike load, this runs on the calling thread, fires no callbacks and keeps the previous
        // list when parsing fails or yields nothing.
        val res = try { parse(app) } catch (e: Exception) { return }
        if (res.isNotEmpty()) all = res
    }

    private fun parse(ctx: Context): List<Tg> {
        // Berkas portal kalau ada & bisa dibaca; kalau rusak → jatuh ke bawaan APK (bukan list kosong).
        val f = TgPortal.listFile(ctx)
        // A portal file is used only if it parses to a non-empty list; otherwise the asset is
        // read. Errors from the asset propagate to the caller.
        if (f.exists()) {
            try {
                val fromFile = parseText(f.readText(Charsets.UTF_8))
                if (fromFile.isNotEmpty()) return fromFile
            } catch (e: Exception) {
                Log.w("NORRITEC-TG", "daftar TG portal rusak, pakai bawaan: ${e.message}")
            }
        }
        // The asset is gzip-compressed JSON, decompressed fully into memory; use closes the stream
        // even if reading fails.
        val txt = GZIPInputStream(ctx.assets.open("talkgroups.dat")).use {
            it.readBytes().toString(Charsets.UTF_8)
        }
        return parseText(txt)
    }

    /**
     * Each group entry is [name, rows] and each row is [id, name, province, city]. A missing id
     * throws, and the other columns default to "". For example, ["ORARI", [[123, "X", "",
     * "Bandung"]]] gives Tg(123, "X", "ORARI", "", "Bandung").
     */
    private fun parseText(txt: String): List<Tg> {
        val root = JSONObject(txt)
        version = root.optLong("v", 0L)
        val groups = root.getJSONArray("g")
        val list = ArrayList<Tg>(9000)
        for (gi in 0 until groups.length()) {
            val pair = groups.getJSONArray(gi)
            val groupName = pair.getString(0)
            val t = pair.getJSONArray(1)
            for (ti in 0 until t.length()) {
                val q = t.getJSONArray(ti)
                list.add(
                    Tg(
                        id = q.getInt(0),
                        name = q.optString(1, ""),
                        group = groupName,
                        province = q.optString(2, ""),
                        city = q.optString(3, ""),
                    )
                )
            }
        }
        return list
    }

    /**
     * Ids can repeat across groups, so a group narrows the match. If nothing in that group has the
     * id, the first Tg with the id anywhere is returned. Without a group, the first match in list
     * order wins.
     */
    fun find(id: Int, group: String? = null): Tg? = all.let { l ->
        if (group != null) l.firstOrNull { it.id == id && it.group == group } ?: l.firstOrNull { it.id == id }
        else l.firstOrNull { it.id == id }
    }

    /**
     * Cari & saring TG. Query angka diurutkan: ID persis → prefiks ID → lainnya.
     * Query kosong → seluruh daftar sesuai filter.
     */
    fun search(ctx: Context, query: String, filter: Filter, limit: Int = 300): List<Tg> {
        val q = query.trim().lowercase()
        val favs = favorites(ctx)
        val pool = when (filter) {
            // The FAVORIT pool keeps the stored favourite order and drops keys that no longer
            // resolve against the current list.
            Filter.FAVORIT -> favs.mapNotNull { fromKey(it) }
            Filter.SEMUA -> all
            else -> all.filter { it.filterNet == filter }
        }
        val hit = if (q.isEmpty()) pool else {
            // Only all-digit queries are ranked. sortedBy is stable, so list order is kept within
            // each rank; for example query "31" matching 1031, 3100 and 31 returns 31, 3100, 1031.
            val digits = q.all { it.isDigit() }
            pool.filter { it.haystack.contains(q) }.let { matched ->
                if (!digits) matched
                else matched.sortedBy { tg ->
                    when {
                        tg.id.toString() == q -> 0          // ID persis di atas
                        tg.id.toString().startsWith(q) -> 1 // prefiks ID berikutnya
                        else -> 2                            // cocok nama/kota belakangan
                    }
                }
            }
        }
        return if (hit.size > limit) hit.subList(0, limit) else hit
    }

    // --- Favorit (kunci "grup:id"; format lama = id polos, dicari tanpa grup) ---

    private fun key(tg: Tg) = "${tg.group}:${tg.id}"

    /**
     * New keys are "group:id". Old plain-id keys have one part and are looked up without a group,
     * and a non-numeric last part gives null.
     */
    private fun fromKey(k: String): Tg? {
        val parts = k.split(":")
        val id = parts.lastOrNull()?.toIntOrNull() ?: return null
        return find(id, if (parts.size > 1) parts[0] else null)
    }

    /**
     * Stored as one comma-joined string; a missing or empty value gives an empty list.
     */
    fun favorites(ctx: Context): List<String> =
        (prefs(ctx).getString(KEY_FAV, "") ?: "")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }

    fun favoriteTgs(ctx: Context): List<Tg> = favorites(ctx).mapNotNull { fromKey(it) }

    fun isFavorite(ctx: Context, tg: Tg) = favorites(ctx).contains(key(tg))

    /**
     * Returns the new state: true when the key was appended at the end, false when it was removed.
     * TgPortal is notified after the write is queued.
     */
    fun toggleFavorite(ctx: Context, tg: Tg): Boolean {
        val f = favorites(ctx).toMutableList()
        val k = key(tg)
        val now = if (f.remove(k)) false else { f.add(k); true }
        prefs(ctx).edit().putString(KEY_FAV, f.joinToString(",")).apply()
        TgPortal.favoritesChanged(ctx)
        return now
    }

    /**
     * Blank keys and keys containing commas are dropped, since a comma would split a key when read
     * back. Unlike toggleFavorite, this does not notify TgPortal.
     */
    fun replaceFavorites(ctx: Context, keys: List<String>) {
        prefs(ctx).edit().putString(
            KEY_FAV, keys.filter { it.isNotBlank() && !it.contains(",") }.joinToString(","),
        ).apply()
    }

    // --- Jalur suara (setelan lokal → setelan portal → otomatis) ---

    fun jalur(ctx: Context): String {
        // The local setting beats the portal setting, which beats auto. saveJalur stores any
        // string, so unknown values are normalised to auto here, on read.
        val v = prefs(ctx).getString(KEY_JALUR, null) ?: TgPortal.portalJalur(ctx) ?: JALUR_AUTO
        return when (v) {
            JALUR_TG, JALUR_AUTO, JALUR_CHANNEL -> v
            else -> JALUR_AUTO
        }
    }
    fun saveJalur(ctx: Context, v: String) = prefs(ctx).edit().putString(KEY_JALUR, v).apply()

    // Tab talkgroup: aktif kalau setelan lokal menyala (default nyala) DAN diizinkan portal.
    fun betaEnabled(ctx: Context): Boolean = localBeta(ctx) && TgPortal.allowed(ctx)
    fun localBeta(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_BETA, true)
    fun saveBetaEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_BETA, on).apply()
    }

    /** Layar radio klasik. Default mati. */
    fun classicRadio(ctx: Context): Boolean = prefs(ctx).getBoolean("layar_klasik", false)
    fun saveClassicRadio(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("layar_klasik", on).apply()
    }

    /** Layar klasik versi mini. Default mati. */
    fun classicMini(ctx: Context): Boolean = prefs(ctx).getBoolean("layar_klasik_mini", false)
    fun saveClassicMini(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("layar_klasik_mini", on).apply()
    }

    /** Mode langkah di layar mini: true = ganti talkgroup. Default false. */
    fun miniStepTg(ctx: Context): Boolean = prefs(ctx).getBoolean("mini_langkah_tg", false)
    fun saveMiniStepTg(ctx: Context, tg: Boolean) {
        // An unchanged value writes nothing and fires no callback. Otherwise onStepModeChange runs
        // on the caller's thread.
        if (miniStepTg(ctx) == tg) return
        prefs(ctx).edit().putBoolean("mini_langkah_tg", tg).apply()
        onStepModeChange?.invoke()
    }

    // --- Gerbang NORRITEC yang dipilih (indeks ke GATEWAYS_NORRITEC) ---

    // Indeks selalu di-clamp ke ukuran daftar AKTIF: daftar bisa menyusut
    // sedang prefs masih simpan indeks lama.
    fun gatewayIndex(ctx: Context): Int =
        prefs(ctx).getInt(KEY_GW, 0).coerceIn(0, GATEWAYS_NORRITEC.size - 1)
    /**
     * The index is stored unclamped; gatewayIndex clamps it on every read against the current list
     * size.
     */
    fun saveGatewayIndex(ctx: Context, i: Int) =
        prefs(ctx).edit().putInt(KEY_GW, i).apply()

    // --- TG terakhir yang dipakai ---
    fun saveLastTg(ctx: Context, tg: Tg) {
        prefs(ctx).edit()
            .putInt(KEY_LAST_TG, tg.id)
            .putString(KEY_LAST_GROUP, tg.group)
            .apply()
    }

    fun lastTg(ctx: Context): Tg? {
        val p = prefs(ctx)
        // 0 is the default meaning nothing was saved. Non-positive ids count as none, and before
        // the catalogue loads find returns null.
        val id = p.getInt(KEY_LAST_TG, 0)
        if (id <= 0) return null
        return find(id, p.getString(KEY_LAST_GROUP, null))
    }

    /**
     * GLOBAL talkgroups ignore the stored index completely.
     */
    fun gatewayFor(ctx: Context, tg: Tg): Gateway =
        if (tg.isGlobal) GATEWAY_GLOBAL else GATEWAYS_NORRITEC[gatewayIndex(ctx)]

    // Channel sendiri (NORRITEC_BRIDGE, bukan lewat gerbang) untuk TG ini.
    fun channelFor(tgId: Int): ChannelProfile? =
        ChannelRepository.channels.firstOrNull {
            // The first matching channel in list order wins; channels flagged viaGateway are
            // excluded so only direct channels count.
            it.talkgroup == tgId && it.protocol == ServerProtocol.NORRITEC_BRIDGE && !it.viaGateway
        }

    // Profil untuk login hotspot: profil dengan DMR ID tersimpan; kalau tak ada → profil aktif.
    fun hotspotProfileIndex(ctx: Context): Int {
        val want = prefs(ctx).getInt(KEY_HS_DMR, 0)
        // Falls back to the active profile when no DMR ID was saved or no profile carries it any
        // longer.
        val i = if (want > 0) ChannelRepository.profiles.indexOfFirst { it.norriTec == want } else -1
        return if (i >= 0) i else ChannelRepository.activeProfileIndex
    }
    fun hotspotProfile(ctx: Context): UserProfile? =
        ChannelRepository.profiles.getOrNull(hotspotProfileIndex(ctx))

    // Sufiks hotspot tersimpan (1-99), hanya berlaku kalau profil dengan DMR ID tersimpan masih ada; selain itu 0.
    fun hotspotSuffix(ctx: Context): Int {
        val want = prefs(ctx).getInt(KEY_HS_DMR, 0)
        // The suffix applies only while the saved DMR ID still belongs to a profile. After a
        // fallback to the active profile, or for values outside 1..99, the result is 0.
        if (want > 0 && ChannelRepository.profiles.any { it.norriTec == want }) {
            return prefs(ctx).getInt(KEY_HS_SFX, 0).takeIf { it in 1..99 } ?: 0
        }
        return 0
    }

    fun saveHotspot(ctx: Context, norriTec: Int, suffix: Int) {
        // The suffix is clamped to 0..99 on write, with 0 meaning no suffix.
        prefs(ctx).edit()
            .putInt(KEY_HS_DMR, norriTec)
            .putInt(KEY_HS_SFX, suffix.coerceIn(0, 99))
            .apply()
    }

    // Rakit ID login: DMR ID 7 digit + SFX 1-99 → norriTec*100+sfx; selain itu ID polos.
    fun loginId(base: Int, suffix: Int): Int =
        if (suffix in 1..99 && base in 1_000_000..9_999_999) base * 100 + suffix
        else base

    // ID login aktual: DMR ID profil hotspot + sufiks.
    fun hotspotId(ctx: Context): Int {
        val base = hotspotProfile(ctx)?.norriTec ?: 0
        // For example, base 5101234 with suffix 7 gives 510123407. A base outside seven digits,
        // including 0 when no profile exists, or suffix 0, returns the base unchanged.
        return loginId(base, hotspotSuffix(ctx))
    }
    // Label ringkas 1 baris: "CALL · ‹loginId›".
    fun hotspotLabel(ctx: Context): String {
        val p = hotspotProfile(ctx) ?: return "(belum ada Profil)"
        val call = p.callsign.ifBlank { "(tanpa callsign)" }
        return "$call · ${hotspotId(ctx)}"
    }

    /**
     * Profil channel virtual untuk TG lewat gerbang remote:
     * NORRITEC_BRIDGE, slot 2, viaGateway, login memakai profil & sufiks hotspot.
     */
    fun gatewayProfile(ctx: Context, tg: Tg): ChannelProfile {
        val gw = gatewayFor(ctx, tg)   // GLOBAL → gerbang global; lainnya → indeks tersimpan
        // The name falls back to "TG <id>" and the slot is always 2. The login profile and suffix
        // come from the hotspot settings, so gateway logins share the hotspot identity.
        return ChannelProfile(
            name = tg.name.ifBlank { "TG ${tg.id}" },
            host = gw.host,
            port = gw.port,
            talkgroup = tg.id,
            dmrSlot = 2,
            profileIndex = hotspotProfileIndex(ctx),
            protocol = ServerProtocol.NORRITEC_BRIDGE,
            amateurOnly = tg.amateurOnly,
            viaGateway = true,
            hsSuffix = hotspotSuffix(ctx),
        )
    }

    /** Putuskan rute suara untuk satu TG. */
    fun route(ctx: Context, tg: Tg): Route {
        // Non-GLOBAL talkgroups use channelFor. A GLOBAL talkgroup needs a direct channel whose
        // host matches the current global gateway host, ignoring case.
        val ch = if (tg.isGlobal) null else channelFor(tg.id)
        // GLOBAL: channel sendiri (bukan via gerbang) ke host gerbang global.
        val globalCh = if (tg.isGlobal) ChannelRepository.channels.firstOrNull {
            it.talkgroup == tg.id && it.protocol == ServerProtocol.NORRITEC_BRIDGE &&
                !it.viaGateway && it.host.equals(GATEWAY_GLOBAL.host, true)
        } else null
        val chan = ch ?: globalCh
        // indexOf uses data-class equality, so it returns the first equal element in the list.
        val idx = if (chan != null) ChannelRepository.channels.indexOf(chan) else -1

        // TG always goes through the gateway even when a channel exists. CHANNEL returns Tidak
        // when there is no channel. AUTO prefers the channel and falls back to the gateway.
        return when (jalur(ctx)) {
            // "tg" = selalu lewat gerbang remote.
            JALUR_TG -> Route.Gerbang(gatewayProfile(ctx, tg))
            // "channel" = hanya channel sendiri.
            JALUR_CHANNEL -> if (chan != null) Route.Channel(chan, idx)
                else Route.Tidak("TG ${tg.id} belum punya channel. Ubah Jalur suara ke Otomatis di Profil untuk memakai Mode Talkgroup.")
            // AUTO = punya channel sendiri pakai itu, selain itu gerbang.
            else -> if (chan != null) Route.Channel(chan, idx) else Route.Gerbang(gatewayProfile(ctx, tg))
        }
    }

    // --- Subscribe aktif (statis + dinamis), untuk label panel ---

    data class Sub(val tg: Int, val slot: Int, val isStatic: Boolean, val secondsLeft: Int)
    data class Subs(val items: List<Sub>, val source: String, val blockedSeconds: Int)

    /** Parse JSON status → daftar subscribe aktif; null kalau kosong atau rusak. */
    fun parseSubs(json: String?): Subs? {
        /**
         * The expected shape is {"tg": {"1": [[tg, kind, seconds], ...], "2": [...]}, "src": text,
         * "blk": seconds}. Only slots 1 and 2 are read. A missing tg object gives empty items
         * rather than null, while malformed JSON gives null.
         */
        if (json.isNullOrBlank()) return null
        return try {
            val o = JSONObject(json)
            val tg = o.optJSONObject("tg") ?: JSONObject()
            val items = ArrayList<Sub>()
            for (slot in listOf("1", "2")) {
                val arr = tg.optJSONArray(slot) ?: continue
                for (i in 0 until arr.length()) {
                    val row = arr.optJSONArray(i) ?: continue
                    // A row counts as static when its kind is "s" or absent. A JSON null for
                    // seconds becomes 0.
                    items.add(
                        Sub(
                            tg = row.optInt(0),
                            slot = slot.toInt(),
                            isStatic = row.optString(1, "s") == "s",
                            secondsLeft = if (row.isNull(2)) 0 else row.optInt(2, 0)
                        )
                    )
                }
            }
            Subs(items, o.optString("src", ""), o.optInt("blk", 0))
        } catch (_: Exception) { null }
    }

    /**
     * Minutes round up with a minimum of 1, so 61 s shows 2 mnt and 0 s shows 1 mnt. Static
     * entries show TS1 only for slot 1.
     */
    fun subLabel(s: Sub): String =
        if (s.isStatic) "${s.tg} · statis" + (if (s.slot == 1) " TS1" else "")
        else "${s.tg} · dinamis ${((s.secondsLeft + 59) / 60).coerceAtLeast(1)} mnt"

    /**
     * All settings share this one private preferences file, opened through applicationContext.
     */
    private const val PREFS = "norritec_tg_prefs"
    private const val KEY_FAV = "favorit"
    private const val KEY_JALUR = "jalur"
    private const val KEY_BETA = "beta_tg"
    private const val KEY_GW = "gerbang_norritec"
    private const val KEY_LAST_TG = "tg_terakhir"
    private const val KEY_LAST_GROUP = "tg_terakhir_grup"
    private const val KEY_HS_DMR = "hs_dmr"   // DMR ID profil = identitas login hotspot
    private const val KEY_HS_SFX = "hs_sfx"   // sufiks hotspot terpilih (0-99)
    const val HOTSPOT_SAYA_URL = "https://hotspot-portal.example/login/hotspot.php"
}
