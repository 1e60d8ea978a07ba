/*
 * Decides whether a NORRITEC account profile may be used, and remembers the outcome in private
 * SharedPreferences. Non-guest profiles are checked with a UDP login handshake in login, which
 * verify drives and verifyAll chains. A passing result is stored as a key built from callsign, DMR
 * ID and password hash, and it also completes onboarding. Guest trial use is counted locally and
 * reported over an HTTPS POST by pakaiSesiCoba, whose reply may store a guest slot that guestSlot
 * and guestProfile then prefer. All network work runs one job at a time on a single daemon thread,
 * and every asynchronous callback is posted to the main thread.
 */
package com.norritec.dvs.data

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.norritec.dvs.protocol.NorritecBridgeProtocol
import com.norritec.dvs.ui.isMiniScreenMode
import com.norritec.dvs.ui.isWideScreenMode
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Gerbang & penyimpan status verifikasi akun NORRITEC. Callsign tamu tidak boleh
 * diverifikasi. Selebihnya, kolom Callsign + DMR ID + Password merupakan satu
 * PAKET "akun", sehingga verifikasi cukup mencoba LOGIN ke server NORRITEC dengan
 * profil itu:
 *
 *   - Login OK + callsign server == callsign profil  -> profil OK (terverifikasi).
 *   - Login gagal (salah password / DMR ID tak terdaftar) -> DITOLAK.
 *   - DMR ID terdaftar tapi atas callsign BEDA -> CALLSIGN_BEDA.
 *   - Server tak terjangkau -> "tidak terhubung".
 *
 * Status lulus disimpan per (callsign|norriTec|password-hash) sehingga kalau salah satu
 * kolom diubah, profil butuh verifikasi ulang.
 */
object AkunVerifikasi {

    /**
     * Every flag, counter and verified key below lives in this one private preferences file. Each
     * key name is a separate entry, so renaming one starts it again from its default value.
     */
    private const val PREFS = "diva_akun_verifikasi"
    private const val KEY_DONE = "onboarding_done_v143"
    private const val KEY_VERIFIED = "verified_v143"

    /** Callsign khusus tamu. */
    const val GUEST = "PC00CA"

    /** Kata sandi profil tamu. */
    const val GUEST_PW = "GUEST_PASSWORD_PLACEHOLDER"
    /** Batas jumlah pemakaian sesi coba tamu. */
    const val COBA_MAKS = 3
    /**
     * The local count of trial sessions used and the exhausted flag. Once the flag is true,
     * pakaiSesiCoba never clears it.
     */
    private const val KEY_COBA = "coba_pc00ca_v144"
    private const val KEY_COBA_HABIS = "coba_pc00ca_habis_v144"

    /** Endpoint API server akun. */
    private const val API = "https://api.example/login/app_api.php"
    const val REGISTER_URL = "https://api.example/login/register.php"
    /**
     * verify, cekAkun and pakaiSesiCoba queue behind each other on this single thread, so a slow
     * login of up to 9 seconds delays any check submitted after it. The thread is a daemon, so it
     * does not keep the process alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "AkunVerifikasi").apply { isDaemon = true }
    }

    /**
     * Matches GUEST followed by one or more digits in any case, for example guest12. A bare GUEST
     * with no digits does not match.
     */
    private val GUEST_RE = Regex("^GUEST\\d+$", RegexOption.IGNORE_CASE)
    private val main = Handler(Looper.getMainLooper())

    /**
     * Always resolves through the application context, so any Context passed in reads the same
     * file.
     */
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * For example, callsign " ab1cd " with DMR ID 1234567 becomes AB1CD|1234567| followed by the
     * password's hashCode. Changing any of the three fields normally yields a different key, so
     * isVerified turns false until the profile passes again. Case and outer spaces of the callsign
     * do not matter.
     */
    private fun key(p: UserProfile): String =
        "${p.callsign.trim().uppercase()}|${p.norriTec}|${p.password.hashCode()}"

