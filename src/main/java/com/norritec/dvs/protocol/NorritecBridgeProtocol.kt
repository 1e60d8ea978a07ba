/*
 * Encodes and decodes the byte packets exchanged with the DVS bridge server. Each packet starts
 * with a one-byte type and a one-byte sequence number, followed by a type-specific payload.
 * Builders produce outgoing packets, and parsePacket turns incoming bytes into an Incoming
 * subtype, falling back to Unknown when a packet is short or its type is not recognised. Login
 * takes two round trips: first buildLoginRequest, then buildLoginResponse using the salt and nonce
 * from the LoginChallenge that parsePacket returns.
 */
package com.norritec.dvs.protocol

/**
 * Pure-Kotlin protocol helper untuk DVS Server Bridge v2.
 *
 * Format packet:
 *   [type(B)][seq(B)][payload...]
 */
object NorritecBridgeProtocol {

    // ----- Packet types outgoing -----
    const val PKT_LOGIN_REQ       = 0x10
    /**
     * Sent in reply to PKT_LOGIN_CHALLENGE, so it sits between the challenge and the OK/FAIL
     * codes.
     */
    const val PKT_LOGIN_RESPONSE  = 0x12
    /**
     * Audio and ping use the same code in both directions, and parsePacket accepts both from the
     * server as well.
     */
    const val PKT_AUDIO           = 0x01
    const val PKT_PTT_ON          = 0x02
    const val PKT_PTT_OFF         = 0x03
    const val PKT_TG_SET          = 0x20
    const val PKT_SUBS_REQ        = 0x22
    const val PKT_PING            = 0x04

    // ----- Packet types incoming -----
    const val PKT_LOGIN_CHALLENGE = 0x11
    const val PKT_LOGIN_OK        = 0x13
    const val PKT_LOGIN_FAIL      = 0x14
    const val PKT_TG_STATUS       = 0x21
    const val PKT_SUBS            = 0x23
    const val PKT_CALLER_INFO     = 0x05
    const val PKT_USER_NOTICE     = 0x06
    const val PKT_SERVER_SHUTDOWN = 0x07

    // ----- Video -----
    const val PKT_VIDEO_TIKET_REQ = 0x30
    const val PKT_VIDEO_TIKET     = 0x31
    const val PKT_VIDEO_STATUS    = 0x32
    // Flag video remote.
    const val PKT_VIDEO_REMOTE    = 0x33

    // ----- Talkgroup status codes -----
    const val TG_OK         = 0
    /**
     * These arrive in byte 5 of a TG_STATUS payload, and tgStatusText turns them into user text.
     */
    const val TG_DENY       = 1
    const val TG_HELD       = 2
    const val TG_CALLSIGN   = 3
    const val TG_UNLINKED   = 4
    const val TG_NOLINK     = 5
    const val TG_NOVOC      = 6
    const val TG_NOTG       = 7

    // Special TG: dipakai sebagai parameter tg di buildTgSet() untuk unlink.
    const val TG_UNLINK_ID: Int = 0xFA0

    // ----- Helper struct -----
    data class TgStatus(val tg: Int, val slot: Int, val status: Int, val secondsLeft: Int)
    data class CallerInfo(val src: Int, val dst: Int)
    data class UserNotice(val isJoin: Boolean, val callsign: String)

    // ----- Packet builders (outgoing) -----

    fun buildTgSet(seq: Int, tg: Int, slot: Int): ByteArray {
        /**
         * Always yields 7 bytes: type, seq, a 4-byte big-endian tg, and the slot.
         */
        val out = java.io.ByteArrayOutputStream()
        out.write(PKT_TG_SET)
        /**
         * Only the low 8 bits of seq are sent, so 300 goes out as 44 and callers may let the
         * counter grow past 255.
         */
        out.write(seq and 0xFF)
        out.write(intToBe32(tg))
        /**
         * Any slot other than 1 is sent as 2, so 0 or 3 both become slot 2.
         */
        out.write(if (slot == 1) 1 else 2)
        return out.toByteArray()
    }

