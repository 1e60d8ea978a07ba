/*
 * Encodes and decodes USRP packets, which are a 32-byte big-endian header starting with the ASCII
 * "USRP" marker and followed by audio or other payload bytes. It also builds and parses the small
 * payloads carried in them: TLV set-info records with a 24-bit DMR id and callsign, remote-command
 * strings, DTMF talkgroup text, JSON-like caller info and server notice text. Parsers return null
 * for input they don't recognise instead of throwing. The object holds no mutable state, so its
 * calls need no particular order.
 */
package com.norritec.dvs.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.json.JSONObject

object UsrpProtocol {
    /**
     * One frame is 160 samples at 2 bytes each, which at 8000 Hz is 20 ms of audio.
     */
    const val AUDIO_FRAME_BYTES = 320
    const val AUDIO_FRAME_SAMPLES = 160
    const val AUDIO_SAMPLE_RATE = 8000

    const val USRP_TYPE_VOICE = 0
    const val USRP_TYPE_DTMF = 1
    const val USRP_TYPE_TEXT = 2
    const val USRP_TYPE_PING = 3
    const val USRP_TYPE_TLV = 4

    const val TLV_TAG_SET_INFO: Byte = 8
    const val TLV_TAG_REMOTE_CMD: Byte = 5

    private val EYE = "USRP".toByteArray(Charsets.US_ASCII)

    data class UsrpPacket(
        val seq: Int,
        val keyup: Boolean,
        val talkgroup: Int,
        val tipe: Int,
        val audio: ByteArray
    )

    data class CallerInfo(
        val norriTec: Int,
        val callsign: String,
        val name: String = "",
        val lastName: String = "",
        val city: String = "",
        val state: String = "",
        val country: String = "",
        val group: String = ""
    )

    enum class ServerNoticeType { JOIN, LEAVE }

    data class ServerNoticeInfo(val type: ServerNoticeType, val callsign: String)

    /**
     * Only the sequence, keyup flag, talkgroup and type are filled in, and every other header byte
     * is zero, matching what decodePacket reads back.
     */
    fun buildPacket(seq: Int, keyup: Boolean, talkgroup: Int, tlvdata: ByteArray, tipe: Int = USRP_TYPE_VOICE): ByteArray {
        val header = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN)
        header.put(EYE)                        // 0-3: "USRP"
        header.putInt(seq)                     // 4-7
        header.putInt(0)                       // 8-11
        header.putInt(if (keyup) 1 else 0)     // 12-15: keyup
        header.putInt(talkgroup)               // 16-19
        header.put(tipe.toByte())              // 20: type
        header.put(0); header.put(0); header.put(0) // 21-23
        header.putInt(0)                       // 24-27
        header.putInt(0)                       // 28-31

        // Audio payload is zero-padded to a full frame
        val payload = if (tlvdata.size < AUDIO_FRAME_BYTES) {
            // Short audio is padded with zeros, so 100 bytes become a 352-byte packet. Audio
            // longer than a frame is sent whole and is not cut.
            tlvdata + ByteArray(AUDIO_FRAME_BYTES - tlvdata.size)
        } else tlvdata