    /** True kalau callsign adalah PC00CA atau GUESTn (tamu). */
    fun isGuest(callsign: String?): Boolean {
        // Null gives false. Surrounding spaces are ignored before comparing with GUEST or the
        // GUESTn pattern.
        val c = callsign?.trim() ?: return false
        return c.equals(GUEST, ignoreCase = true) || c.matches(GUEST_RE)
    }

    /** Nomor stasiun tamu 1..GUEST_COUNT: slot dari server bila sudah tersimpan,
     *  selain itu diturunkan dari ID perangkat. */
    fun guestSlot(c: Context): Int {
        // A slot saved from a server reply wins if it lies in 1..GUEST_COUNT. The default 0 means
        // no slot has been saved.
        val saved = prefs(c).getInt(KEY_GUEST_SLOT, 0)
        if (saved in 1..GUEST_COUNT) return saved
        // Fallback: the first 8 hex characters of the device hash are parsed as a number, taken
        // modulo 20, plus 1. For example 0000002a is 42, 42 % 20 = 2, giving slot 3. Eight hex
        // digits always fit in a Long, so the result stays in 1..20.
        return ((deviceId(c).take(8).toLongOrNull(16) ?: 0L) % GUEST_COUNT + 1).toInt()
    }

    /**
     * Profil tamu: callsign GUESTn, password [GUEST_PW], DMR ID GUEST_DMR_BASE + n.
     */
    fun guestProfile(c: Context): UserProfile {
        // For slot 3 this gives callsign GUEST3 and DMR ID 2_000_003.
        val n = guestSlot(c)
        return UserProfile("GUEST$n", GUEST_PW, GUEST_DMR_BASE + n)
    }

    // Penanda onboarding sudah selesai.

    fun onboardingDone(c: Context): Boolean = prefs(c).getBoolean(KEY_DONE, false)

    fun markOnboardingDone(c: Context) = prefs(c).edit().putBoolean(KEY_DONE, true).apply()

    // ---- Status verifikasi per profil ----

    fun isVerified(c: Context, p: UserProfile): Boolean {
        // No stored set yet means no profile has passed.
        val set = prefs(c).getStringSet(KEY_VERIFIED, null) ?: return false
        return key(p) in set
    }

    /** True bila ada minimal SATU profil yang sudah terverifikasi. */
    fun anyVerified(c: Context): Boolean = ChannelRepository.profiles.any { isVerified(c, it) }

    private fun markVerified(c: Context, p: UserProfile) {
        // The set returned by getStringSet must not be modified in place, so it is copied before
        // the new key is added. Keys are only ever added here, never removed.
        val set = HashSet<String>(prefs(c).getStringSet(KEY_VERIFIED, null) ?: emptySet())
        set.add(key(p))
        prefs(c).edit().putStringSet(KEY_VERIFIED, set).apply()
    }

    /** Perlu ditampilkan halaman Login (onboarding belum selesai). */
    fun gateNeeded(c: Context): Boolean = !onboardingDone(c)

    /** Verifikasi profil non-tamu berurutan sampai satu OK. cb(adaOk, semuaTakTerhubung). */
    fun verifyAll(c: Context, cb: (allOk: Boolean, offline: Boolean) -> Unit) {
        // Guest profiles are skipped because verify would block them. If none are left, the
        // callback fires at once on the caller's thread with (false, false).
        val list = ChannelRepository.profiles.filter { !isGuest(it.callsign) }
        if (list.isEmpty()) { cb(false, false); return }
        // i and offline are captured by the local next function, which calls itself from each
        // verify callback. Profiles are therefore checked one after another, never in parallel.
        var i = 0
        var offline = 0
        fun next() {
            // Every profile has failed. offline is true only if all of them were unreachable; for
            // example, two TIDAK_TERHUBUNG and one DITOLAK gives (false, false).
            if (i >= list.size) { cb(false, offline == list.size); return }
            verify(c, list[i++]) { r ->
                when (r.hasil) {
                    // The first OK ends the chain and reports success, and the remaining profiles
                    // are never checked.
                    Hasil.OK -> cb(true, false)
                    Hasil.TIDAK_TERHUBUNG -> { offline++; next() }
                    else -> next()
                }
            }
        }
        next()
    }