    /**
     * Carries no payload, just the two header bytes.
     */
    fun buildSubsReq(seq: Int): ByteArray =
        byteArrayOf(PKT_SUBS_REQ.toByte(), (seq and 0xFF).toByte())

    // Minta TIKET video ke server.
    //   [type=0x30][seq][jenis]
    fun buildVideoTiketReq(seq: Int, jenis: Int): ByteArray =
        byteArrayOf(PKT_VIDEO_TIKET_REQ.toByte(), (seq and 0xFF).toByte(), jenis.toByte())

    // ----- Packet builders (v2 auth) -----
    // Login pakai challenge-response auth: klien kirim LOGIN_REQ (no password),
    // server balas LOGIN_CHALLENGE (salt+nonce), klien kirim LOGIN_RESPONSE
    // (sha256 digest, password tidak pernah dikirim).

    /**
     * Format LOGIN_REQ:
     *   [type(B)][seq(B)][dmr_id(4 BE)][app_tag(maks 32 byte ASCII, opsional)]
     */
    fun buildLoginRequest(seq: Int, norriTec: Int, appTag: String = ""): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        out.write(PKT_LOGIN_REQ)
        out.write(seq and 0xFF)
        out.write(intToBe32(norriTec))
        // A non-empty tag is encoded as ASCII and cut to its first 32 bytes, so this packet is at
        // most 38 bytes long.
        if (appTag.isNotEmpty()) {
            out.write(appTag.toByteArray(Charsets.US_ASCII), 0,
                minOf(appTag.toByteArray(Charsets.US_ASCII).size, 32))
        }
        return out.toByteArray()
    }

    /**
     * Format LOGIN_RESPONSE:
     *   [type(B)][seq(B)][dmr_id(4 BE)][digest(64 ASCII hex)][app_proof(hex)?]
     *
     * digest = sha256( nonce + sha256(salt + password) ).hexdigest()
     * app_proof = AppProof.proofHex(nonce, norriTec, appTag), hanya kalau appTag tidak kosong.
     */
    fun buildLoginResponse(
        seq: Int, norriTec: Int, salt: String, nonce: String,
        password: String, appTag: String = ""
    ): ByteArray {
        // Hashes the salt and password first, then hashes the nonce with that hex string, so the
        // password itself never appears in the packet.
        val passSalt = sha256Hex(salt + password)
        val digest = sha256Hex(nonce + passSalt)
        val out = java.io.ByteArrayOutputStream()
        out.write(PKT_LOGIN_RESPONSE)
        out.write(seq and 0xFF)
        out.write(intToBe32(norriTec))
        // The digest is 64 lowercase hex characters, which makes the packet exactly 70 bytes when
        // there is no app proof.
        out.write(digest.toByteArray(Charsets.US_ASCII))
        // The proof is appended only when appTag is non-empty, so only then does the packet grow
        // past 70 bytes.
        if (appTag.isNotEmpty()) {
            val proof = AppProof.proofHex(nonce, norriTec, appTag)
            out.write(proof.toByteArray(Charsets.US_ASCII))
        }
        return out.toByteArray()
    }

    fun buildPttOn(seq: Int): ByteArray =
        byteArrayOf(PKT_PTT_ON.toByte(), (seq and 0xFF).toByte())

    fun buildPttOff(seq: Int): ByteArray =
        byteArrayOf(PKT_PTT_OFF.toByte(), (seq and 0xFF).toByte())

    fun buildPing(seq: Int): ByteArray =
        byteArrayOf(PKT_PING.toByte(), (seq and 0xFF).toByte())

    /**
     * The Opus bytes are copied as-is after the header, with no length field, so the payload runs
     * to the end of the packet.
     */
    fun buildAudio(seq: Int, opusBytes: ByteArray): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        out.write(PKT_AUDIO)
        out.write(seq and 0xFF)
        out.write(opusBytes)
        return out.toByteArray()
    }

    // ----- Packet parser (incoming) -----

    sealed class Incoming {
        data class LoginChallenge(val salt: String, val nonce: String) : Incoming()
        data class LoginOk(val callsign: String) : Incoming()
        object LoginFail : Incoming()
        data class TgStatusUpdate(val status: TgStatus) : Incoming()
        data class CallerInfoUpdate(val info: CallerInfo?) : Incoming()  // null = payload kosong
        data class UserNoticeUpdate(val notice: UserNotice) : Incoming()
        data class SubsUpdate(val json: String) : Incoming()
        data class Audio(val opusBytes: ByteArray) : Incoming()
        object Ping : Incoming()
        object ServerShutdown : Incoming()
        data class VideoTiket(val status: Int, val jenis: Int, val token: String) : Incoming()
        // Status video seseorang.
        data class VideoStatus(val on: Boolean, val norriTec: Int, val res360: Boolean, val callsign: String) : Incoming()
        // Flag video remote.
        data class VideoRemote(val aktif: Boolean, val diam: Boolean, val depan: Boolean) : Incoming()
        /**
         * Returned for unrecognised types and for known types whose payload is too short.
         */
        object Unknown : Incoming()
    }

    fun parsePacket(data: ByteArray): Incoming {
        // Anything shorter than the type and seq header is rejected before any indexing.
        if (data.size < 2) return Incoming.Unknown
        val ptype = data[0].toInt() and 0xFF
        // Payload = data setelah header [type][seq]
        val payload = data.copyOfRange(2, data.size)

        return when (ptype) {
            PKT_LOGIN_CHALLENGE -> {
                // 16 byte salt + 16 byte nonce (32 byte total)
                if (payload.size < 32) return Incoming.Unknown
                // Bytes 0–15 become the salt and bytes 16–31 the nonce; any bytes after 32 are
                // ignored.
                val salt = String(payload, 0, 16, Charsets.US_ASCII)
                val nonce = String(payload, 16, 16, Charsets.US_ASCII)
                Incoming.LoginChallenge(salt, nonce)
            }
            // The whole payload becomes the callsign, which is an empty string when the server
            // sends no payload.
            PKT_LOGIN_OK -> Incoming.LoginOk(String(payload, Charsets.US_ASCII))
            PKT_LOGIN_FAIL -> Incoming.LoginFail

            PKT_TG_STATUS -> {
                // Needs 4 bytes for tg, 1 for slot, 1 for status and 2 for seconds; any extra
                // bytes are ignored.
                if (payload.size < 8) return Incoming.Unknown
                val tgBe = be32ToInt(payload, 0)
                val slot = payload[4].toInt() and 0xFF
                val status = payload[5].toInt() and 0xFF
                // The two bytes form a big-endian unsigned 16-bit value, so 0x01 0x2C gives 300.
                val secondsLeft = ((payload[6].toInt() and 0xFF) shl 8) or (payload[7].toInt() and 0xFF)
                Incoming.TgStatusUpdate(TgStatus(tgBe, slot, status, secondsLeft))
            }

            PKT_CALLER_INFO -> {
                // An empty payload clears the caller, 8 or more bytes give src and dst, and 1 to 7
                // bytes are treated as Unknown.
                if (payload.isEmpty()) {
                    Incoming.CallerInfoUpdate(null)
                } else if (payload.size >= 8) {
                    val src = be32ToInt(payload, 0)
                    val dst = be32ToInt(payload, 4)
                    Incoming.CallerInfoUpdate(CallerInfo(src, dst))
                } else Incoming.Unknown
            }

            PKT_USER_NOTICE -> {
                if (payload.isEmpty()) return Incoming.Unknown
                // A zero first byte means join and any other value means leave; the remaining
                // bytes, possibly none, are the callsign.
                val isJoin = payload[0] == 0.toByte()
                val callsign = String(payload, 1, payload.size - 1, Charsets.US_ASCII)
                Incoming.UserNoticeUpdate(UserNotice(isJoin, callsign))
            }

            PKT_SUBS -> {
                // Decoded as UTF-8, unlike the ASCII text fields, and passed on without any JSON
                // parsing here.
                Incoming.SubsUpdate(String(payload, Charsets.UTF_8))
            }

            // The payload is the copy made above, so the returned array does not share storage
            // with data.
            PKT_AUDIO -> Incoming.Audio(payload)
            PKT_PING -> Incoming.Ping
            PKT_SERVER_SHUTDOWN -> Incoming.ServerShutdown

            PKT_VIDEO_TIKET -> {
                // [type][seq][status][jenis][token ASCII...]
                if (payload.size < 2) return Incoming.Unknown
                // The token is optional: a 2-byte payload gives an empty token.
                val status = payload[0].toInt() and 0xFF
                val jenis = payload[1].toInt() and 0xFF
                val token = if (payload.size > 2) String(payload, 2, payload.size - 2, Charsets.US_ASCII) else ""
                Incoming.VideoTiket(status, jenis, token)
            }
            PKT_VIDEO_STATUS -> {
                // [type][seq][on][dmr_id 4be][res][callsign ASCII...]
                if (payload.size < 6) return Incoming.Unknown
                // Layout is on flag, 4-byte big-endian id at offset 1, resolution flag at offset
                // 5, and the callsign from offset 6.
                val on = payload[0] != 0.toByte()
                val dmr = be32ToInt(payload, 1)
                val res360 = payload[5] != 0.toByte()
                val cs = if (payload.size > 6) String(payload, 6, payload.size - 6, Charsets.US_ASCII) else ""
                Incoming.VideoStatus(on, dmr, res360, cs)
            }
            // [type][seq][aktif][diam][depan] = 5 byte total, payload 3
            PKT_VIDEO_REMOTE -> {
                // Each of the three bytes is read as a boolean, where any non-zero value means
                // true.
                if (payload.size < 3) return Incoming.Unknown
                Incoming.VideoRemote(payload[0] != 0.toByte(), payload[1] != 0.toByte(), payload[2] != 0.toByte())
            }
            else -> Incoming.Unknown
        }
    }

    // ----- Internal helpers -----
    private fun intToBe32(value: Int): ByteArray = byteArrayOf(
        ((value shr 24) and 0xFF).toByte(),
        ((value shr 16) and 0xFF).toByte(),
        ((value shr 8) and 0xFF).toByte(),
        (value and 0xFF).toByte()
    )

    /**
     * There is no bounds check here; every caller first confirms that offset+4 bytes exist. For
     * example, 00 00 01 2C gives 300.
     */
    private fun be32ToInt(data: ByteArray, offset: Int): Int {
        return ((data[offset].toInt() and 0xFF) shl 24) or
               ((data[offset + 1].toInt() and 0xFF) shl 16) or
               ((data[offset + 2].toInt() and 0xFF) shl 8) or
               (data[offset + 3].toInt() and 0xFF)
    }

    private fun sha256Hex(input: String): String {
        // Produces 32 digest bytes formatted as 64 lowercase hex characters, with each byte padded
        // to two digits.
        val md = java.security.MessageDigest.getInstance("SHA-256")
        val digest = md.digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Convert TG status code ke pesan human-readable Indonesia.
     */
    fun tgStatusText(status: Int): String = when (status) {
        // Unrecognised codes fall through to a generic "status N" text instead of failing.
        TG_OK -> "aktif"
        TG_DENY -> "TG ini tidak tersedia di server ini"
        TG_HELD -> "terlalu sering ganti TG, coba lagi nanti"
        TG_CALLSIGN -> "TG RAPI khusus JZ, TG amatir khusus YB-YH"
        TG_UNLINKED -> "TG dinamis diputus"
        TG_NOLINK -> "gerbang belum tersambung ke server, coba lagi"
        TG_NOVOC -> "kanal suara server penuh, coba lagi sebentar lagi"
        TG_NOTG -> "pilih TG di tab Talkgroup dulu sebelum PTT"
        else -> "status $status"
    }

    /**
     * At 8000 samples per second, a 160-sample frame is 20 ms, and with 16-bit samples that is 320
     * bytes.
     */
    const val AUDIO_SAMPLE_RATE = 8000
    const val AUDIO_FRAME_SAMPLES = 160
    const val AUDIO_FRAME_BYTES = AUDIO_FRAME_SAMPLES * 2  // int16
}
