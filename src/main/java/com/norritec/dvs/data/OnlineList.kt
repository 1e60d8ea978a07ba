/*
 * Keeps one shared, cached online-user list for a single normalised host and talk-group pair and
 * refreshes it by polling a form-POST endpoint. Callers register callbacks with start and remove
 * them with stop, and setTarget changes what is watched. poll runs on the main looper and hands
 * each request to one background thread through fetch. fetch tries up to three app accounts in
 * turn through post, then turns the HTTP code and JSON body into a State. The result goes back to
 * the main looper, where it updates last, notifies listeners and picks the next delay or backoff.
 */
package com.norritec.dvs.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Daftar user online per host + TG, di-poll berkala (POST form) ke [serverUrl].
 *
 * Form: v=1, call, dmr_id, password, host, tg, h (h = hash respons sebelumnya, "" kalau belum ada).
 * Akun diambil dari profil app (maks 3); akun berikutnya dicoba hanya kalau server jawab 401.
 *
 * [State.status]:
 *  - "loading" = target baru, belum ada respons
 *  - "ok" (atau nilai "status" dari server) = daftar user
 *  - "same" = respons tidak berubah, state lama dipertahankan
 *  - "noaccount" = tidak ada akun app yang bisa dipakai (backoff 30 menit)
 *  - "auth" = 401 atau 429 (backoff 30 menit)
 *  - "guest" = 403 (backoff 30 menit)
 *  - "error" = error lain / respons rusak (poll lagi setelah 60 detik)
 */
object OnlineList {

    /** 1 user online (respons server). */
    data class User(
        val norriTec: Int,        // id DMR (0 kalau server tidak kirim)
        val callsign: String,  // callsign
        val name: String,      // nama, kalau server kasih
        val device: String,    // perangkat, dari server
        val kind: String,      // jenis, dari server
        val tx: Boolean        // true kalau server kirim tx=1
    )

    /**
     * One snapshot per host and talk group; status-only snapshots carry an empty server, no
     * talker, no users and an empty hash.
     */
    data class State(
        val host: String,
        val tg: Int,
        val status: String,    // lihat definisi di KDoc File
        val server: String,
        val talking: String?,  // callsign dari field "talk", atau null
        val users: List<User>, // daftar user dari server
        val hash: String       // penanda respons
    )

    /** Callsign akun tamu. Tidak dipakai di sisi klien. */
    private val GUEST_CALLS: Set<String> = setOf("PC00CA")

    const val URL_DEFAULT = "https://portal.example/login/online_api.php"
    /**
     * Read on each POST, so a change takes effect from the next request.
     */
    @Volatile var serverUrl: String = URL_DEFAULT

