/*
 * Keeps the app in step with the account portal over HTTPS form POSTs, and caches what it learns
 * in private preferences and in one JSON file. A sync checks the feature switch and gateways
 * first, then downloads the talkgroup list only when its hash changes, then reconciles favorites
 * in whichever direction is needed. All network work runs one job at a time on a single daemon
 * thread, and callbacks are posted back to the main looper. Login refusals suspend automatic
 * syncing for 30 minutes, while static-talkgroup reads and writes are made on demand for the
 * active account or a chosen profile.
 */
package com.norritec.dvs.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Koneksi ke portal akun (tg_api.php): hidup/mati + daftar gateway (`a=fitur`),
 * daftar TG (`a=talkgroups`, hanya bila sidik jarinya berubah), favorit
 * (`a=fav` / `a=fav_set`) dan TG statis (`a=statis` / `a=statis_set`).
 * Gagal login (401/403/429) berhenti mencoba 30 menit.
 */
object TgPortal {

    /** Endpoint portal bawaan. */
    const val URL_DEFAULT = "https://portal.example/login/tg_api.php"
    /**
     * Volatile because the worker thread reads it in call while other threads may change it.
     */
    @Volatile var serverUrl: String = URL_DEFAULT

    /** Batas TG statis bawaan bila portal tak menyebutkan `max`. */
    private const val MAX_TG_DEFAULT = 10

    /** Callsign tamu. */
    private val GUEST_CALLS: Set<String> = setOf("PC00CA")

    /**
     * One preferences file holds the feature flag, mode, jalur, the gateway JSON, the hash in
     * tg_h, the favorite timestamps and the dirty flag.
     */
    private const val PREFS = "norritec_tg_portal"
    private const val LIST_FILE = "talkgroups_portal.json"
    /**
     * 15 minutes, compared against lastSync in sync unless force is set.
     */
    private const val MIN_INTERVAL_MS = 15 * 60 * 1000L   // panggilan fitur tak lebih sering

    private fun prefs(ctx: Context) = ctx.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun listFile(ctx: Context) = File(ctx.applicationContext.filesDir, LIST_FILE)

    /** Apakah portal mengizinkan TG/gateway (`on`). */
    fun allowed(ctx: Context): Boolean = prefs(ctx).getBoolean("on", true)

    /** Mode siaran yang ditetapkan portal (`mode`). Kosong bila portal tak mengirim. */
    fun mode(ctx: Context): String = prefs(ctx).getString("mode", "") ?: ""

    /** Jalur yang ditetapkan portal untuk TG. Null = belum disinkron. */
    fun portalJalur(ctx: Context): String? = prefs(ctx).getString("jalur", null)

    /** Kapan terakhir berhasil disinkron (0 = belum pernah). */
    fun lastOk(ctx: Context): Long = prefs(ctx).getLong("ok_at", 0L)

    /**
     * Gateway terakhir hasil sinkron (daftar, gateway global).
     * Null = belum pernah disinkron.
     */
    fun savedGateways(ctx: Context): Pair<List<TalkgroupRepository.Gateway>, TalkgroupRepository.Gateway?>? {
        // Returns null when no gateway snapshot has been saved, or when the saved JSON cannot be
        // parsed.
        val raw = prefs(ctx).getString("gw", null) ?: return null
        return try {
            val o = JSONObject(raw)
            val arr = o.optJSONArray("gw") ?: JSONArray()
            val out = ArrayList<TalkgroupRepository.Gateway>()
            // Invalid entries are dropped one by one, so a single bad gateway does not discard the
            // rest.
            for (i in 0 until arr.length()) gwOf(arr.optJSONObject(i))?.let(out::add)
            Pair(out, gwOf(o.optJSONObject("gw_global")))
        } catch (_: Exception) { null }
    }

    private fun gwOf(o: JSONObject?): TalkgroupRepository.Gateway? {
        if (o == null) return null
        val host = o.optString("host", "").trim()
        val port = o.optInt("port", 0)
        // A blank host or a port outside 1..65535 rejects the entry; for example
        // {"host":"gw","port":0} gives null.
        if (host.isEmpty() || port !in 1..65535) return null
        // A missing or blank label falls back to the host name.
        return TalkgroupRepository.Gateway(o.optString("label", host).ifBlank { host }, host, port)
    }

    /** Identitas yang dipakai — callsign + DMR ID + password. */
    private data class Akun(val call: String, val norriTec: Int, val password: String)