        return header.array() + payload
    }

    fun decodePacket(data: ByteArray): UsrpPacket? {
        // A packet that is exactly 32 bytes decodes with empty audio.
        if (data.size < 32) return null
        if (!data.copyOfRange(0, 4).contentEquals(EYE)) return null
        val buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        buf.position(4)
        val seq = buf.int
        // Bytes 8-11 are read only to move past them.
        buf.int
        val keyup = buf.int != 0
        val talkgroup = buf.int
        // The type is the single byte at offset 20, masked to the range 0-255.
        val tipe = data[20].toInt() and 0xFF
        val audio = data.copyOfRange(32, data.size)
        return UsrpPacket(seq, keyup, talkgroup, tipe, audio)
    }

    // ── TLV builders ─────────────────────────────────────────────────────

    fun buildSetInfo(norriTec: Int, callsign: String): ByteArray {
        val callBytes = callsign.toByteArray(Charsets.US_ASCII)
        // The length counts everything after the tag and length bytes. A 5-byte callsign gives 18,
        // and the array is 20 bytes long. Only the low byte is stored, so lengths above 255 wrap.
        val tlvLen = 1 + 3 + 8 + callBytes.size + 1
        val header = ByteArray(14)
        header[0] = TLV_TAG_SET_INFO
        header[1] = (tlvLen and 0xFF).toByte()
        // The DMR id is stored big-endian in 24 bits, and any higher bits are dropped.
        header[2] = ((norriTec shr 16) and 0xFF).toByte()
        header[3] = ((norriTec shr 8) and 0xFF).toByte()
        header[4] = (norriTec and 0xFF).toByte()
        // bytes 5-13 stay zero
        return header + callBytes + byteArrayOf(0)
    }

    fun buildRemoteCmd(text: String): ByteArray {
        // The command text is null-terminated and has no length byte.
        return byteArrayOf(TLV_TAG_REMOTE_CMD) + text.toByteArray(Charsets.US_ASCII) + byteArrayOf(0)
    }

    fun buildDtmf(talkgroup: Int): ByteArray {
        // The talkgroup is sent as decimal ASCII text, so 91 becomes "91".
        return talkgroup.toString().toByteArray(Charsets.US_ASCII)
    }

    // ── Parsers ──────────────────────────────────────────────────────────

    fun parseSetInfo(payload: ByteArray): CallerInfo? {
        // At least 15 bytes are needed so that index 14, where the callsign starts, exists.
        if (payload.size < 15 || payload[0] != TLV_TAG_SET_INFO) return null
        val norriTec = ((payload[2].toInt() and 0xFF) shl 16) or
                    ((payload[3].toInt() and 0xFF) shl 8) or
                    (payload[4].toInt() and 0xFF)
        // callsign starts at index 14
        var end = 14
        // The callsign ends at the first zero byte or at the end of the payload. The fields after
        // the id that are left at zero when building are never read.
        while (end < payload.size && payload[end] != 0.toByte()) end++
        val callsign = String(payload, 14, end - 14, Charsets.US_ASCII)
        return CallerInfo(norriTec, callsign)
    }

    fun parseJsonCallerInfo(text: String): CallerInfo? {
        val trimmed = text.trim()
        if (trimmed.startsWith("{")) {
            try {
                val json = JSONObject(trimmed)
                val call = json.optString("call", "").trim()
                if (call.isNotEmpty()) {
                    val name = json.optString("name", "")
                    // The id is taken from norritec first, then id, then src, and falls back to 0.
                    val id = json.optInt("norritec", json.optInt("id", json.optInt("src", 0)))
                    return CallerInfo(id, call, name = name)
                }
            } catch (_: Exception) {}
        }

        // Fallback for text that is not valid JSON
        val callStart = Regex("\"call\"\\s*:\\s*\"([^\"]+)\"").find(text)
        val call = callStart?.groupValues?.get(1)?.trim().orEmpty()
        if (call.isEmpty()) return null
        val name = Regex("\"name\"\\s*:\\s*\"([^\"]*)\"").find(text)?.groupValues?.get(1).orEmpty()
        // The id may be quoted or bare, and digits that overflow an Int give 0.
        val id = Regex("\"(?:dmrid|id|src)\"\\s*:\\s*\"?(\\d+)\"?").find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        return CallerInfo(id, call, name = name)
    }

    fun parseServerNotice(text: String): ServerNoticeInfo? {
        // The prefix match is case-sensitive, and the callsign is the first space-delimited word
        // after it.
        if (!text.startsWith("INFO:MSG:")) return null
        val pesan = text.removePrefix("INFO:MSG:").trim()
        if (pesan.isEmpty()) return null
        val callsign = pesan.substringBefore(' ').trim()
        if (callsign.isEmpty()) return null
        val lower = pesan.lowercase()
        val joinHints = listOf("joining", "registered", "connected", "login")
        val leaveHints = listOf("leaving", "left", "disconnect", "logout", "exit", "quit")
        // Leave hints are checked first, so "disconnected" (which also contains "connected") is
        // reported as LEAVE. Text that matches neither gives null.
        return when {
            leaveHints.any { lower.contains(it) } -> ServerNoticeInfo(ServerNoticeType.LEAVE, callsign)
            joinHints.any { lower.contains(it) } -> ServerNoticeInfo(ServerNoticeType.JOIN, callsign)
            else -> null
        }
    }
}