    private const val INTERVAL_MS = 20_000L
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread means at most one request runs at a time and it does not keep the
     * process alive.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "OnlineList").apply { isDaemon = true }
    }

    private val listeners = mutableSetOf<(State) -> Unit>()
    /**
     * Host is trimmed and lowercased, and null means nothing is watched; it is compared against
     * last to decide whether a cached snapshot applies.
     */
    private var target: Pair<String, Int>? = null
    private var running = false
    private var inFlight = false
    /**
     * Wall-clock time before which poll only re-arms itself for the remaining wait.
     */
    private var backoffUntil = 0L
    @Volatile var last: State? = null
        private set

    /**
     * Iterates over a copy, so a listener may call stop during delivery; an exception in one
     * listener is swallowed and the rest still run.
     */
    private fun emit(s: State) { listeners.toList().forEach { try { it(s) } catch (e: Exception) { } } }

    fun start(context: Context, host: String?, tg: Int, onUpdate: (State) -> Unit) {
        // app is only needed for HTTPS socket setup in post, and start is the only place it is
        // set.
        if (!::app.isInitialized) app = context.applicationContext
        listeners.add(onUpdate)
        running = true
        val t = if (host.isNullOrBlank() || tg <= 0) null else (host.trim().lowercase() to tg)
        val cur = last
        // Replays the cached snapshot at once when it is for the same normalised target, e.g. host
        // " Foo " with tg 9 matches a cached "foo"/9.
        if (cur != null && t != null && cur.host == t.first && cur.tg == t.second) onUpdate(cur)
        setTarget(host, tg)
    }

    fun setTarget(host: String?, tg: Int) {
        val t = if (host.isNullOrBlank() || tg <= 0) null else (host.trim().lowercase() to tg)
        val changed = t != target
        target = t
        if (!running) return
        if (changed) {
            // A new target drops the old snapshot and shows "loading"; clearing the target emits
            // nothing.
            last = if (t != null) State(t.first, t.second, "loading", "", null, emptyList(), "") else null
            last?.let { emit(it) }
            // Any pending backoff from the previous target is cancelled so the new one polls at
            // once.
            backoffUntil = 0L
        }
        // Removing before posting leaves exactly one pending tick, so repeated calls do not stack
        // polls.
        main.removeCallbacks(tick)
        main.post(tick)
    }

    fun stop(onUpdate: (State) -> Unit) {
        listeners.remove(onUpdate)
        // Polling stops only when the last listener leaves; target and last are kept for a later
        // start.
        if (listeners.isEmpty()) { running = false; main.removeCallbacks(tick) }
    }

    private val tick: Runnable = Runnable { poll() }

    private fun poll() {
        main.removeCallbacks(tick)
        if (!running) return
        val t = target ?: return
        val now = System.currentTimeMillis()
        if (now < backoffUntil) { main.postDelayed(tick, backoffUntil - now); return }
        // While a request is outstanding, another poll is not started and is retried after one
        // interval.
        if (inFlight) { main.postDelayed(tick, INTERVAL_MS); return }
        inFlight = true
        // h = hash terakhir utk TARGET yg sama (status "ok"); selain itu h=""
        val cur = last
        // The previous hash is sent only for an "ok" snapshot of this same target, so a "loading"
        // state or an error always asks for a full list.
        val hash = if (cur != null && cur.host == t.first && cur.tg == t.second && cur.status == "ok") cur.hash else ""
        worker.execute {
            val result = fetch(t.first, t.second, hash)
            main.post {
                inFlight = false
                if (!running) return@post
                // A result for a target that has since changed is discarded and the new target is
                // polled immediately.
                if (target != t) { main.post(tick); return@post }
                // backoff 30 menit utk "auth", "noaccount", "guest"; 60 detik utk "error"; selain itu interval normal (20s).
                val intervalMs = when (result.status) {
                    "auth" -> 1_800_000L   // 401/429: backoff 30 menit
                    "noaccount" -> 1_800_000L
                    "guest" -> 1_800_000L
                    "error" -> 60_000L
                    else -> INTERVAL_MS
                }
                // Only the slower cases set a backoff; e.g. "error" at time T sets backoffUntil to
                // T+60000, so an earlier setTarget tick still waits.
                if (intervalMs > INTERVAL_MS) backoffUntil = System.currentTimeMillis() + intervalMs
                val body = if (result.status == "same") last else result
                // A "same" reply keeps the existing snapshot and notifies no one.
                if (result.status != "same" && body != null) { last = body; emit(body) }
                main.postDelayed(tick, intervalMs)
            }
        }
    }

    /** State tanpa data, hanya status. */
    private fun statusState(host: String, tg: Int, status: String) = State(host, tg, status, "", null, emptyList(), "")

    private fun fetch(host: String, tg: Int, h: String): State {
        val accs = accounts()
        // With no usable account, no request is made.
        if (accs.isEmpty()) return statusState(host, tg, "noaccount")
            var lastCode = 0
        var lastBody = ""
        // Credential cycle: coba akun berikutnya hanya kalau 401, selain itu berhenti
        for (acc in accs) {
            val form = mapOf(
                "v" to "1",
                "call" to acc.callsign.trim().uppercase(),
                "dmr_id" to acc.norriTec.toString(),
                "password" to acc.password,
                "host" to host,
                "tg" to tg.toString(),
                "h" to h
            )
            val (code, body) = post(form)
            lastCode = code; lastBody = body
            // Only a 401 moves on to the next account; e.g. account A gets 401 and B gets 200, so
            // B's body is parsed, and if every account gets 401 the result is "auth".
            if (code != 401) break
        }
        return when (lastCode) {
            200 -> try {
                val j = JSONObject(lastBody)
                // A body whose "ok" is missing or false counts as an error, even with status 200.
                if (!j.optBoolean("ok")) statusState(host, tg, "error")
                else if (j.optBoolean("same")) statusState(host, tg, "same")
                else {
                    val arr = j.optJSONArray("u")
                    val list = ArrayList<User>(arr?.length() ?: 0)
                    if (arr != null) for (i in 0 until arr.length()) {
                        // Array entries that are not objects are skipped, and missing fields fall
                        // back to 0 or an empty string.
                        arr.optJSONObject(i)?.let {
                            list.add(User(
                                it.optInt("id"), it.optString("c"), it.optString("n"),
                                it.optString("d"), it.optString("k"),
                                it.optInt("tx") == 1
                            ))
                        }
                    }
                    // The server may supply its own status string; without one the snapshot is
                    // "ok".
                    val st = j.optString("status", "ok")
                    State(host, tg, st,
                        j.optString("server"),
                        j.optString("talk").let { if (it.isNotEmpty() && it != "null") it else null },
                        list, j.optString("h"))
                }
            } catch (e: Exception) { statusState(host, tg, "error") }
            401 -> statusState(host, tg, "auth")
            429 -> statusState(host, tg, "auth") // rate-limited treated like other auth errors by the app
            403 -> statusState(host, tg, "guest")
            else -> statusState(host, tg, "error")
        }
    }

    /** Akun app (profil aktif dulu, tanpa tamu, tanpa duplikat callsign) utk call API. */
    private fun accounts(): List<UserProfile> {
        fun okToSend(p: UserProfile): Boolean {
            return p.callsign.isNotBlank() && p.password.isNotEmpty() && !AkunVerifikasi.isGuest(p.callsign)
        }
        val out = mutableListOf<UserProfile>()
        val seen = mutableSetOf<String>()
        val list = ChannelRepository.profiles.toList()
        // The active profile is placed first and then the whole list follows; the duplicate check
        // below keeps the active one only once, and an out-of-range index simply adds nothing.
        val ordered = listOfNotNull(list.getOrNull(ChannelRepository.activeProfileIndex)) + list
        for (p in ordered) {
            if (!okToSend(p)) continue
            val call = p.callsign.trim().uppercase()
            if (seen.add(call)) out += p
        }
        // At most three distinct callsigns are tried per fetch.
        return out.take(3)
    }

    private lateinit var app: Context

    /** form data POST; return (kode, body). */
    private fun post(form: Map<String, String>): Pair<Int, String> {
        // Keys and values are URL-encoded as UTF-8 and joined as a standard form body.
        val data = form.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }.toByteArray(Charsets.UTF_8)
        val conn = try {
            (URL(serverUrl).openConnection() as HttpURLConnection)
        } catch (e: Exception) { return Pair(0, "") }
        try {
            if (conn is HttpsURLConnection) try {
                UserDatabase.getTrustedSslSocketFactory(app)?.let { conn.sslSocketFactory = it }
            } catch (e: Exception) { }
            conn.connectTimeout = 8_000
            conn.readTimeout = 10_000
            conn.requestMethod = "POST"
            // Redirects are not followed, so a 3xx reply reaches fetch as an unrecognised code and
            // becomes "error".
            conn.doOutput = true; conn.useCaches = false; conn.instanceFollowRedirects = false
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.setRequestProperty("Accept", "application/json")
            // The body length is known in advance, so fixed-length streaming sends it without
            // buffering.
            conn.setFixedLengthStreamingMode(data.size)
            conn.outputStream.use { it.write(data) }
            val code = conn.responseCode
            // Non-2xx replies are read from the error stream, which may be null, giving an empty
            // body.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            return Pair(code, body)
        } catch (e: Exception) { return Pair(0, "") } finally { conn.disconnect() }
    }
}
