/*
 * Stand-in for the radionet HTTPS servers on 127.0.0.1:443, picked by the Host header and path —
 *   api.example/login/app_api.php      (account check, guest trial records per device + guest slot)
 *   portal.example/login/app_api.php   (login → token, badges, rank, kta_meta, kta)
 *   portal.example/login/tg_api.php    (fitur, talkgroups, fav, fav_set, statis, statis_set)
 *   portal.example/login/online_api.php, qso_api.php, lokasi_api.php
 *   userdb.example/data/user.csv, /source/user.csv (operator database)
 *   klub-radio.example/foto/<CALL>.jpg (member photos)
 *   logbook.qrz.com/api                (QRZ.com logbook API: INSERT)
 *   updates.example/apk/               (handed to the update site, UpdateSite.kt)
 * Accounts are checked against stubs/data/accounts.csv; small seed data comes from stubs/data; state is in memory.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Properties
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class Portal(
    private val accounts: Accounts,
    private val online: (port: Int?, tg: Int?) -> List<Reflector.Online>,
    private val dataDir: File,
) {
    private class Jawab(val code: Int, val type: String, val body: ByteArray)
    /** Penolakan di tengah penanganan (kredensial salah, akun tamu, aksi tak dikenal). */
    private class Tolak(val j: Jawab) : Exception()

    data class Tamu(var pakai: Int, var slot: Int, var nama: String, var alamat: String)
    data class Lokasi(val call: String, val lat: Double, val lon: Double, val acc: Double)
    private data class Pesan(val jenis: String, val untuk: String, val judul: String)
    private data class Kota(val nama: String, val prov: String, val negara: String, val lat: Double, val lon: Double)

    private val lock = Any()
    private val acak = SecureRandom()
    private val setelan = Properties().apply { File(dataDir, "portal.properties").reader().use { load(it) } }
    private val tamu = LinkedHashMap<String, Tamu>()             // per ID perangkat
    private val token = HashMap<String, String>()                // token → callsign
    private val qso = LinkedHashMap<String, LinkedHashMap<String, Map<String, String>>>() // call → uid → field ADIF
    private val fav = HashMap<String, Pair<List<String>, Long>>() // call → (favorit, waktu)
    private val statis = HashMap<Int, Pair<List<Int>, List<Int>>>() // DMR ID / ID hotspot → (TS1, TS2)
    private val lokasi = LinkedHashMap<String, Lokasi>()
    private val qrz = LinkedHashMap<String, MutableList<Map<String, String>>>() // KEY → record
    private var logId = 1_000_000L

    /** Baris data stubs/data/[nama] tanpa komentar (#) dan tanpa baris judul kolom. */
    private fun baris(nama: String) = File(dataDir, nama).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.drop(1)

    private val pesan = baris("pesan.csv").map {
        val c = it.split(',', limit = 3); Pesan(c[0].trim(), c[1].trim().uppercase(), c[2].trim())
    }
    private val berfoto = File(dataDir, "foto.txt").readLines().map { it.trim().uppercase() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }.toSet()
    private val qrzKunci = baris("qrz_keys.csv").associate { val c = it.split(','); c[0].trim() to c[1].trim().uppercase() }
    private val kota = baris("kota.csv").map {
        val c = it.split(','); Kota(c[0], c[1], c[2], c[3].toDouble(), c[4].toDouble())
    }
    private val tgFile = File(dataDir, "talkgroups.csv")
    /** Daftar TG portal dalam bentuk `g` aplikasi: [[grup, [[id, nama, provinsi, kota], ...]], ...]. */
    private val tgGrup: List<List<Any>> = baris(tgFile.name).map { it.split(',') }.groupBy { it[0] }
        .map { (g, rows) -> listOf(g, rows.map { r -> listOf(r[1].toInt(), r[2], r.getOrElse(3) { "" }, r.getOrElse(4) { "" }) }) }
    private val tgHash = sidik(json(tgGrup))
    private val tgVersi = tgFile.lastModified() / 1000

    private var server: HttpsServer? = null

    fun start(): Portal {
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tlsServer(File(dataDir.parentFile, "tls/server.p12")))
            createContext("/") { ex -> layani(ex) }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-portal").apply { isDaemon = true } }
            start()
        }
        return this
    }

    fun stop() { server?.stop(0); server = null }

    // ── Pembaca untuk uji ──────────────────────────────────────────

    /** QSO yang diterima qso_api.php untuk akun [call] (field ADIF), urut datang. */
    fun qsos(call: String): List<Map<String, String>> = synchronized(lock) { qso[call.uppercase()]?.values?.toList().orEmpty() }
    /** Record yang masuk logbook QRZ dengan [key] (field ADIF + LOGID). */
    fun qrzRecords(key: String): List<Map<String, String>> = synchronized(lock) { qrz[key]?.toList().orEmpty() }
    /** Posisi terakhir yang dilaporkan akun [call]; null bila belum pernah. */
    fun lokasi(call: String): Lokasi? = synchronized(lock) { lokasi[call.uppercase()] }
    /** Pendataan uji coba tamu per ID perangkat. */
    fun tamu(dev: String): Tamu? = synchronized(lock) { tamu[dev]?.copy() }
    /** Favorit TG akun [call] di portal. */
    fun favorit(call: String): List<String> = synchronized(lock) { fav[call.uppercase()]?.first.orEmpty() }
    /** TG statis (TS1, TS2) untuk DMR ID / ID hotspot [id]; null bila belum diatur di portal. */
    fun statis(id: Int): Pair<List<Int>, List<Int>>? = synchronized(lock) { statis[id] }

    // ── Transport ──────────────────────────────────────────────────

    /** Situs update yang melayani host updates.example. */
    var situsUpdate: UpdateSite? = null

    private fun layani(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
        if (host == "updates.example") return situsUpdate!!.layani(ex)
        val j = try {
            val path = ex.requestURI.rawPath
            val body = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
            synchronized(lock) {
                try { arah(host, path, body, ex.requestHeaders.getFirst("X-App-Token")) } catch (t: Tolak) { t.j }
            }
        } catch (e: Exception) {
            jsonJ(500, "ok" to false, "message" to "galat server: ${e.message}")
        }
        ex.responseHeaders.add("Content-Type", j.type)
        ex.sendResponseHeaders(j.code, if (j.body.isEmpty()) -1 else j.body.size.toLong())
        ex.responseBody.use { it.write(j.body) }
    }

    private fun arah(host: String, path: String, body: String, appToken: String?): Jawab = when ("$host$path") {
        "api.example/login/app_api.php" -> akunApi(bacaForm(body))
        "portal.example/login/app_api.php" -> portalApp(bacaForm(body))
        "portal.example/login/tg_api.php" -> tgApi(bacaForm(body))
        "portal.example/login/online_api.php" -> onlineApi(bacaForm(body))
        "portal.example/login/qso_api.php" -> qsoApi(bacaForm(body))
        "portal.example/login/lokasi_api.php" -> lokasiApi(bacaForm(body))
        "logbook.qrz.com/api" -> qrzApi(bacaForm(body))
        "userdb.example/data/user.csv" -> teks(200, accounts.userCsv(), "text/csv; charset=utf-8")
        // Subscription source: only the token kept in portal.properties gets the list; the app's blank
        // token gets 401 and the app falls back to the public data.
        "userdb.example/source/user.csv" -> if (appToken == setelan.getProperty("userdb.token"))
            teks(200, accounts.userCsv(), "text/csv; charset=utf-8") else teks(401, "token tidak berlaku", "text/plain; charset=utf-8")
        else -> if (host == "klub-radio.example" && path.startsWith("/foto/") && path.endsWith(".jpg"))
            foto(URLDecoder.decode(path.removePrefix("/foto/").removeSuffix(".jpg"), "UTF-8").uppercase())
        else teks(404, "tidak ada", "text/plain; charset=utf-8")
    }

    private fun jsonJ(code: Int, vararg kv: Pair<String, Any?>) =
        Jawab(code, "application/json; charset=utf-8", json(linkedMapOf(*kv)).toByteArray(Charsets.UTF_8))

    private fun teks(code: Int, t: String, type: String) = Jawab(code, type, t.toByteArray(Charsets.UTF_8))

    private fun tolak(code: Int, msg: String): Nothing = throw Tolak(jsonJ(code, "ok" to false, "message" to msg))

    private fun isTamu(call: String) = Regex("^(PC00CA|GUEST\\d+)$", RegexOption.IGNORE_CASE).matches(call.trim())

    /** Akun dari form kredensial v=1/call/dmr_id/password; 401 bila tak cocok, 403 untuk akun tamu. */
    private fun akun(f: Map<String, String>): Account {
        val a = accounts.check(f["call"], f["dmr_id"]?.trim()?.toIntOrNull() ?: 0, f["password"])
            ?: tolak(401, "Callsign, DMR ID atau password salah.")
        if (isTamu(a.callsign)) tolak(403, "Akun tamu tidak bisa memakai portal.")
        return a
    }

    // ── api.example/login/app_api.php ──────────────────────────────

    private fun akunApi(f: Map<String, String>): Jawab = when (f["a"]) {
        // Registered means the callsign is in the account database with that DMR ID.
        "cek_akun" -> {
            val id = f["norritec"]?.trim()?.toIntOrNull() ?: 0
            jsonJ(200, "ok" to true, "registered" to (accounts.byCall(f["call"])?.id == id && id > 0))
        }
        "tamu" -> {
            val t = tamu.getOrPut(f["dev"].orEmpty()) { Tamu(0, 0, "", "") }
            t.pakai++
            t.nama = f["nama"].orEmpty(); t.alamat = f["alamat"].orEmpty()
            // The GUESTn slot stays fixed per device; a new device gets the first slot nobody holds yet.
            if (t.slot == 0) {
                val dipakai = tamu.values.map { it.slot }.toSet()
                t.slot = (1..20).firstOrNull { it !in dipakai } ?: 0
            }
            jsonJ(200, "ok" to true, "uses" to t.pakai, "slot" to t.slot)
        }
        else -> tolak(400, "aksi tidak dikenal")
    }

    // ── portal.example/login/app_api.php ───────────────────────────

    private fun portalApp(f: Map<String, String>): Jawab {
        if (f["a"] == "login") {
            val a = akun(f)
            val t = ByteArray(16).also { acak.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            token[t] = a.callsign
            return jsonJ(200, "ok" to true, "token" to t)
        }
        val a = token[f["token"].orEmpty()]?.let { accounts.byCall(it) } ?: tolak(401, "Token tidak berlaku, silakan login ulang.")
        return when (f["a"]) {
            "badges" -> {
                val untuk = pesan.filter { it.untuk == "*" || it.untuk == a.callsign }
                jsonJ(200, "ok" to true, "mail" to untuk.count { it.jenis == "mail" },
                    "chat" to untuk.count { it.jenis == "chat" }, "ann" to untuk.count { it.jenis == "ann" },
                    "ann_title" to (untuk.lastOrNull { it.jenis == "ann" }?.judul ?: ""))
            }
            "rank" -> rank(a)
            "kta_meta" -> jsonJ(200, "ok" to true, "v" to sidik(ktaIsi(a).joinToString("|")))
            "kta" -> Jawab(200, "image/jpeg", kta(a))
            else -> tolak(400, "aksi tidak dikenal")
        }
    }

    private val BULAN = listOf("Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli",
        "Agustus", "September", "Oktober", "November", "Desember")

    private data class Skor(val call: String, val score: Double, val minutes: Double, val days: Int, val nets: Int)

    /** Peringkat bulan [ym] (yyyyMM, UTC) dari QSO yang dikirim anggota: skor = jumlah QSO + menit di udara. */
    private fun peringkat(ym: String): List<Skor> = qso.mapNotNull { (call, m) ->
        val bulanIni = m.values.filter { (it["QSO_DATE"] ?: "").startsWith(ym) }
        if (bulanIni.isEmpty()) return@mapNotNull null
        val menit = bulanIni.sumOf { (it["APP_NORRITEC_SECONDS"]?.toDoubleOrNull() ?: 0.0) } / 60.0
        Skor(call, Math.round((bulanIni.size + menit) * 10) / 10.0, Math.round(menit * 10) / 10.0,
            bulanIni.map { it["QSO_DATE"] }.distinct().size,
            bulanIni.mapNotNull { it["APP_NORRITEC_TG"]?.ifBlank { null } ?: it["APP_NORRITEC_CHANNEL"]?.ifBlank { null } }.distinct().size)
    }.sortedWith(compareByDescending<Skor> { it.score }.thenBy { it.call })

    private fun rank(a: Account): Jawab {
        val kini = LocalDate.now(ZoneOffset.UTC)
        val lalu = kini.minusMonths(1)
        val daftar = peringkat("%04d%02d".format(kini.year, kini.monthValue))
        val posLalu = peringkat("%04d%02d".format(lalu.year, lalu.monthValue)).indexOfFirst { it.call == a.callsign } + 1
        val saya = daftar.indexOfFirst { it.call == a.callsign }
        return jsonJ(200, "ok" to true, "month" to "${BULAN[kini.monthValue - 1]} ${kini.year}",
            "participants" to daftar.size,
            "me" to daftar.getOrNull(saya)?.let {
                mapOf("pos" to saya + 1, "score" to it.score, "minutes" to it.minutes, "days" to it.days, "nets" to it.nets)
            },
            "top" to daftar.take(10).mapIndexed { i, s ->
                mapOf("pos" to i + 1, "call" to s.call, "name" to (accounts.byCall(s.call)?.nama ?: ""), "score" to s.score)
            },
            "last_month_pos" to posLalu)
    }

    private fun ktaIsi(a: Account) = listOf("KARTU TANDA ANGGOTA", a.callsign, a.nama, "DMR ID ${a.id}",
        listOf(a.city, a.state).filter { it.isNotBlank() }.joinToString(", "), a.group)

    /** e-KTA: kartu JPEG berisi data anggota. */
    private fun kta(a: Account): ByteArray {
        val img = BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color(0x12, 0x3A, 0x6B); g.fillRect(0, 0, 640, 400)
        g.color = Color(0xF2, 0xB1, 0x34); g.fillRect(0, 70, 640, 6)
        g.color = Color.WHITE
        ktaIsi(a).forEachIndexed { i, s ->
            g.font = Font(Font.SANS_SERIF, if (i < 2) Font.BOLD else Font.PLAIN, if (i == 1) 48 else 24)
            g.drawString(s, 32, listOf(48, 150, 200, 245, 290, 335)[i])
        }
        g.dispose()
        return jpeg(img)
    }

    private fun jpeg(img: BufferedImage): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()

    // ── portal.example/login/tg_api.php ────────────────────────────

    private fun tgApi(f: Map<String, String>): Jawab {
        val a = akun(f)
        return when (f["a"]) {
            "fitur" -> jsonJ(200, "ok" to true,
                "on" to (setelan.getProperty("tg.on", "true").trim() == "true"),
                "mode" to setelan.getProperty("tg.mode", "").trim(),
                "jalur" to setelan.getProperty("tg.jalur", "auto").trim(),
                "gw" to setelan.stringPropertyNames().filter { Regex("gw\\.\\d+").matches(it) }
                    .sortedBy { it.substringAfter('.').toInt() }.map { gerbang(setelan.getProperty(it)) },
                "gw_global" to setelan.getProperty("gw.global")?.let { gerbang(it) },
                "tg_h" to tgHash,
                "fav_at" to (fav[a.callsign]?.second ?: 0L))
            "talkgroups" ->
                if (f["h"] == tgHash) jsonJ(200, "ok" to true, "same" to true)
                else jsonJ(200, "ok" to true, "v" to tgVersi, "h" to tgHash, "g" to tgGrup)
            "fav" -> fav[a.callsign].let { jsonJ(200, "ok" to true, "items" to (it?.first ?: emptyList<String>()), "at" to (it?.second ?: 0L)) }
            "fav_set" -> {
                val items = bacaLarikJson(f["items"].orEmpty()) ?: tolak(400, "items bukan larik JSON")
                val at = maxOf(System.currentTimeMillis(), (fav[a.callsign]?.second ?: 0L) + 1)
                fav[a.callsign] = items to at
                jsonJ(200, "ok" to true, "at" to at)
            }
            "statis", "statis_set" -> {
                // hid is the hotspot ID (DMR ID * 100 + suffix); without hid, the account's DMR ID is used.
                val id = f["hid"]?.toIntOrNull() ?: a.id
                if (f["a"] == "statis_set") {
                    // The app (StatisDialog) has already checked the input: TG numbers separated by commas.
                    val (ts1, ts2) = listOf("ts1", "ts2").map { k -> f[k].orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() } }
                    if (ts1.isEmpty() && ts2.isEmpty()) statis.remove(id) else statis[id] = ts1 to ts2
                }
                val s = statis[id]
                val milik = statis.keys.filter { it >= 100_000_000 && it / 100 == a.id }.sorted()
                jsonJ(200, "ok" to true, "ts1" to s?.first.orEmpty(), "ts2" to s?.second.orEmpty(),
                    "src" to (if (s != null) "portal" else ""), "max" to MAX_TG, "ids" to milik,
                    "hotspots" to milik.map { mapOf("id" to it, "ts1" to statis[it]!!.first, "ts2" to statis[it]!!.second) })
            }
            else -> tolak(400, "aksi tidak dikenal")
        }
    }

    private val MAX_TG = 10

    /** "label|host|port" → objek gerbang. */
    private fun gerbang(s: String): Map<String, Any> {
        val c = s.split('|').map { it.trim() }
        return mapOf("label" to c[0], "host" to c[1], "port" to c[2].toInt())
    }

    // ── portal.example/login/online_api.php ────────────────────────

    private fun onlineApi(f: Map<String, String>): Jawab {
        akun(f)
        val host = f["host"].orEmpty().trim().lowercase()
        val tg = f["tg"]!!.toInt()
        // Every reflector host name points to this machine, so the stations on that TG come from all reflector ports.
        val st = online(null, tg).sortedBy { it.since }
        val u = st.map { mapOf("id" to it.dmrId, "c" to it.callsign, "n" to it.name, "d" to it.device, "tx" to (if (it.talking) 1 else 0)) }
        val talk = st.firstOrNull { it.talking }?.callsign ?: ""
        val h = sidik(json(listOf(host, tg, u, talk)))
        if (f["h"] == h) return jsonJ(200, "ok" to true, "same" to true)
        return jsonJ(200, "ok" to true, "server" to host, "talk" to talk, "u" to u, "h" to h)
    }

    // ── portal.example/login/qso_api.php ───────────────────────────

    private fun qsoApi(f: Map<String, String>): Jawab {
        val a = akun(f)
        val rec = bacaAdif(f["adif"].orEmpty()) ?: return jsonJ(200, "ok" to false, "message" to "ADIF tidak terbaca")
        // The same uid sent again (e.g. when the earlier reply was lost) still makes one QSO.
        qso.getOrPut(a.callsign) { LinkedHashMap() }.putIfAbsent(f["uid"].orEmpty(), rec)
        return jsonJ(200, "ok" to true)
    }

    // ── portal.example/login/lokasi_api.php ────────────────────────

    private fun lokasiApi(f: Map<String, String>): Jawab {
        val a = akun(f)
        fun angka(k: String) = f[k]!!.toDouble()
        return when (f["a"]) {
            "lapor" -> {
                lokasi[a.callsign] = Lokasi(a.callsign, angka("lat"), angka("lon"), angka("acc"))
                jsonJ(200, "ok" to true)
            }
            "roster" -> jsonJ(200, "ok" to true, "saya" to lokasi[a.callsign]?.let { titik(it) },
                "rekan" to lokasi.values.filter { it.call != a.callsign }.map { titik(it) })
            "peta" -> {
                // A station on the air is pinned at its reported position, otherwise at its account's city.
                val pins = online(null, null).distinctBy { it.callsign.uppercase() }.mapNotNull { o ->
                    val c = o.callsign.uppercase()
                    val p = lokasi[c]?.let { it.lat to it.lon }
                        ?: accounts.byCall(c)?.let { ac -> kota.firstOrNull { it.nama.equals(ac.city, true) } }?.let { it.lat to it.lon }
                        ?: return@mapNotNull null
                    mapOf("call" to c, "lat" to p.first, "lon" to p.second, "tg" to o.tg)
                }
                jsonJ(200, "ok" to true, "pins" to pins)
            }
            "geo" -> {
                // The address is the nearest city within 100 km; anything farther away is unknown.
                val lat = angka("lat"); val lon = angka("lon")
                val k = kota.filter { jarakKm(lat, lon, it.lat, it.lon) <= 100 }.minByOrNull { jarakKm(lat, lon, it.lat, it.lon) }
                jsonJ(200, "ok" to true, "alamat" to (k?.let { "${it.nama}, ${it.prov}, ${it.negara}" } ?: ""))
            }
            else -> tolak(400, "aksi tidak dikenal")
        }
    }

    private fun titik(l: Lokasi) = mapOf("call" to l.call, "lat" to l.lat, "lon" to l.lon)

    private fun jarakKm(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        val r = Math.PI / 180
        val h = sin((la2 - la1) * r / 2).pow(2) + cos(la1 * r) * cos(la2 * r) * sin((lo2 - lo1) * r / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    // ── klub-radio.example/foto/<CALL>.jpg ─────────────────────────

    /** Foto anggota yang terdaftar di stubs/data/foto.txt: potret sederhana berwarna per callsign; lainnya 404. */
    private fun foto(call: String): Jawab {
        if (call !in berfoto) return teks(404, "tidak ada foto", "text/plain; charset=utf-8")
        val img = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.getHSBColor((call.hashCode() and 0xffff) / 65535f, 0.45f, 0.85f); g.fillRect(0, 0, 240, 240)
        g.color = Color(0x3A, 0x2A, 0x22); g.fillOval(75, 40, 90, 100); g.fillRoundRect(40, 150, 160, 120, 80, 80)
        g.color = Color.WHITE; g.stroke = BasicStroke(3f); g.drawRect(4, 4, 231, 231)
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 26); g.drawString(call, 12, 230)
        g.dispose()
        return Jawab(200, "image/jpeg", jpeg(img))
    }

    // ── logbook.qrz.com/api ────────────────────────────────────────

    private fun qrzApi(f: Map<String, String>): Jawab {
        fun hasil(vararg kv: Pair<String, String>) = teks(200,
            kv.joinToString("&") { "${it.first}=" + URLEncoder.encode(it.second, "UTF-8") }, "text/plain; charset=utf-8")
        // The ACTION field is never read, so every request here is an insert; the real QRZ logbook
        // API also answers STATUS, FETCH and DELETE.
        val key = f["KEY"].orEmpty().trim()
        val logbook = qrzKunci[key] ?: return hasil("RESULT" to "AUTH", "REASON" to "invalid api key $key")
        val r = bacaAdif(f["ADIF"].orEmpty()) ?: return hasil("RESULT" to "FAIL", "REASON" to "unable to parse ADIF")
        if (r["STATION_CALLSIGN"].let { !it.isNullOrBlank() && !it.equals(logbook, true) })
            return hasil("RESULT" to "FAIL", "REASON" to "wrong station_callsign for this logbook $logbook")
        val list = qrz.getOrPut(key) { mutableListOf() }
        fun kunci(m: Map<String, String>) = listOf(m["CALL"]?.uppercase(), m["QSO_DATE"], m["TIME_ON"]?.take(4),
            m["BAND"]?.lowercase(), m["MODE"]?.uppercase())
        // A duplicate always fails here; on the real QRZ logbook API, OPTION=REPLACE on an insert
        // overwrites the existing duplicate instead.
        if (list.any { kunci(it) == kunci(r) })
            return hasil("RESULT" to "FAIL", "REASON" to "Unable to add QSO to database: duplicate")
        val id = (++logId).toString()
        list.add(r + ("LOGID" to id))
        return hasil("RESULT" to "OK", "LOGID" to id)
    }
}
