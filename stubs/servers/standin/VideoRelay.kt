/*
 * Stand-in for the radionet video relay (WebSocket over TLS, 127.0.0.1:8443, path /ws/video), as spoken by
 * video/WsClient.kt, VideoSender.kt and VideoLayar.kt. Tickets (the WebSocket subprotocol) are issued by
 * Reflector through the bridge protocol's VIDEO_TIKET. Sender: "pub" -> "mode", then binary 0x01 (config) and
 * 0x02 (frame) are passed on to the subscribers ("sub") of the same TG, along with "info" / "tunggu" / "selesai";
 * the sender's location ("lok") is passed on too. Certificate from stubs/tls/server.p12. JDK only.
 */
package standin

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class VideoRelay(private val reflector: Reflector, private val keyStore: File) {
    private class Conn(sock: Socket, val tiket: Reflector.Ticket) {
        private val out: OutputStream = sock.getOutputStream()
        /** Frame server: FIN=1, tanpa mask. */
        fun kirim(op: Int, b: ByteArray): Boolean = try {
            val h = when {
                b.size < 126 -> byteArrayOf((0x80 or op).toByte(), b.size.toByte())
                b.size < 65536 -> byteArrayOf((0x80 or op).toByte(), 126, (b.size shr 8).toByte(), b.size.toByte())
                else -> byteArrayOf((0x80 or op).toByte(), 127, 0, 0, 0, 0) + Reflector.be32(b.size)
            }
            synchronized(this) { out.write(h); out.write(b); out.flush() }
            true
        } catch (_: Exception) { false }
        fun teks(s: String) = kirim(0x1, s.toByteArray(Charsets.UTF_8))
    }

    /** Satu kanal video = port + TG reflector. */
    private class Kanal {
        @Volatile var pub: Conn? = null
        @Volatile var config: ByteArray? = null
        @Volatile var key: ByteArray? = null
        val subs = CopyOnWriteArrayList<Conn>()
    }

    private val kanal = ConcurrentHashMap<Pair<Int, Int>, Kanal>()

    fun start() {
        val s = tlsServer(keyStore).serverSocketFactory.createServerSocket(8443, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true, name = "video-relay") {
            while (!s.isClosed) {
                val c = try { s.accept() } catch (_: Exception) { continue }
                thread(isDaemon = true, name = "video-relay-conn") { try { layani(c) } catch (_: Exception) {} finally { c.close() } }
            }
        }
    }

    private fun layani(sock: Socket) {
        val inp = BufferedInputStream(sock.getInputStream(), 65536)
        val head = bacaHeader(inp)
        val baris = head.split("\r\n")
        // The handshake checks no Upgrade, Connection or Sec-WebSocket-Version header, unlike RFC
        // 6455, where a server must check these before it answers 101.
        val hdr = baris.drop(1).mapNotNull { l -> l.indexOf(':').takeIf { it > 0 }?.let { l.substring(0, it).trim().lowercase() to l.substring(it + 1).trim() } }.toMap()
        val out = sock.getOutputStream()
        val protos = hdr["sec-websocket-protocol"].orEmpty().split(',').map { it.trim() }
        val tiket = protos.filter { it != "video" && it.isNotEmpty() }.firstNotNullOfOrNull { reflector.ambilTiket(it) }
        if (tiket == null) { out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray()); return }
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((hdr["sec-websocket-key"].orEmpty() + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\nSec-WebSocket-Protocol: video\r\n\r\n").toByteArray())
        out.flush()

        val c = Conn(sock, tiket)
        val k = kanal.getOrPut(tiket.port to tiket.tg) { Kanal() }
        try {
            while (true) {
                val (op, b) = bacaFrame(inp) ?: break
                // Ping frames (0x9) get no pong and continuation frames (0x0) are dropped rather
                // than joined to the message before them, unlike RFC 6455, which requires a pong
                // in answer to a ping and reassembles fragmented messages.
                when (op) {
                    // A close frame ends the loop without a close frame sent back, whereas in RFC
                    // 6455 the endpoint answers a close with its own close frame.
                    0x8 -> break
                    0x2 -> if (k.pub === c && b.isNotEmpty()) {
                        if (b[0].toInt() == 1) k.config = b
                        if (b[0].toInt() == 2 && b.size > 1 && (b[1].toInt() and 1) == 1) k.key = b
                        k.subs.forEach { if (!it.kirim(0x2, b)) k.subs.remove(it) }
                    }
                    0x1 -> {
                        val j = String(b, Charsets.UTF_8)
                        when (medan(j, "type")) {
                            "pub" -> {
                                synchronized(k) {
                                    if (k.pub != null) { c.teks("""{"type":"stop","alasan":"video penuh"}"""); return }
                                    k.pub = c; k.config = null; k.key = null
                                }
                                c.teks("""{"type":"mode","res":"360","kbps":400,"fps":15}""")
                                k.subs.forEach { it.teks(info(tiket)) }
                                reflector.siarkanVideo(tiket, true)
                            }
                            "sub" -> {
                                synchronized(k) {
                                    k.subs += c
                                    if (k.pub == null) c.teks("""{"type":"tunggu"}""")
                                    else { c.teks(info(k.pub!!.tiket)); k.config?.let { c.kirim(0x2, it) }; k.key?.let { c.kirim(0x2, it) } }
                                }
                            }
                            "lok" -> if (k.pub === c) {
                                val lok = String.format(Locale.US, """{"type":"lok","lat":%s,"lon":%s,"baris1":"%s","baris2":"akurasi ±%s m"}""",
                                    medan(j, "lat"), medan(j, "lon"), tiket.acc.callsign, medan(j, "akurasi") ?: "?")
                                (k.subs + c).forEach { it.teks(lok) }
                            }
                        }
                    }
                }
            }
        } finally {
            k.subs.remove(c)
            val pergi = synchronized(k) { (k.pub === c).also { if (it) { k.pub = null; k.config = null; k.key = null } } }
            if (pergi) {
                k.subs.forEach { it.teks("""{"type":"selesai"}""") }
                reflector.siarkanVideo(tiket, false)
            }
        }
    }

    private fun info(t: Reflector.Ticket) = """{"type":"info","call":"${t.acc.callsign}","tg":${t.tg},"res":"360"}"""

    /** Nilai medan JSON datar (string atau angka) dari pesan teks klien. */
    private fun medan(j: String, k: String): String? =
        Regex("\"$k\"\\s*:\\s*(?:\"([^\"]*)\"|([-0-9.eE+]+))").find(j)?.let { m -> m.groups[1]?.value ?: m.groups[2]?.value }

    private fun bacaHeader(inp: InputStream): String {
        val sb = StringBuilder()
        while (!sb.endsWith("\r\n\r\n") && sb.length < 8192) { val c = inp.read(); if (c < 0) break; sb.append(c.toChar()) }
        return sb.toString()
    }

    /** Frame klien (ter-mask); null = akhir aliran. */
    private fun bacaFrame(inp: InputStream): Pair<Int, ByteArray>? {
        val h0 = inp.read(); val h1 = inp.read()
        if (h0 < 0 || h1 < 0) return null
        var len = (h1 and 0x7F).toLong()
        if (len == 126L) len = ((inp.read() shl 8) or inp.read()).toLong()
        else if (len == 127L) { len = 0; repeat(8) { len = (len shl 8) or inp.read().toLong() } }
        if (len !in 0..(8L shl 20)) return null
        // Unmasked client frames are accepted here, while RFC 6455 requires a server to close the
        // connection when a client frame is not masked.
        val mask = if (h1 and 0x80 != 0) penuh(inp, 4) else null
        val b = penuh(inp, len.toInt())
        if (mask != null) for (i in b.indices) b[i] = (b[i].toInt() xor mask[i and 3].toInt()).toByte()
        return (h0 and 0x0F) to b
    }

    private fun penuh(inp: InputStream, n: Int): ByteArray {
        val b = ByteArray(n); var o = 0
        while (o < n) { val r = inp.read(b, o, n - o); if (r < 0) throw EOFException(); o += r }
        return b
    }
}