    // ================== Uji coba tamu ==================
    // Dijaga ganda: penanda lokal (tanpa internet) + pendataan server per perangkat.

    /** Berapa kali sesi coba tamu sudah dipakai di perangkat ini. */
    fun cobaDipakai(c: Context): Int = prefs(c).getInt(KEY_COBA, 0)

    /**
     * Reads only the stored flag and does not compare cobaDipakai with COBA_MAKS.
     */
    fun cobaHabis(c: Context): Boolean = prefs(c).getBoolean(KEY_COBA_HABIS, false)

    /**
     * A missing value reads as empty. Values are trimmed, so input made only of spaces counts as
     * empty for tamuLengkap.
     */
    fun tamuNama(c: Context): String =
        (prefs(c).getString(KEY_TAMU_NAMA, "") ?: "").trim()

    fun tamuAlamat(c: Context): String =
        (prefs(c).getString(KEY_TAMU_ALAMAT, "") ?: "").trim()

    /** Identitas pengguna uji coba tamu sudah lengkap. */
    fun tamuLengkap(c: Context): Boolean = tamuNama(c).isNotEmpty() && tamuAlamat(c).isNotEmpty()

    /** Simpan identitas pengguna uji coba tamu. */
    fun simpanTamu(c: Context, nama: String, alamat: String) {
        prefs(c).edit()
            .putString(KEY_TAMU_NAMA, nama.trim())
            .putString(KEY_TAMU_ALAMAT, alamat.trim())
            .apply()
    }