    private fun akun(): Akun? {
        val call = ChannelRepository.callsign.trim().uppercase()
        val pass = ChannelRepository.password
        /**
         * All three credentials must be present, and the DMR ID must be positive, before any
         * portal request is built.
         */
        if (call.isEmpty() || pass.isEmpty() || ChannelRepository.norriTec <= 0) return null
        // Akun tamu tidak dipakai untuk portal.
        if (AkunVerifikasi.isGuest(call)) return null
        return Akun(call, ChannelRepository.norriTec, pass)
    }
    /** Identitas dari profil terpilih (null = akun aktif). */
    private fun akunOf(p: UserProfile?): Akun? {
        // A null profile means the active account from ChannelRepository, so both call paths share
        // one set of validation rules.
        if (p == null) return akun()
        val call = p.callsign.trim().uppercase()
        if (call.isEmpty() || p.password.isEmpty() || p.norriTec <= 0) return null
        if (AkunVerifikasi.isGuest(call)) return null
        return Akun(call, p.norriTec, p.password)
    }
    fun hasAccount(): Boolean = akun() != null
    fun hasAccount(p: UserProfile?): Boolean = akunOf(p) != null

    /**
     * One thread means sync, favorite pushes and static requests never overlap; the daemon flag
     * keeps it from holding the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "TgPortal").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    /**
     * The same Runnable instance is reused, so removeCallbacks in favoritesChanged can cancel a
     * pending push.
     */
    private val favPush = Runnable { pushFavsNow() }
    @Volatile private var syncing = false
    /**
     * Set by doSync on HTTP 401, 403 or 429, and checked by sync and pushFavsNow only.
     */
    @Volatile private var blockedUntil = 0L          // sampai kapan berhenti (gagal login)
    @Volatile private var lastSync = 0L
    /**
     * Remembered so that the delayed favorite push has a Context when it fires.
     */
    @Volatile private var appCtx: Context? = null

    /** Sinkron fitur, daftar TG dan favorit; paling sering tiap [MIN_INTERVAL_MS] kecuali [force]. */
    fun sync(ctx: Context, force: Boolean = false, onDone: ((changed: Boolean) -> Unit)? = null) {
        val app = ctx.applicationContext
        appCtx = app
        val now = System.currentTimeMillis()
        // Every early exit still reports false to onDone through the main handler, so callers
        // always get exactly one callback.
        if (syncing || now < blockedUntil) { onDone?.let { main.post { it(false) } }; return }
        if (!force && now - lastSync < MIN_INTERVAL_MS) { onDone?.let { main.post { it(false) } }; return }
        if (akun() == null) { onDone?.let { main.post { it(false) } }; return }
        syncing = true
        // Stamped before the work runs, so a failed sync also waits a full interval; for example,
        // a failure at minute 0 blocks unforced retries until minute 15.
        lastSync = now
        worker.execute {
            var changed = false
            try {
                changed = doSync(app)
            } catch (e: Exception) {
                Log.w("NORRITEC-TG", "sinkron portal gagal: ${e.message}")
            } finally {
                // Cleared in finally so that an exception cannot leave sync locked out for good.
                syncing = false
            }
            main.post { onDone?.invoke(changed) }
        }
    }

