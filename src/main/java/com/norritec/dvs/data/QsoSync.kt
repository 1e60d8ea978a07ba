/*
 * The queue that uploads logged QSOs to the member dashboard of the portal. Queued records and the
 * per-uid send state live in one JSON file in filesDir, so old logbook rows still show whether they
 * were sent. A pass runs on a single daemon thread and posts each queued record with the
 * credentials of the record's own account. A refusal ends that record, while a network, server or
 * login problem leaves it waiting and schedules a retry with a growing delay. Every change raises
 * version, which the logger dialogs poll.
 */
package com.norritec.dvs.data

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Antrean kirim QSO ke qso_api.php (tampil di dashboard anggota).
 * Status per uid: 0 belum ada, 1 ANTRE, 2 TERKIRIM, 3 DITOLAK.
 */
object QsoSync {

    private const val URL_API = "https://portal.example/login/qso_api.php"
    private const val FILE = "qso_sync.json"
    private const val JEDA_MIN_MS = 30_000L
    private const val JEDA_MAKS_MS = 15 * 60_000L

    /** Label aplikasi yang dikirim sebagai `app` (diisi QsoSyncSetup). */
    @Volatile var appTag: String = ""

    /** Naik setiap antrean/status berubah. */
    @Volatile var version: Int = 0
        private set

    private val lock = Any()
    private var file: File? = null
    private val antre = LinkedHashMap<String, Map<String, String>>()
    private val status = HashMap<String, Int>()
    @Volatile private var pesan = ""
    private var jalan = false
    private var ulang = false
    @Volatile private var jedaMs = JEDA_MIN_MS
    @Volatile private var tundaSampai = 0L
    @Volatile private var app: Context? = null