    /** ID perangkat anonim (hash, bukan IMEI mentah) — patokan stabil per perangkat. */
    private fun deviceId(c: Context): String {
        // Any exception while reading ANDROID_ID is treated as an empty id.
        val aid = try {
            Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (_: Exception) { "" }
        // Without ANDROID_ID, the model and serial are hashed instead, with an extra x so the two
        // sources form different inputs.
        val raw = "diva-tamu:" + if (aid.isNotEmpty()) aid else ("x" + Build.MODEL + Build.SERIAL)
        // The result is the SHA-256 digest as 64 lowercase hex characters, and guestSlot relies on
        // it being hex.
        return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Pakai satu sesi coba tamu. Hitungan lokal langsung naik, lalu pemakaian dilaporkan
     * ke server (op=pakai) bersama nama+alamat tamu; jumlah dari server dipakai bila lebih
     * besar. Tanpa internet → hitungan lokal saja. cb(ke-berapa, habis?).
     */
    fun pakaiSesiCoba(c: Context, cb: (ke: Int, habis: Boolean) -> Unit) {
        // All values are read on the calling thread before the job is queued. lokal is the number
        // of this session; for example, 2 stored uses make this call number 3.
        val app = c.applicationContext
        val lokal = cobaDipakai(app) + 1
        val dev = deviceId(app)
        val tag = appTag(app)
        val nama = tamuNama(app); val alamat = tamuAlamat(app)
        executor.execute {
            var server = 0
            try {
                // Form-encoded POST body. dev is hex and sent as it is, while label, name and
                // address are URL-encoded.
                val body = "a=tamu&op=pakai&dev=$dev&label=" + URLEncoder.encode(tag, "UTF-8") +
                        "&nama=" + URLEncoder.encode(nama, "UTF-8") +
                        "&alamat=" + URLEncoder.encode(alamat, "UTF-8")
                val conn = (URL(API).openConnection() as java.net.HttpURLConnection)
                if (conn is javax.net.ssl.HttpsURLConnection) {
                    // If a custom socket factory is available it replaces the default. A null or
                    // an exception leaves the connection's default factory in place.
                    try { UserDatabase.getTrustedSslSocketFactory(app)?.let { conn.sslSocketFactory = it } } catch (_: Exception) {}
                }
                conn.connectTimeout = 4000; conn.readTimeout = 4000
                conn.requestMethod = "POST"; conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                try {
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    // Any status other than 200 leaves server at 0, so the local count decides.
                    if (conn.responseCode == 200) {
                        val t = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        // The reply is scanned with regular expressions rather than parsed as
                        // JSON. The number after "uses" becomes the server count, and a missing or
                        // unparsable value gives 0.
                        server = Regex("\"uses\"\\s*:\\s*(\\d+)").find(t)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                        val slotSrv = Regex("\"slot\"\\s*:\\s*(\\d+)").find(t)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                        // A server slot outside 1..GUEST_COUNT is ignored. A valid one is saved
                        // and then preferred by guestSlot.
                        if (slotSrv in 1..GUEST_COUNT) prefs(app).edit().putInt(KEY_GUEST_SLOT, slotSrv).apply()
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) { }          // tanpa internet: pakai hitungan lokal
            // The larger count wins, so clearing local data does not reset the count when the
            // server reports more. For example, local 1 and server 4 give ke 4, which exceeds
            // COBA_MAKS of 3, so habis is true. Offline with 3 stored uses also gives ke 4.
            val ke = maxOf(lokal, server)
            val habis = ke > COBA_MAKS
            // The stored count becomes ke and may jump several steps at once. The stored flag
            // stays true once set, while the callback's habis reflects only this call's count.
            prefs(app).edit()
                .putInt(KEY_COBA, ke)
                .putBoolean(KEY_COBA_HABIS, ke > COBA_MAKS || cobaHabis(app))
                .apply()
            main.post { cb(ke, habis) }
        }
    }

    // ---- Identitas pengguna uji coba ----
    private const val KEY_TAMU_NAMA = "tamu_nama_v145"
    private const val KEY_TAMU_ALAMAT = "tamu_alamat_v145"
    private const val KEY_GUEST_SLOT = "guest_slot_v144"

    /** Jumlah slot stasiun tamu (GUEST1..GUEST20). */
    const val GUEST_COUNT = 20
    /** DMR ID khusus tamu: GUEST_DMR_BASE + slot. */
    const val GUEST_DMR_BASE = 2_000_000

    /** Label aplikasi (mode layar + versi) yang dikirim ke server. */
    internal fun appTag(c: Context): String = when {
        // Mini mode is checked before wide mode, so a device that reports both gets the mini
        // label. The program version is appended in every case.
        isMiniScreenMode(c) -> "diva-mni-v"
        isWideScreenMode(c) -> "diva-lbr-v"
        else -> "diva-nrm-v"
    } + QsoLog.PROGRAM_VERSION

    /** Hasil pemeriksaan akun di jendela Login (tanpa login penuh). */
    enum class CekAkun { TERDAFTAR, TIDAK_TERDAFTAR, TIDAK_TERHUBUNG }

    /**
     * Pemeriksaan ringan saat callsign/DMR ID selesai diisi (tanpa kirim password):
     * apakah akun terdaftar (a=cek_akun). Gagal jaringan → TIDAK_TERHUBUNG.
     */
    fun cekAkun(c: Context, callsign: String, norriTec: Int, cb: (CekAkun) -> Unit) {
        val app = c.applicationContext
        val call = callsign.trim().uppercase()
        // A blank callsign or a non-positive DMR ID answers TIDAK_TERDAFTAR at once on the
        // caller's thread, and no request is sent.
        if (call.isEmpty() || norriTec <= 0) { cb(CekAkun.TIDAK_TERDAFTAR); return }
        executor.execute {
            // Kept outside the try, so a failed write or read still closes the connection.
            var sambungan: java.net.HttpURLConnection? = null
            val hasil = try {
                val body = "a=cek_akun&call=" + URLEncoder.encode(call, "UTF-8") + "&norritec=" + norriTec
                val conn = (URL(API).openConnection() as java.net.HttpURLConnection).also { sambungan = it }
                if (conn is javax.net.ssl.HttpsURLConnection) {
                    try { UserDatabase.getTrustedSslSocketFactory(app)?.let { conn.sslSocketFactory = it } } catch (_: Exception) {}
                }
                conn.connectTimeout = 6000; conn.readTimeout = 6000
                conn.requestMethod = "POST"; conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // A non-200 status counts as unreachable, not as unregistered.
                if (code != 200) { conn.disconnect(); CekAkun.TIDAK_TERHUBUNG }
                else {
                    val t = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    conn.disconnect()
                    // Only a literal "registered": true in the reply text means registered. Any
                    // other body, including false or a missing field, gives TIDAK_TERDAFTAR.
                    if (Regex("\"registered\"\\s*:\\s*true").containsMatchIn(t)) CekAkun.TERDAFTAR
                    else CekAkun.TIDAK_TERDAFTAR
                }
            } catch (_: Exception) { sambungan?.disconnect(); CekAkun.TIDAK_TERHUBUNG }
            main.post { cb(hasil) }
        }
    }

    /**
     * Verifikasi satu profil: coba login ke server memakai kredensialnya. Jaringan +
     * timeout, maka berat — jalankan di thread terpisah, callback ke main thread.
     */
    fun verify(c: Context, p: UserProfile, cb: (Result) -> Unit) {
        val app = c.applicationContext
        val cs = p.callsign.trim().uppercase()
        // The guest check comes before the completeness check, so a guest profile gets DIBLOK even
        // when its fields are empty. Both early results are delivered synchronously on the
        // caller's thread.
        if (isGuest(cs)) {
            cb(Result(Hasil.DIBLOK, "Callsign $GUEST tidak bisa dipakai. Gunakan callsign Anda sendiri."))
            return
        }
        if (cs.isEmpty() || p.password.isEmpty() || p.norriTec <= 0) {
            cb(Result(Hasil.TIDAK_LENGKAP, "Callsign, DMR ID dan password wajib diisi."))
            return
        }
        // Kanal TG 555 tanpa gateway; bila tak ada, pakai host/port bawaan.
        val tg = ChannelRepository.channels.firstOrNull { it.talkgroup == 555 && !it.viaGateway }
        // Host and port come from the first talkgroup 555 channel that does not go through a
        // gateway. Without such a channel, both fall back to built-in defaults.
        val host = tg?.host ?: "reflector.example"
        val port = tg?.port ?: 55555
        val tag = appTag(app)
        executor.execute {
            // Exceptions from login, such as an unresolvable host or a failed send, become
            // TIDAK_TERHUBUNG carrying the exception message.
            val r = try {
                login(host, port, p.norriTec, p.password, tag, cs)
            } catch (e: Exception) {
                Result(Hasil.TIDAK_TERHUBUNG,
                    "Tidak terhubung ke server (${e.message ?: "jaringan"}). " +
                        "Periksa internet, lalu simpan ulang profil.")
            }
            // Both marks are written on the worker thread before the callback is posted, so the
            // callback already sees the profile as verified and onboarding as done.
            if (r.hasil == Hasil.OK) {
                markVerified(app, p)
                markOnboardingDone(app)
            }
            main.post { cb(r) }
        }
    }

    /** Hand-shake login (UDP) ke server. Tanpa jawaban sampai TIMEOUT_MS → TIDAK_TERHUBUNG;
     *  galat jaringan dilempar. */
    private fun login(
        host: String, port: Int, norriTec: Int, password: String,
        appTag: String, callsign: String
    ): Result {
        val addr = InetAddress.getByName(host)
        DatagramSocket().use { socket ->
            socket.soTimeout = 700
            var seq = 1
            val deadline = System.currentTimeMillis() + TIMEOUT_MS
            // resendAt starts at 0, so the first pass through the loop sends a request
            // immediately.
            var resendAt = 0L
            var challenged = false
            val buf = ByteArray(2048)
            while (System.currentTimeMillis() < deadline) {
                val now = System.currentTimeMillis()
                // Until a challenge arrives, the login request is resent once at least 1.5 seconds
                // have passed. The 700 ms receive timeout keeps the loop checking the clock, which
                // allows at most six requests within the deadline.
                if (!challenged && now - resendAt >= 1500) {
                    resendAt = now
                    send(socket, addr, port, NorritecBridgeProtocol.buildLoginRequest(seq++, norriTec, appTag))
                }
                val pkt = DatagramPacket(buf, buf.size)
                try { socket.receive(pkt) } catch (_: SocketTimeoutException) { continue }
                // The shared buffer is trimmed to the received length, so the parser sees only
                // this datagram.
                val data = buf.copyOf(pkt.length)
                when (val m = NorritecBridgeProtocol.parsePacket(data)) {
                    is NorritecBridgeProtocol.Incoming.LoginChallenge -> {
                        // After a challenge no further login requests are sent, and the loop only
                        // waits for the outcome until the deadline.
                        challenged = true
                        send(socket, addr, port, NorritecBridgeProtocol.buildLoginResponse(
                            seq++, norriTec, m.salt, m.nonce, password, appTag))
                    }
                    is NorritecBridgeProtocol.Incoming.LoginOk -> {
                        // Callsign server wajib == callsign profil.
                        val srv = m.callsign.trim().trimEnd('\u0000').uppercase()
                        // The server callsign is trimmed of spaces and trailing NULs and
                        // uppercased, then both sides are reduced to letters and digits, so AB-1CD
                        // matches ab1cd. An empty server callsign is accepted as OK.
                        if (srv.isNotEmpty() && norm(srv) != norm(callsign)) {
                            return Result(Hasil.CALLSIGN_BEDA,
                                "DMR ID $norriTec terdaftar atas callsign $srv, bukan $callsign. " +
                                    "Perbaiki callsign atau DMR ID.", callsignServer = srv)
                        }
                        return Result(Hasil.OK, "Akun $callsign terverifikasi.", callsignServer = srv)
                    }
                    is NorritecBridgeProtocol.Incoming.LoginFail -> return Result(Hasil.DITOLAK,
                        "Login ditolak: callsign, DMR ID atau password salah, atau akun belum terdaftar.")
                    else -> Unit
                }
            }
        }
        // Reached only when the deadline passes without LoginOk or LoginFail. Packets of any other
        // type are ignored.
        return Result(Hasil.TIDAK_TERHUBUNG, "Server tidak menjawab. Periksa internet, lalu simpan ulang profil.")
    }

    private fun send(socket: DatagramSocket, addr: InetAddress, port: Int, b: ByteArray) {
        socket.send(DatagramPacket(b, b.size, addr, port))
    }

    /** Ambil huruf dan angka saja untuk membandingkan callsign. */
    private fun norm(x: String): String = x.filter { it.isLetterOrDigit() }

    /**
     * OK means login passed with a matching callsign. DIBLOK and TIDAK_LENGKAP are decided
     * locally, without any network call.
     */
    enum class Hasil {
        OK, DITOLAK, CALLSIGN_BEDA, TIDAK_TERHUBUNG, DIBLOK, TIDAK_LENGKAP
    }

    /**
     * callsignServer is filled only by login's OK and CALLSIGN_BEDA results and stays empty
     * otherwise.
     */
    data class Result(val hasil: Hasil, val pesan: String, val callsignServer: String = "")

    /**
     * Volatile, so a write on one thread is seen by reads on other threads.
     */
    @Volatile
    var sesiDiizinkan: Boolean = false

    /**
     * The total time login waits for a final answer, covering resends and the challenge exchange.
     */
    private const val TIMEOUT_MS = 9_000L
}