    private fun doSync(app: Context): Boolean {
        val p = prefs(app)
        var changed = false

        // 1) fitur — hidup/mati + daftar gateway
        val first = call(app, mapOf("a" to "fitur", "app" to "DIVA v${QsoLog.PROGRAM_VERSION}")) ?: return false
        if (first.first == 401 || first.first == 403 || first.first == 429) {
            // A refused login sets a 30-minute block; for example, a 403 at 10:00 makes sync
            // return immediately until 10:30.
            blockedUntil = System.currentTimeMillis() + 30 * 60 * 1000L
            return false
        }
        if (first.first != 200) return false
        val f = JSONObject(first.second)
        if (!f.optBoolean("ok")) return false

        // The stored flag defaults to true, so a first sync that reports on=true does not count as
        // a change.
        val on = f.optBoolean("on", true)
        if (on != allowed(app)) changed = true
        // Gateway disimpan walau portal mati.
        val gwJson = JSONObject()
            .put("gw", f.optJSONArray("gw") ?: JSONArray())
            .put("gw_global", f.optJSONObject("gw_global"))
        // The edit is written even when the portal turns features off. Apply updates the in-memory
        // preferences at once, so applyGateways below sees the new values.
        p.edit().putBoolean("on", on)
            .putString("mode", f.optString("mode", ""))
            .putString("jalur", f.optString("jalur", "auto"))
            .putString("gw", gwJson.toString())
            .putLong("ok_at", System.currentTimeMillis())
            .apply()
        TalkgroupRepository.applyGateways(app)

        // 2) talkgroups — hanya bila sidik jarinya berubah atau berkasnya belum ada
        val tgH = f.optString("tg_h", "")
        val list = listFile(app)
        // The list is fetched only when the portal sends a hash and that hash differs from the
        // stored one, or when the cached file is missing.
        if (tgH.isNotEmpty() && (tgH != p.getString("tg_h", "") || !list.exists())) {
            // The old hash is sent only if the file still exists; otherwise an empty hash asks for
            // the full list rather than a same reply.
            val h = if (list.exists()) p.getString("tg_h", "")!! else ""
            val tg = call(app, mapOf("a" to "talkgroups", "h" to h))
            if (tg != null && tg.first == 200) {
                val t = JSONObject(tg.second)
                // same means the portal found the sent hash current, so there is no list to write.
                if (t.optBoolean("ok") && !t.optBoolean("same") && t.optJSONArray("g") != null) {
                    // The list is written to a temp file and then renamed, so a half-written
                    // download never replaces the working list.
                    val tmp = File(list.path + ".tmp")
                    tmp.writeText(JSONObject()
                        .put("v", t.optLong("v")).put("h", t.optString("h"))
                        .put("g", t.getJSONArray("g")).toString())
                    if (tmp.renameTo(list)) {
                        // The hash is recorded only after the rename succeeds; if the rename
                        // fails, the next sync fetches again.
                        p.edit().putString("tg_h", t.optString("h", tgH)).apply()
                        TalkgroupRepository.reloadBlocking(app)
                        changed = true
                    }
                } else if (t.optBoolean("same")) {
                    // Storing the new hash here lets the next sync skip the download.
                    p.edit().putString("tg_h", tgH).apply()
                }
            }
        }

        // 3) fav — dua arah lewat a=fav / a=fav_set.
        if (syncFavs(app, f.optLong("fav_at", 0L))) changed = true
        return changed
    }

    /**
     * Samakan favorit lokal dengan portal.
     *
     * @return true bila daftar lokal ikut berubah.
     */
    private fun syncFavs(app: Context, serverAt: Long): Boolean {
        val p = prefs(app)
        val dirty = p.getBoolean("fav_dirty", false)
        val local = TalkgroupRepository.favorites(app)
        // Unggah bila lokal berubah, atau server belum punya favorit sementara lokal berisi.
        if (dirty || serverAt == 0L && local.isNotEmpty()) { pushFavs(app, local); return false }
        // A server timestamp of zero, or one equal to the last recorded timestamp, means there is
        // nothing new to download.
        if (serverAt <= 0L || serverAt == p.getLong("fav_at", 0L)) return false

        val r = call(app, mapOf("a" to "fav")) ?: return false
        if (r.first != 200) return false
        val j = JSONObject(r.second)
        val arr = j.optJSONArray("items") ?: return false
        // Blank items are dropped, and order is kept as the portal sent it.
        val remote = (0 until arr.length()).map { arr.optString(it) }.filter(String::isNotBlank)
        // The timestamp is saved before comparing the lists, so an identical remote list is not
        // fetched again.
        p.edit().putLong("fav_at", j.optLong("at", serverAt)).apply()
        // List equality depends on order, so the same items in a different order still replace the
        // local favorites.
        if (remote == local) return false
        TalkgroupRepository.replaceFavorites(app, remote)
        return true
    }

    /**
     * Clears fav_dirty only when the portal answers ok. On failure the flag stays set and the next
     * sync retries the upload.
     */
    private fun pushFavs(app: Context, items: List<String>): Boolean {
        val r = call(app, mapOf("a" to "fav_set", "items" to JSONArray(items).toString())) ?: return false
        if (r.first != 200) return false
        val j = JSONObject(r.second)
        if (!j.optBoolean("ok")) return false
        // Saving the server's timestamp makes the next sync's fav_at match, so the upload is not
        // downloaded back.
        prefs(app).edit().putBoolean("fav_dirty", false)
            .putLong("fav_at", j.optLong("at", 0L)).apply()
        return true
    }