    private val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "QsoSync").apply { isDaemon = true }
    }

    /** Muat antrean dari filesDir (sekali per proses; ulang bila filesDir lain). */
    internal fun init(ctx: Context) {
        val a = ctx.applicationContext
        val f = File(a.filesDir, FILE)
        synchronized(lock) {
            if (file == f) return
            app = a
            file = f
            antre.clear(); status.clear()
            try {
                if (f.isFile) {
                    val j = JSONObject(f.readText())
                    val q = j.optJSONArray("q") ?: JSONArray()
                    for (i in 0 until q.length()) {
                        val o = q.optJSONObject(i) ?: continue
                        val rec = LinkedHashMap<String, String>()
                        o.keys().forEach { k -> rec[k] = o.optString(k) }
                        rec["APP_NORRITEC_UID"]?.takeIf { it.isNotEmpty() }?.let { antre[it] = rec }
                    }
                    val s = j.optJSONObject("s") ?: JSONObject()
                    s.keys().forEach { k -> status[k] = s.optInt(k) }
                }
            } catch (_: Exception) { }
            version++
        }
    }

    /** Tulis antrean + status; dipanggil di dalam [lock]. */
    private fun simpan() {
        val f = file ?: return
        val q = JSONArray()
        antre.values.forEach { q.put(JSONObject(it)) }
        val s = JSONObject()
        status.forEach { (k, v) -> s.put(k, v) }
        try { f.writeText(JSONObject().put("q", q).put("s", s).toString()) } catch (_: Exception) { }
        version++
    }

    /** Satu baris status untuk layar logger; "" bila tidak ada yang perlu dikabarkan. */
    fun statusLine(): String {
        val n = synchronized(lock) { antre.size }
        if (n == 0) return pesan
        return "$n QSO menunggu kirim" + if (pesan.isNotEmpty()) " -- $pesan" else ""
    }

    fun stateOf(uid: String?): Int {
        if (uid.isNullOrEmpty()) return 0
        return synchronized(lock) { status[uid] ?: 0 }
    }

    /** Masukkan satu record ke antrean (kunci: APP_NORRITEC_UID). False untuk record tamu. */
    fun enqueue(rec: Map<String, String>): Boolean {
        if (!tambah(rec)) return false
        kick()
        return true
    }

    /** Masukkan banyak record; kembalikan jumlah yang baru masuk antrean. */
    fun enqueueAll(list: List<Map<String, String>>): Int {
        var n = 0
        for (r in list) if (stateOf(r["APP_NORRITEC_UID"]) == 0 && tambah(r)) n++
        if (n > 0) kick(true)
        return n
    }

    private fun tambah(rec: Map<String, String>): Boolean {
        val uid = rec["APP_NORRITEC_UID"]
        if (uid.isNullOrEmpty() || AkunVerifikasi.isGuest(rec["STATION_CALLSIGN"])) return false
        synchronized(lock) {
            if (file == null) return false
            // A record already queued or already sent is not sent twice.
            val st = status[uid] ?: 0
            if (st == 1 || st == 2) return true
            antre[uid] = LinkedHashMap(rec)
            status[uid] = 1
            simpan()
        }
        return true
    }

    /** Batalkan kiriman (record dihapus dari logbook). */
    fun cancel(uid: String?) {
        if (uid.isNullOrEmpty()) return
        synchronized(lock) {
            val q = antre.remove(uid)
            val st = status.remove(uid)
            if (q != null || st != null) simpan()
        }
    }

    /** Jalankan satu putaran kirim di latar; [force] mengabaikan jeda coba-ulang. */
    fun kick(force: Boolean = false) {
        val a = app ?: return
        synchronized(lock) {
            if (!force && System.currentTimeMillis() < tundaSampai) return
            // A pass is already running, so one more pass is requested after it.
            if (jalan) { ulang = true; return }
            jalan = true
        }
        worker.execute { putaran(a) }
    }

    private fun putaran(a: Context) {
        while (true) {
            val gagal = try {
                QsoSyncSetup.isSyncEnabled(a) && !kirimSemua(a)
            } catch (_: Exception) { true }
            synchronized(lock) {
                if (gagal || !ulang) {
                    jalan = false; ulang = false
                    jadwal(gagal)
                    version++
                    return
                }
                ulang = false
            }
        }
    }

    /** Sinyal putus / server sibuk: coba lagi otomatis, jeda makin panjang. */
    private fun jadwal(gagal: Boolean) {
        if (!gagal) { jedaMs = JEDA_MIN_MS; tundaSampai = 0L; return }
        val j = jedaMs
        tundaSampai = System.currentTimeMillis() + j
        jedaMs = minOf(j * 2, JEDA_MAKS_MS)
        worker.schedule({ kick(true) }, j, TimeUnit.MILLISECONDS)
    }

    /** Kirim antrean satu per satu; false bila harus dicoba ulang nanti. */
    private fun kirimSemua(a: Context): Boolean {
        var terkirim = 0
        var ditolak = 0
        var tolakTerakhir = ""
        while (true) {
            val rec = synchronized(lock) { antre.values.firstOrNull() } ?: break
            val uid = rec["APP_NORRITEC_UID"] ?: ""
            val akun = akunOf(rec["STATION_CALLSIGN"])
            if (akun == null) {
                pesan = "belum ada akun (bukan tamu) di Profil untuk mengirim"
                return false
            }
            val (code, body) = kirimForm(a, URL_API, linkedMapOf(
                "v" to "1", "call" to akun.call, "dmr_id" to akun.norriTec.toString(),
                "password" to akun.password, "app" to appTag, "uid" to uid,
                "adif" to QsoLog.encodeRecord(rec)))
            var alasan = ""
            val hasil = when {
                code == 200 -> try {
                    val j = JSONObject(body)
                    alasan = j.optString("message")
                    if (j.optBoolean("ok")) 2 else 3
                } catch (_: Exception) { 0 }
                code == 401 || code == 403 || code == 429 -> {
                    pesan = "login portal ditolak (kode $code), dicoba lagi nanti"
                    return false
                }
                code in 400..499 -> 3
                else -> 0
            }
            if (hasil == 0) {
                pesan = if (code == 0) "tidak tersambung, dikirim ulang otomatis" else "server sibuk (kode $code), dicoba lagi nanti"
                return false
            }
            synchronized(lock) {
                // The record may have been cancelled while it was being sent.
                if (antre.remove(uid) != null) { status[uid] = hasil; simpan() }
            }
            if (hasil == 2) terkirim++ else { ditolak++; if (alasan.isNotBlank()) tolakTerakhir = alasan }
        }
        if (terkirim + ditolak > 0) {
            pesan = listOfNotNull(
                if (terkirim > 0) "$terkirim QSO terkirim ke server" else null,
                if (ditolak > 0) "$ditolak QSO ditolak server" + if (tolakTerakhir.isNotEmpty()) " ($tolakTerakhir)" else "" else null
            ).joinToString(", ")
        }
        return true
    }

    /** Akun pemilik record (STATION_CALLSIGN); selain itu akun aktif bukan tamu. */
    private fun akunOf(stationCall: String?): PortalApp.Akun? {
        val c = stationCall?.trim()?.uppercase().orEmpty()
        if (c.isNotEmpty()) {
            ChannelRepository.profiles.toList().firstOrNull {
                it.callsign.trim().uppercase() == c && it.password.isNotEmpty() && it.norriTec > 0
            }?.let { return PortalApp.Akun(c, it.norriTec, it.password) }
        }
        return PortalApp.akun()
    }
}

/** Buka koneksi ke [url] dengan socket factory UserDatabase (ISRG Root X1) dan batas waktu. */
internal fun bukaKoneksi(ctx: Context, url: String): HttpURLConnection =
    (URL(url).openConnection() as HttpURLConnection).apply {
        if (this is HttpsURLConnection) UserDatabase.getTrustedSslSocketFactory(ctx.applicationContext)?.let { sslSocketFactory = it }
        connectTimeout = 8_000
        readTimeout = 15_000
    }

/** POST form (UTF-8) ke [url]; mengembalikan (kode HTTP, body), atau (0, "") bila gagal tersambung. */
internal fun kirimForm(ctx: Context, url: String, form: Map<String, String>): Pair<Int, String> =
    // PortalApp.post encodes only the values; every key sent here (v, call, KEY, ADIF, a, lat, ...)
    // is already form-safe, so the body is the same bytes as when both sides were encoded.
    try { PortalApp.post(ctx.applicationContext, form, false, url).let { it.code to it.text } } catch (_: Exception) { 0 to "" }
