/*
 * Sends form-encoded POST requests to a single portal endpoint and turns the JSON replies into
 * badge counts, a monthly ranking and a locally cached e-KTA image. Every action goes through
 * call(). It gets a token from ensureToken(), which reads it from SharedPreferences or logs in,
 * then sends the action and retries once with a forced login on a 401. The network work runs on
 * one daemon thread, so requests run one at a time in the order they were submitted, and results
 * are posted back to the main thread. The token preferences and the blockedUntil map are shared
 * across all actions, and akun() must return an account before any request is sent.
 */
package com.norritec.dvs.data

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * PortalApp -- klien tunggal ke app_api.php portal. Semua koneksi HTTPS
 * memakai UserDatabase.getTrustedSslSocketFactory(context) bila tersedia.
 *
 * Akun guest (lihat AkunVerifikasi.isGuest) diperlakukan seperti "belum
 * punya akun" dan tidak pernah dipakai untuk memanggil portal.
 *
 * Cache token per akun di SharedPreferences (tok_<CALL>) -- jangan login
 * ulang tiap buka aplikasi. Pada 401: sekali login ulang; bila login
 * ditolak 401/403, login ulang akun ini dijeda 10 menit di proses ini --
 * kalau tidak, poll/badges berkala jadi badai percobaan login yang gagal.
 */
object PortalApp {

    private const val ENDPOINT = "https://portal.example/login/app_api.php"
    /** Halaman login web; tujuan ditambahkan setelah ?next=. */
    const val WEB_LOGIN = "https://portal.example/login/login.php?next="
    private const val PREFS = "diva_portal_app"
    private val GUEST = setOf("PC00CA")
    /**
     * 10 * 60 * 1000 = 600000 ms, added to the current time when a login is rejected.
     */
    private const val LOGIN_RETRY_MS = 10 * 60 * 1000L

    /**
     * One thread means token refreshes and e-KTA file writes from different actions never overlap,
     * and the daemon flag keeps the thread from holding the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "PortalApp").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by the upper-cased callsign. A future timestamp makes ensureToken refuse to log in for
     * that account, and a successful login removes the entry.
     */
    private val blockedUntil = ConcurrentHashMap<String, Long>()

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ── Akun aktif (dari Profil User) ───────────────────────────────

    data class Akun(val call: String, val norriTec: Int, val password: String)

    /** Akun portal aktif dari Profil User, atau null bila belum lengkap
     * atau akun guest. */
    fun akun(): Akun? {
        val p = ChannelRepository.activeAccount() ?: return null
        // Trimming and upper-casing make token keys and file names independent of how the callsign
        // was typed; for example, " ab1cd " becomes "AB1CD".
        val call = p.callsign.trim().uppercase()
        if (call.isEmpty() || AkunVerifikasi.isGuest(call)) return null
        if (p.password.isEmpty() || p.norriTec <= 0) return null
        return Akun(call, p.norriTec, p.password)
    }

    /** Alasan singkat fitur portal belum siap pakai; "" bila siap. */
    fun notReadyReason(): String {
        // The checks run in the same order as akun(), so this returns "" exactly when akun() would
        // return an account.
        val p = ChannelRepository.activeAccount()
            ?: return "Belum ada Profil User -- tambahkan akun portal.example Anda di Profil."
        val call = p.callsign.trim().uppercase()
        return when {
            call.isEmpty() -> "Callsign Profil User masih kosong."
            AkunVerifikasi.isGuest(call) -> "Akun tamu ($call) tidak bisa memakai fitur portal."
            p.password.isEmpty() -> "Password akun di Profil User masih kosong."
            p.norriTec <= 0 -> "DMR ID di Profil User masih kosong."
            else -> ""
        }
    }

    // ── Transport (satu-satunya jalur jaringan portal) ─────────────

    internal class Raw(val code: Int, val text: String, val bytes: ByteArray?)

    /**
     * HTTP error statuses do not throw: they return the code with the error body as text.
     * Connection or I/O failures propagate as exceptions, which the callers catch.
     */
    internal fun post(c: Context, params: Map<String, String>, wantBytes: Boolean, url: String = ENDPOINT): Raw {
        /**
         * Only the values are URL-encoded, so keys must already be form-safe.
         */
        val body = params.entries.joinToString("&") { (k, v) ->
            "$k=" + URLEncoder.encode(v, "UTF-8")
        }.toByteArray(Charsets.UTF_8)
        val conn = URL(url).openConnection() as HttpURLConnection
        if (conn is HttpsURLConnection) {
            try {
                // If the factory is null or fetching it throws, the connection keeps its default
                // factory.
                UserDatabase.getTrustedSslSocketFactory(c)?.let { conn.sslSocketFactory = it }
            } catch (e: Exception) {
                // tetap memakai socket factory bawaan
            }
        }
        /**
         * Allows up to 8 s to connect and 15 s per read.
         */
        conn.connectTimeout = 8_000
        conn.readTimeout = 15_000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        try {
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // Non-2xx replies are read from errorStream so the server's JSON message still reaches
            // callers. A null errorStream yields empty text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // Bytes come back only when the caller asked for them and the body is labelled as an
            // image. A JSON error for the kta action therefore arrives as text with bytes null.
            if (wantBytes && (conn.contentType ?: "").startsWith("image/") && stream != null) {
                val out = ByteArrayOutputStream()
                stream.use { it.copyTo(out) }
                return Raw(code, "", out.toByteArray())
            }
            return Raw(code, stream?.bufferedReader()?.use { it.readText() } ?: "", null)
        } finally {
            conn.disconnect()
        }
    }