    /** Tandai favorit berubah; unggah 3 detik setelah perubahan terakhir. */
    fun favoritesChanged(ctx: Context) {
        val app = ctx.applicationContext
        appCtx = app
        // The dirty flag is set first, so a push that fails or never fires is retried by the next
        // sync.
        prefs(app).edit().putBoolean("fav_dirty", true).apply()
        main.removeCallbacks(favPush)
        // This debounces edits: changes at 0 s, 1 s and 2 s produce a single upload at about 5 s.
        main.postDelayed(favPush, 3000L)
    }

    private fun pushFavsNow() {
        // Nothing is sent if neither sync nor favoritesChanged has stored a Context yet.
        val app = appCtx ?: return
        if (akun() != null && System.currentTimeMillis() >= blockedUntil) {
            // The job is queued on the shared worker, so it runs after any sync already in
            // progress.
            worker.execute {
                try {
                    pushFavs(app, TalkgroupRepository.favorites(app))
                } catch (_: Exception) {}
            }
        }
    }

    // -----------------------------------------------------------------
    //  Statis — TG statis akun di portal.
    // -----------------------------------------------------------------

    /** Hasil baca/simpan TG statis; [fromPortal] = data bersumber dari portal (`src`). */
    data class Statis(
        val ok: Boolean,
        val ts1: List<Int>,
        val ts2: List<Int>,
        val fromPortal: Boolean,
        val max: Int,
        val message: String,
        val ids: List<Int> = emptyList(),
        val hotspots: List<Hs> = emptyList(),
    )

    /** TG statis satu hotspot/DMR ID. */
    data class Hs(val id: Int, val ts1: List<Int>, val ts2: List<Int>)

    /**
     * optInt turns non-numbers into 0, and the positive filter drops them; for example
     * [91,"x",-1,3100] gives [91,3100].
     */
    private fun positiveInts(arr: JSONArray?): List<Int> =
        if (arr == null) emptyList()
        else (0 until arr.length()).map { arr.optInt(it) }.filter { it > 0 }

    /**
     * Turns an HTTP code and body into a Statis result. Code 0 comes from call when the connection
     * fails, and each failure carries MAX_TG_DEFAULT as its limit.
     */
    private fun statisOf(code: Int, body: String): Statis {
        fun fail(msg: String) = Statis(false, emptyList(), emptyList(), false, MAX_TG_DEFAULT, msg)
        if (code == 0) return fail("Tidak tersambung ke portal.example. Periksa internet.")
        if (code == 401) return fail("Callsign, DMR ID atau password akun tidak cocok dengan portal.example.")
        if (code == 403) return fail("Akun ini tidak bisa mengatur TG statis.")
        if (code == 429) return fail("Terlalu banyak percobaan. Coba lagi nanti.")
        return try {
            val j = JSONObject(body)
            // The portal's own message is preferred, with a generic text holding the HTTP code as
            // fallback.
            if (!j.optBoolean("ok")) return fail(j.optString("message", "").ifBlank { "Portal menolak (kode $code)." })
            val hs = j.optJSONArray("hotspots")
            Statis(
                ok = true,
                ts1 = positiveInts(j.optJSONArray("ts1")),
                ts2 = positiveInts(j.optJSONArray("ts2")),
                fromPortal = j.optString("src") == "portal",
                max = j.optInt("max", MAX_TG_DEFAULT),
                message = "",
                ids = positiveInts(j.optJSONArray("ids")),
                hotspots = if (hs == null) emptyList()
                else (0 until hs.length()).mapNotNull { k ->
                    hs.optJSONObject(k)?.let { o -> Hs(o.optInt("id"), positiveInts(o.optJSONArray("ts1")), positiveInts(o.optJSONArray("ts2"))) }
                }.filter { it.id > 0 },
            )
        } catch (_: Exception) {
            // Reached when the body is not valid JSON, for example an HTML error page.
            fail("Jawaban portal tidak dikenal (kode $code).")
        }
    }

    /** Baca TG statis akun aktif. */
    fun getStatis(ctx: Context, cb: (Statis) -> Unit) = getStatis(ctx, null, 0, cb)

