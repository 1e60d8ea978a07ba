/*
 * Opens a TLS connection, performs a WebSocket upgrade and then reads server frames on one
 * background daemon thread until the stream ends, a close frame arrives or an error occurs.
 * connect starts that thread, and jalan sets out only after a 101 reply, so sendText, sendBinary
 * and close write nothing until then. Every outgoing frame goes through kirim, which masks the
 * payload and writes under sendLock, so pong replies from the reader thread and sends from callers
 * never interleave. Each jalan run ends in its finally block, which calls onClose once with the
 * reason text.
 */
package com.norritec.dvs.video

import android.util.Base64
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Klien WebSocket minimal di atas TLS (javax.net.ssl).
 *
 *   - Handshake HTTP/1.1 ke host:port, TLS + hostname check
 *     (startHandshake + HostnameVerifier bawaan),
 *     lalu path + Sec-WebSocket-Protocol.
 *   - Frame client-ke-server: WAJIB di-mask (acak), FIN=1.
 *   - Frame server-ke-client: binary/text di-dispatch; ping dibalas pong; close
 *     menutup koneksi; opcode lain diabaikan.
 */
class WsClient(
    private val host: String,
    private val port: Int,
    private val path: String,
    private val protocols: List<String>,
) {
    /** Callback dipanggil di thread pembaca. */
    var onOpen: (() -> Unit)? = null
    var onBinary: ((ByteArray) -> Unit)? = null
    var onText: ((String) -> Unit)? = null
    var onClose: ((String) -> Unit)? = null

    /**
     * Set true just before onOpen and false at the start of cleanup; it is volatile so other
     * threads see the change.
     */
    @Volatile var open = false
        private set

    @Volatile private var socket: SSLSocket? = null
    /**
     * Non-null only between a 101 reply and shutdown, and kirim treats null as not connected.
     */
    @Volatile private var out: OutputStream? = null
    private val rnd = SecureRandom()
    /**
     * Shared by the reader thread, which sends pongs, and by callers of sendText, sendBinary and
     * close.
     */
    private val sendLock = Any()

    /** Mulai koneksi di thread sendiri. */
    fun connect() {
        Thread({ jalan() }, "ws-video").apply { isDaemon = true }.start()
    }

    private fun jalan() {
        // Default reason passed to onClose when the stream simply ends; each error or close path
        // overwrites it.
        var alasan = "terputus"
        try {
            val raw = Socket()
            // The 8000 ms limit applies only to the TCP connect, not to later reads.
            raw.connect(InetSocketAddress(host, port), 8000)
            val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(raw, host, port, true) as SSLSocket
            ssl.startHandshake()
            val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
            // startHandshake only checks the certificate chain, so the host name is matched
            // against the session here.
            if (!verifier.verify(host, ssl.session))
                throw IllegalStateException("sertifikat tidak cocok dengan $host")
            ssl.soTimeout = 0 // koneksi panjang: baca blokir
            ssl.tcpNoDelay = true
            socket = ssl
            val o = ssl.outputStream
            val inp = BufferedInputStream(ssl.inputStream, 65536)

            // Handshake HTTP/1.1.
            val key = ByteArray(16).also { rnd.nextBytes(it) }.let {
                Base64.encodeToString(it, Base64.NO_WRAP)
            }
            val req = buildString {
                append("GET $path HTTP/1.1\r\n")
                append("Host: $host:$port\r\n")
                append("Upgrade: websocket\r\n")
                append("Connection: Upgrade\r\n")
                append("Sec-WebSocket-Key: $key\r\n")
                append("Sec-WebSocket-Version: 13\r\n")
                append("Sec-WebSocket-Protocol: ${protocols.joinToString(", ")}\r\n")
                append("\r\n")
            }
            o.write(req.toByteArray(Charsets.US_ASCII))
            o.flush()
            val status = bacaHeader(inp)
            // The status line must contain the 101 code; any other reply returns early, and
            // finally still closes the socket and reports the reason.
            if (!status.contains(" 101 ")) {
                alasan = if (status.contains(" 403 "))
                    "ditolak server (tiket kedaluwarsa / video nonaktif)" else "jawaban server: $status"
                return
            }
            // out and open are set before onOpen, so the callback can already send.
            out = o
            open = true
            onOpen?.invoke()

            // Pembacaan frame.
            while (true) {
                val h0 = inp.read()
                val h1 = inp.read()
                // Either read returning -1 means end of stream and ends the loop normally.
                if (h0 < 0 || h1 < 0) break
                val opcode = h0 and 0x0F
                // Length code 126 means a 16-bit length follows and 127 a 64-bit one; for example,
                // bytes 0x01 0x2C give 300.
                var len = (h1 and 0x7F).toLong()
                when (len) {
                    126L -> len = ((inp.read() shl 8) or inp.read()).toLong()
                    127L -> {
                        len = 0L
                        repeat(8) { len = (len shl 8) or inp.read().toLong() }
                    }
                }
                // The upper limit is 4 MiB (4194304); the check also rejects negative values from
                // a 64-bit length with its top bit set.
                if (len !in 0..(4L shl 20)) { alasan = "frame terlalu besar"; break }
                val payload = ByteArray(len.toInt())
                bacaPenuh(inp, payload)
                when (opcode) {
                    0x1 -> onText?.invoke(String(payload, Charsets.UTF_8))
                    0x2 -> onBinary?.invoke(payload)
                    // The pong echoes the ping payload and is sent from the reader thread.
                    0x9 -> kirim(0xA, payload) // ping -> pong
                    0x8 -> { alasan = "ditutup server"; break }
                    else -> {} // continuation/fragmen diabaikan
                }
            }
        } catch (e: Exception) {
            // Socket errors, the host name check and EOFException from bacaPenuh all end up here.
            alasan = e.message ?: e.javaClass.simpleName
        } finally {
            open = false
            // Closing here also makes any later kirim write fail and return false.
            try { socket?.close() } catch (_: Exception) {}
            socket = null
            out = null
            onClose?.invoke(alasan)
        }
    }

    /** Baca header HTTP sampai baris kosong; kembalikan baris status. */
    private fun bacaHeader(inp: InputStream): String {
        val sb = StringBuilder()
        var gulung = 0
        while (true) {
            val c = inp.read()
            if (c < 0) break
            sb.append(c.toChar())
            // The Int keeps only the last four bytes read, so it equals 0x0D0A0D0A exactly when
            // the blank line ending the headers has just arrived.
            gulung = (gulung shl 8) or c
            if (gulung == 0x0D0A0D0A) break // CRLF CRLF
            // Stops after 8192 characters so endless headers cannot grow the buffer without limit.
            if (sb.length > 8192) break
        }
        return sb.lineSequence().firstOrNull() ?: ""
    }

    /**
     * A single read may return fewer bytes, so this loops until buf is full and throws
     * EOFException if the stream ends first.
     */
    private fun bacaPenuh(inp: InputStream, buf: ByteArray) {
        var off = 0
        while (off < buf.size) {
            val r = inp.read(buf, off, buf.size - off)
            if (r < 0) throw EOFException()
            off += r
        }
    }

    fun sendText(s: String): Boolean = kirim(0x1, s.toByteArray(Charsets.UTF_8))
    fun sendBinary(b: ByteArray): Boolean = kirim(0x2, b)

    /** Kirim frame client: FIN=1, masked. Serialisasi lewat lock agar frame tak bercampur. */
    private fun kirim(opcode: Int, data: ByteArray): Boolean {
        // Returns false before the 101 reply and after close or a failed write.
        val o = out ?: return false
        val n = data.size
        val head = ByteArrayOutputStream(14)
        head.write(0x80 or opcode)
        when {
            // The 0x80 bit marks the payload as masked, which client frames must always set.
            n < 126 -> head.write(0x80 or n)
            n < 65536 -> { head.write(0x80 or 126); head.write(n shr 8); head.write(n and 0xFF) }
            else -> {
                head.write(0x80 or 127)
                // Writes the length as eight bytes, most significant byte first.
                for (i in 7 downTo 0) head.write(((n.toLong() shr (i * 8)) and 0xFF).toInt())
            }
        }
        val mask = ByteArray(4).also { rnd.nextBytes(it) }
        head.write(mask)
        val payload = ByteArray(n)
        // Byte i is XORed with mask byte i mod 4; for example, byte 5 uses mask[1].
        for (i in 0 until n) payload[i] = (data[i].toInt() xor mask[i and 3].toInt()).toByte()
        return try {
            synchronized(sendLock) {
                o.write(head.toByteArray())
                o.write(payload)
                o.flush()
            }
            true
        } catch (e: Exception) {
            // After a failed write, out is cleared, so later sends return false at once and the
            // reader thread finishes cleanup.
            out = null
            try { socket?.close() } catch (_: Exception) {}
            false
        }
    }

    /** Tutup anggun (kirim close frame, lalu putus soket). */
    fun close() {
        // Sends an empty close frame first and then closes the socket, which ends the reader loop.
        if (out != null) kirim(0x8, ByteArray(0))
        out = null
        try { socket?.close() } catch (_: Exception) {}
    }
}