    // ── Token (cache per akun; 401 sekali login ulang; 401/403 → jeda) ──

    private fun tokKey(call: String) = "tok_$call"

    /**
     * Returns the token paired with "", or null paired with a user-facing reason. Without force, a
     * cached non-blank token is returned with no network call. With force, the cache is skipped
     * but the block window still applies.
     */
    private fun ensureToken(c: Context, force: Boolean): Pair<String?, String> {
        val a = akun() ?: return null to notReadyReason()
        if (!force) {
            prefs(c).getString(tokKey(a.call), null)?.takeIf { it.isNotBlank() }?.let { return it to "" }
        }
        // Checked after the cache read, so a cached token keeps working while logins are paused.
        if (System.currentTimeMillis() < (blockedUntil[a.call] ?: 0L)) {
            return null to "Login portal ditolak -- periksa password di Profil User"
        }
        // The login label is the app tag if it is non-blank, otherwise a version string, followed
        // by the device model.
        val base = QsoSync.appTag.ifBlank { "diva-v${QsoLog.PROGRAM_VERSION}" }
        val label = "$base ${Build.MODEL}"
        val r = post(c, mapOf(
            "a" to "login", "call" to a.call, "dmr_id" to a.norriTec.toString(),
            "password" to a.password, "label" to label), false)
        // A non-JSON body gives j == null, so the messages fall back to the generic texts below.
        val j = runCatching { JSONObject(r.text) }.getOrNull()
        if (r.code == 200 && j?.optBoolean("ok") == true) {
            val t = j.optString("token")
            prefs(c).edit().putString(tokKey(a.call), t).apply()
            // A successful login clears any earlier pause.
            blockedUntil.remove(a.call)
            return t to ""
        }
        if (r.code == 401 || r.code == 403) {
            // Only 401 and 403 start the ten-minute pause. Failures such as HTTP 500 or a timeout
            // can be retried on the very next call.
            blockedUntil[a.call] = System.currentTimeMillis() + LOGIN_RETRY_MS
            return null to (j?.optString("message")?.ifBlank { null } ?: "Login portal ditolak")
        }
        return null to (j?.optString("message")?.ifBlank { null } ?: "Portal belum merespons (HTTP ${r.code})")
    }

    /** Satu panggilan aksi dengan token + login ulang sekali pada 401. */
    private fun call(c: Context, action: String, wantBytes: Boolean = false): Pair<Raw?, String> {
        val (tok, err) = ensureToken(c, false)
        if (tok == null) return null to err
        var r = post(c, mapOf("a" to action, "token" to tok), wantBytes)
        // Only a 401 triggers a retry, and only once. The second reply is returned whatever its
        // code.
        if (r.code == 401) {
            // The stale token is removed first, so if the forced login fails, later calls do not
            // reuse it.
            akun()?.let { prefs(c).edit().remove(tokKey(it.call)).apply() }
            val (t2, e2) = ensureToken(c, true)
            if (t2 == null) return null to e2
            r = post(c, mapOf("a" to action, "token" to t2), wantBytes)
        }
        return r to ""
    }

    // ── Jalur async umum (hasil di main thread) ────────────────────

    data class Reply<T>(val ok: Boolean, val value: T?, val message: String)

    private fun <T> async(work: () -> Reply<T>, cb: (Reply<T>) -> Unit) {
        executor.execute {
            // Any Exception from work, such as a timeout in post, becomes a failed Reply, so cb
            // still runs on the main thread.
            val res: Reply<T> = try {
                work()
            } catch (e: Exception) {
                Reply(false, null, "tidak terhubung ke portal (${e.message ?: "jaringan"})")
            }
            main.post { cb(res) }
        }
    }

    /**
     * Returns null for a null Raw or for a non-JSON body such as an image.
     */
    private fun json(r: Raw?): JSONObject? = runCatching { JSONObject(r?.text ?: "") }.getOrNull()

    // ── Aksi: badges ────────────────────────────────────────────────

    data class Badges(val mail: Int, val chat: Int, val ann: Int, val annTitle: String) {
        // For example, 2 mail, 1 chat and 0 ann give 3.
        val total get() = mail + chat + ann
    }

    /** Snapshot badge terakhir yang berhasil dimuat; null = belum pernah. */
    @Volatile var lastBadges: Badges? = null
        private set

