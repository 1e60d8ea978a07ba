/*
 * Stand-in for the radionet voice reflector (UDP) that UsrpClientNormal, NorritecBridgeClientNormal,
 * MonitorM2Normal and the AkunVerifikasi verification login talk to. Its spec is the app code (the files in
 * protocol/); this stand-in is written separately and calls no app classes. Each port serves two protocols, told
 * apart per packet (USRP by the "USRP" magic, the rest is the bridge protocol; see UsrpSide.kt and BridgeSide.kt).
 * Stations are the accounts in stubs/data/accounts.csv. Voice is passed between stations on the same port + TG
 * with the same protocol (USRP carries PCM, bridge carries Opus; passed on as is, not decoded), and parrot (port
 * or TG 51990) plays a station's transmission back to that station. VideoRelay uses the bridge video tickets.
 */
package standin

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class Reflector(internal val accounts: Accounts) {

    data class Online(
        val callsign: String, val dmrId: Int, val name: String, val port: Int, val tg: Int,
        val device: String, val talking: Boolean, val since: Long,
    )

    /** Satu alamat UDP di satu port. acc != null = sudah login. */
    internal class Station(val port: Int, val addr: SocketAddress, val bridge: Boolean) {
        @Volatile var acc: Account? = null
        var call = ""; var tag = ""; var device = ""; var loginId = 0
        @Volatile var tg = 0
        var slot = 2; var tgUntil = 0L
        var since = 0L; var last = now(); var lastVoice = 0L
        @Volatile var talking = false
        val seq = AtomicInteger(0)
        val salt = acak(16); val nonce = acak(16)
        val rekaman = ArrayList<ByteArray>()
    }

    internal class Ticket(val token: String, val port: Int, val tg: Int, val acc: Account)

    internal val lock = Any()
    internal val stations = LinkedHashMap<Pair<Int, SocketAddress>, Station>()
    private val socks = ConcurrentHashMap<Int, DatagramSocket>()
    private val defaultTg = ConcurrentHashMap<Int, Int>()
    private val frames = ConcurrentHashMap<String, AtomicInteger>()
    private val tickets = ConcurrentHashMap<String, Ticket>()
    private val virtual = ConcurrentHashMap<Thread, Online>()

    init {
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "reflector-detak").apply { isDaemon = true } }
            .scheduleAtFixedRate({ try { detak() } catch (_: Exception) {} }, 500, 500, TimeUnit.MILLISECONDS)
    }

    /** Buka port kanal bawaan + gerbang + port tambahan [channelTg] (port -> TG bawaan). */
    fun start(channelTg: Map<Int, Int> = emptyMap()) {
        defaultTg.putAll(SEED); defaultTg.putAll(channelTg)
        for (p in SEED.keys + GATEWAY_PORT + channelTg.keys) {
            if (socks.containsKey(p)) continue
            val s = DatagramSocket(InetSocketAddress("127.0.0.1", p))
            socks[p] = s
            thread(isDaemon = true, name = "reflector-$p") {
                val buf = ByteArray(8192)
                while (!s.isClosed) {
                    val pk = DatagramPacket(buf, buf.size)
                    try { s.receive(pk) } catch (_: Exception) { continue }
                    val d = buf.copyOf(pk.length)
                    try {
                        synchronized(lock) {
                            if (d.size >= 32 && String(d, 0, 4, Charsets.US_ASCII) == "USRP") usrp(p, d, pk.socketAddress)
                            else bridge(p, d, pk.socketAddress)
                        }
                    } catch (e: Exception) { System.err.println("reflector $p: $e") }
                }
            }
        }
    }

    /** Stasiun terdaftar (plus pemancar virtual [transmit] yang sedang bicara); null = semua. */
    fun online(port: Int?, tg: Int?): List<Online> {
        val asli = synchronized(lock) {
            stations.values.filter { it.acc != null }.sortedBy { it.since }.associateBy { Triple(it.acc!!.id, it.port, it.tg) }.values
                .map { val a = it.acc!!; Online(a.callsign, a.id, a.nama, it.port, it.tg, it.device, it.talking, it.since) }
        }
        return (asli + virtual.values).filter { (port == null || it.port == port) && (tg == null || it.tg == tg) }
    }

    /** Jumlah frame suara yang diterima dari stasiun ber-callsign itu (semua port). */
    fun framesFrom(callsign: String): Int = frames[callsign.uppercase()]?.get() ?: 0

    /**
     * Pancarkan [frames] dari stasiun virtual [from] ke semua stasiun di port + TG: info penelepon, frame
     * berjarak 20 ms (bytes apa adanya: PCM 320 byte untuk USRP, Opus untuk bridge), lalu akhir. Jalan di thread
     * sendiri; kembalikan thread itu (join untuk menunggu selesai).
     */
    fun transmit(port: Int, tg: Int, from: Account, frames: List<ByteArray>): Thread {
        val t = Thread {
            val pendengar = synchronized(lock) { stations.values.filter { it.acc != null && it.port == port && it.tg == tg } }
            pendengar.forEach { infoPenelepon(it, from, tg) }
            for (f in frames) { pendengar.forEach { audio(it, f, tg) }; Thread.sleep(20) }
            pendengar.forEach { akhir(it, tg) }
            virtual.remove(Thread.currentThread())
        }
        t.isDaemon = true
        virtual[t] = Online(from.callsign, from.id, from.nama, port, tg, "virtual", true, now())
        t.start()
        return t
    }

    /** Kirim pemberitahuan server "INFO:MSG:<teks>" ke stasiun USRP di port itu. */
    fun notice(port: Int, text: String) = synchronized(lock) {
        stations.values.filter { !it.bridge && it.acc != null && it.port == port }.forEach { teksUsrp(it, "INFO:MSG:$text") }
    }

    // ── bersama kedua protokol ──────────────────────────────────────────────

    internal fun station(port: Int, addr: SocketAddress, bridge: Boolean): Station =
        stations.getOrPut(port to addr) { Station(port, addr, bridge) }.also { it.last = now() }

    internal fun kirim(st: Station, b: ByteArray) {
        try { socks[st.port]?.send(DatagramPacket(b, b.size, st.addr)) } catch (_: Exception) {}
    }

    internal fun tgBawaan(port: Int): Int = defaultTg[port] ?: 0

    /** Stasiun lain yang login di port + TG yang sama (TG 0 = tidak ikut grup mana pun). */
    private fun anggota(st: Station) =
        stations.values.filter { it !== st && it.acc != null && it.port == st.port && it.tg == st.tg && st.tg != 0 }

    private fun parrot(st: Station) = st.port == PARROT || st.tg == PARROT

    internal fun daftar(st: Station, acc: Account, device: String) {
        st.acc = acc; st.device = device; st.since = now(); st.tg = 0
        pindah(st, tgBawaan(st.port), 0L)
    }

    /** Pindah TG: keluar grup lama (pemberitahuan leave), masuk grup baru (join); dinamis bila [until] > 0. */
    internal fun pindah(st: Station, tg: Int, until: Long) {
        st.tgUntil = if (tg == 0) 0L else until
        if (st.tg == tg) return
        if (st.tg != 0) keluar(st)
        st.tg = tg
        if (tg == 0) return
        anggota(st).forEach { pemberitahuan(it, st.acc!!.callsign, true) }
        if (st.bridge && tg == VIDEO_TG) videoRemote(st, true)
    }

    private fun keluar(st: Station) {
        selesaiBicara(st)
        anggota(st).forEach { pemberitahuan(it, st.acc!!.callsign, false) }
        if (st.bridge && st.tg == VIDEO_TG) videoRemote(st, false)
    }

    private fun pemberitahuan(r: Station, call: String, join: Boolean) {
        if (r.bridge) kirim(r, pkt(r, 0x06, byteArrayOf(if (join) 0 else 1) + call.toByteArray(Charsets.US_ASCII)))
        else teksUsrp(r, "INFO:MSG:$call ${if (join) "joining" else "leaving"} TG ${r.tg}")
    }

    internal fun mulaiBicara(st: Station) {
        st.lastVoice = now()
        if (st.talking) return
        st.talking = true; st.rekaman.clear()
        if (!parrot(st)) anggota(st).filter { it.bridge == st.bridge }.forEach { infoPenelepon(it, st.acc!!, st.tg) }
    }

    internal fun suara(st: Station, b: ByteArray) {
        frames.getOrPut(st.acc!!.callsign) { AtomicInteger() }.incrementAndGet()
        mulaiBicara(st)
        if (parrot(st)) { if (st.rekaman.size < 15_000) st.rekaman += b }
        else anggota(st).filter { it.bridge == st.bridge }.forEach { audio(it, b, st.tg) }
    }

    internal fun selesaiBicara(st: Station) {
        if (!st.talking) return
        st.talking = false
        if (!parrot(st)) { anggota(st).filter { it.bridge == st.bridge }.forEach { akhir(it, st.tg) }; return }
        val rekaman = st.rekaman.toList(); val acc = st.acc!!; val tg = st.tg
        st.rekaman.clear()
        if (rekaman.isEmpty()) return
        // Parrot plays the recording back to the station itself after a pause, 20 ms per frame.
        thread(isDaemon = true, name = "parrot-${acc.callsign}") {
            Thread.sleep(700)
            infoPenelepon(st, acc, tg)
            for (f in rekaman) { if (st.acc == null) return@thread; audio(st, f, tg); Thread.sleep(20) }
            akhir(st, tg)
        }
    }

    private fun infoPenelepon(r: Station, a: Account, tg: Int) =
        if (r.bridge) kirim(r, pkt(r, 0x05, be32(a.id) + be32(tg)))
        else teksUsrp(r, """{"call":"${a.callsign}","name":"${a.first}","id":${a.id}}""")

    private fun audio(r: Station, b: ByteArray, tg: Int) =
        if (r.bridge) kirim(r, pkt(r, 0x01, b)) else kirim(r, usrpPkt(r, true, tg, 0, b))

    private fun akhir(r: Station, tg: Int) =
        if (r.bridge) kirim(r, pkt(r, 0x05, ByteArray(0))) else kirim(r, usrpPkt(r, false, tg, 0, ByteArray(320)))

    internal fun videoRemote(st: Station, aktif: Boolean) = kirim(st, pkt(st, 0x33, byteArrayOf(if (aktif) 1 else 0, 0, 0)))

    internal fun tiketBaru(st: Station): Ticket =
        Ticket(acak(32), st.port, st.tg, st.acc!!).also { tickets[it.token] = it }

    /** Dipakai VideoRelay: tiket sekali pakai. */
    internal fun ambilTiket(token: String): Ticket? = tickets.remove(token)

    /** VIDEO_STATUS ke stasiun bridge di port + TG tiket: video [on] (360p, resolusi relay) milik pemegang tiket. */
    internal fun siarkanVideo(t: Ticket, on: Boolean) = synchronized(lock) {
        stations.values.filter { it.bridge && it.acc != null && it.port == t.port && it.tg == t.tg }.forEach {
            kirim(it, pkt(it, 0x32, byteArrayOf(if (on) 1 else 0) + be32(t.acc.id) + byteArrayOf(1) +
                t.acc.callsign.toByteArray(Charsets.US_ASCII)))
        }
    }

    /** Tiap 0,5 detik: stasiun diam 30 detik dianggap pergi, PTT yang lepas tanpa akhir, TG dinamis habis. */
    private fun detak() = synchronized(lock) {
        val t = now()
        for (st in stations.values.toList()) {
            if (t - st.last > 30_000) {
                stations.remove(st.port to st.addr)
                if (st.acc != null && st.tg != 0) keluar(st)
                st.acc = null
                continue
            }
            if (st.talking && t - st.lastVoice > (if (st.bridge) 10_000 else 1_500)) selesaiBicara(st)
            if (st.tgUntil in 1 until t) { pindah(st, 0, 0L); tgStatus(st, 0, TG_UNLINKED, 0) }
        }
    }

    internal fun tgStatus(st: Station, tg: Int, status: Int, detik: Int) =
        kirim(st, pkt(st, 0x21, be32(tg) + byteArrayOf(st.slot.toByte(), status.toByte(), (detik shr 8).toByte(), detik.toByte())))

    internal fun pkt(st: Station, type: Int, payload: ByteArray = ByteArray(0)) =
        byteArrayOf(type.toByte(), st.seq.incrementAndGet().toByte()) + payload

    internal fun usrpPkt(st: Station, keyup: Boolean, tg: Int, type: Int, payload: ByteArray) =
        "USRP".toByteArray(Charsets.US_ASCII) + be32(st.seq.incrementAndGet()) + be32(0) + be32(if (keyup) 1 else 0) +
            be32(tg) + byteArrayOf(type.toByte(), 0, 0, 0) + be32(0) + be32(0) + payload

    internal fun teksUsrp(st: Station, s: String) = kirim(st, usrpPkt(st, false, 0, 2, s.toByteArray(Charsets.US_ASCII)))

    companion object {
        /** Port -> TG kanal bawaan (ChannelRepository.DEFAULT_CHANNELS). */
        val SEED: Map<Int, Int> = mapOf(
            55555 to 555, 55200 to 200, 55999 to 999, 51911 to 9911, 51912 to 9912, 51913 to 9913, 51914 to 9914,
            51905 to 991405, 51915 to 9915, 51931 to 9931, 51932 to 9932, 51933 to 9933, 51935 to 9935, 51951 to 9951,
            51105 to 101405, 51214 to 214, 51231 to 231, 51232 to 232, 51233 to 233, 51276 to 23376, 51235 to 235,
            51500 to 500, 51531 to 531, 51532 to 532, 51533 to 533, 51574 to 53374, 51535 to 535, 51515 to 515,
            51514 to 514, 51512 to 512, 51563 to 563, 51571 to 571, 51551 to 551, 51091 to 91, 51907 to 907,
            51234 to 23426, 51990 to 51990,
        )
        /** Gerbang TalkgroupRepository (gateway.example, gateway-global.example): TG dipilih lewat TG_SET. */
        const val GATEWAY_PORT = 55600
        const val PARROT = 51990
        const val VIDEO_TG = 555
        internal const val TG_OK = 0
        internal const val TG_UNLINKED = 4
        internal const val TG_NOTG = 7

        private val rnd = SecureRandom()
        internal fun now() = System.currentTimeMillis()
        internal fun acak(n: Int) = String(CharArray(n) { "abcdefghijklmnopqrstuvwxyz0123456789"[rnd.nextInt(36)] })
        internal fun be32(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
        internal fun be32(d: ByteArray, o: Int) =
            ((d[o].toInt() and 0xFF) shl 24) or ((d[o + 1].toInt() and 0xFF) shl 16) or ((d[o + 2].toInt() and 0xFF) shl 8) or (d[o + 3].toInt() and 0xFF)
        internal fun hex(alg: String, s: String, cs: java.nio.charset.Charset = Charsets.UTF_8) =
            MessageDigest.getInstance(alg).digest(s.toByteArray(cs)).joinToString("") { "%02x".format(it) }
    }
}