    /**
     * Baca TG statis. [profil] = akun yang dibaca (null = akun aktif);
     * [hid] dikirim ke portal hanya bila ≥ `100000000`.
     */
    fun getStatis(ctx: Context, profil: UserProfile?, hid: Int, cb: (Statis) -> Unit) {
        val app = ctx.applicationContext
        // A missing or guest account gets its callback synchronously on the caller's thread; only
        // network results are posted to the main thread.
        if (akunOf(profil) == null) { cb(Statis(false, emptyList(), emptyList(), false, MAX_TG_DEFAULT, "Isi akun portal.example (bukan akun tamu) di Profil.")); return }
        worker.execute {
            // Any exception is turned into null, which statisOf reports as no connection.
            val r = try { call(app, hidForm(mapOf("a" to "statis"), hid), profil) } catch (_: Exception) { null }
            val out = statisOf(r?.first ?: 0, r?.second ?: "")
            main.post { cb(out) }
        }
    }

    /** Simpan TG statis akun aktif. */
    fun setStatis(ctx: Context, ts1: String, ts2: String, cb: (Statis) -> Unit) =
        setStatis(ctx, ts1, ts2, null, 0, cb)

    /** Simpan TG statis sebagai akun [profil] untuk DMR ID [hid]. */
    fun setStatis(ctx: Context, ts1: String, ts2: String, profil: UserProfile?, hid: Int, cb: (Statis) -> Unit) {
        val app = ctx.applicationContext
        // Same synchronous failure path as the read; ts1 and ts2 are sent exactly as the caller
        // gave them.
        if (akunOf(profil) == null) { cb(Statis(false, emptyList(), emptyList(), false, MAX_TG_DEFAULT, "Isi akun portal.example (bukan akun tamu) di Profil.")); return }
        worker.execute {
            val r = try { call(app, hidForm(mapOf("a" to "statis_set", "ts1" to ts1, "ts2" to ts2), hid), profil) } catch (_: Exception) { null }
            val out = statisOf(r?.first ?: 0, r?.second ?: "")
            main.post { cb(out) }
        }
    }

    /** Sisipkan `hid` hanya bila ≥ `100000000`. */
    private fun hidForm(form: Map<String, String>, hid: Int): Map<String, String> =
        if (hid >= 100_000_000) form + ("hid" to hid.toString()) else form

    /**
     * Panggil tg_api.php sebagai [profil] (null = akun aktif). Body `application/x-www-form-urlencoded`
     * dengan `v=1`. Mengembalikan (HTTP code, body); null bila akun/callsign belum ada.
     */
    private fun call(app: Context, form: Map<String, String>, profil: UserProfile? = null): Pair<Int, String>? {
        val akunAktif = akunOf(profil) ?: return null
        // The credentials come first in insertion order, and putAll lets a form key with the same
        // name replace them. Every key and value is URL-encoded as UTF-8.
        val body = linkedMapOf("v" to "1", "call" to akunAktif.call, "dmr_id" to akunAktif.norriTec.toString(), "password" to akunAktif.password)
            .apply { putAll(form) }
            .entries.joinToString("&") {
                "${java.net.URLEncoder.encode(it.key, "UTF-8")}=${java.net.URLEncoder.encode(it.value, "UTF-8")}"
            }.toByteArray(Charsets.UTF_8)
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(serverUrl).openConnection() as HttpURLConnection
            if (conn is javax.net.ssl.HttpsURLConnection) {
                try {
                    // Uses the socket factory from UserDatabase when it returns one; any error
                    // keeps the platform default.
                    UserDatabase.getTrustedSslSocketFactory(app)?.let { (conn as javax.net.ssl.HttpsURLConnection).sslSocketFactory = it }
                } catch (_: Exception) {}
            }
            conn.connectTimeout = 8000
            conn.readTimeout = 20000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.useCaches = false
            // Redirects are not followed, so a 3xx reaches the callers as a non-200 code.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.setRequestProperty("Accept", "application/json")
            // Fixed-length streaming sends the exact byte count of the encoded form.
            conn.setFixedLengthStreamingMode(body.size)
            conn.outputStream.use { out -> out.write(body) }
            val code = conn.responseCode
            // Non-2xx bodies are read from the error stream, which can be null; in that case the
            // body becomes an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            code to (stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: "")
        } catch (_: Exception) {
            // Every failure collapses to code 0 with an empty body; doSync treats that as not 200.
            0 to ""
        } finally {
            // Runs on every path, releasing the connection after success or failure.
            conn?.disconnect()
        }
    }
}