    fun badges(c: Context, cb: (Reply<Badges>) -> Unit) {
        // Capturing the application context keeps the background work from holding an Activity.
        val app = c.applicationContext
        async({
            val (r, err) = call(app, "badges")
            val j = json(r)
            // Both HTTP 200 and ok=true are required. Missing counts default to 0 through optInt.
            if (r?.code == 200 && j?.optBoolean("ok") == true) {
                Badges(
                    mail = j.optInt("mail"), chat = j.optInt("chat"),
                    ann = j.optInt("ann"), annTitle = j.optString("ann_title")
                ).also { lastBadges = it }.let { Reply(true, it, "") }
            } else {
                // Prefers the token error from call(). Otherwise it uses the server's message,
                // which may be empty.
                Reply(false, null, err.ifBlank { j?.optString("message") ?: "" })
            }
        }, cb)
    }

    // ── Aksi: rank ──────────────────────────────────────────────────

    data class RankRow(val pos: Int, val call: String, val name: String, val score: Double)
    data class RankMe(val pos: Int, val score: Double, val minutes: Double, val days: Int, val nets: Int)
    data class Rank(
        val month: String, val participants: Int, val me: RankMe?,
        val top: List<RankRow>, val lastMonthPos: Int
    )

    fun rank(c: Context, cb: (Reply<Rank>) -> Unit) {
        val app = c.applicationContext
        async({
            val (r, err) = call(app, "rank")
            val j = json(r)
            if (r?.code == 200 && j?.optBoolean("ok") == true) {
                val top = mutableListOf<RankRow>()
                // A missing top array gives an empty list, not a failure.
                j.optJSONArray("top")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        // getJSONObject throws when an element is not an object, and async turns
                        // that into a failed Reply.
                        val o = arr.getJSONObject(i)
                        top.add(RankRow(o.optInt("pos"), o.optString("call"),
                            o.optString("name"), o.optDouble("score")))
                    }
                }
                // me is null when the reply has no me object.
                val me = j.optJSONObject("me")?.let { o ->
                    RankMe(o.optInt("pos"), o.optDouble("score"),
                        o.optDouble("minutes"), o.optInt("days"), o.optInt("nets"))
                }
                Reply(true, Rank(
                    month = j.optString("month"), participants = j.optInt("participants"),
                    me = me, top = top, lastMonthPos = j.optInt("last_month_pos")
                ), "")
            } else {
                Reply(false, null, err.ifBlank { j?.optString("message") ?: "" })
            }
        }, cb)
    }

    // ── Aksi: kta (e-KTA, sinkron-versi) ────────────────────────────

    fun ktaFile(c: Context): File? {
        val a = akun() ?: return null
        // Uses the same path that syncKta writes to. Returns null when there is no account or the
        // file does not exist yet.
        val f = File(c.applicationContext.filesDir, "portal_kta_${a.call}.jpg")
        return f.takeIf { it.isFile }
    }

    /** Cek versi murah (kta_meta); unduh ulang HANYA bila v berubah dari
     * versi tersimpan atau file belum ada. Hasil: file (baru atau tersimpan
     * lama), apakah diperbarui, pesan. Tanpa file tersimpan = null. */
    fun syncKta(c: Context, cb: (File?, Boolean, String) -> Unit) {
        val app = c.applicationContext
        val a = akun()
        if (a == null) {
            // Without an account, the callback runs synchronously on the caller's thread instead
            // of through the main handler.
            cb(null, false, notReadyReason())
            return
        }
        val dest = File(app.filesDir, "portal_kta_${a.call}.jpg")
        executor.execute {
            var fresh = false
            var msg = ""
            try {
                val (meta, err) = call(app, "kta_meta")
                val j = json(meta)
                if (meta?.code == 200 && j?.optBoolean("ok") == true) {
                    val v = j.optString("v")
                    // Downloads only when v is non-blank and either differs from the stored
                    // kta_v_<CALL> or the file is missing. For example, stored "3", server "3" and
                    // the file present means no download, fresh stays false and msg stays empty. A
                    // blank v skips the download without any message.
                    if (v.isNotBlank() && (v != prefs(app).getString("kta_v_" + a.call, "") || !dest.isFile)) {
                        val (raw, err2) = call(app, "kta", wantBytes = true)
                        val bytes = raw?.bytes
                        if (raw?.code == 200 && bytes != null && bytes.isNotEmpty()) {
                            // The temp file is written first, so a failed write leaves the
                            // existing image in place. The old file is deleted only after the new
                            // bytes are on disk.
                            val tmp = File(app.filesDir, "portal_kta_${a.call}.tmp")
                            tmp.writeBytes(bytes)
                            if (dest.exists()) dest.delete()
                            tmp.renameTo(dest)
                            // The version is saved only after a successful download, so a failed
                            // one is retried on the next sync.
                            prefs(app).edit().putString("kta_v_" + a.call, v).apply()
                            fresh = true
                        } else msg = err2.ifBlank { "e-KTA belum bisa diunduh" }
                    }
                } else msg = err.ifBlank {
                    j?.optString("message")?.ifBlank { null } ?: "e-KTA belum tersedia"
                }
            } catch (e: Exception) {
                // Covers network and file errors alike. Any previously stored file is still
                // reported below.
                msg = "tidak terhubung ke portal"
            }
            // Reports whatever file exists now, so a failed sync still returns the old image with
            // fresh false.
            val out = if (dest.isFile) dest else null
            main.post { cb(out, fresh, msg) }
        }
    }
}
