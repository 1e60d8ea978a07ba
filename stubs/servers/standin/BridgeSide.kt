/*
 * Stand-in for the bridge protocol side of the radionet reflector, as spoken by protocol/NorritecBridgeProtocol.kt,
 * NorritecBridgeClientNormal.kt and AppProof.kt: packets [type][seq][payload]; LOGIN_REQ(id, tag) ->
 * LOGIN_CHALLENGE(salt 16 + nonce 16) -> LOGIN_RESPONSE(id, sha256(nonce + sha256(salt + password)), AppProof)
 * -> LOGIN_OK(callsign) / LOGIN_FAIL; PING; TG_SET -> TG_STATUS; SUBS_REQ -> SUBS JSON; PTT/AUDIO(Opus)/PTT_OFF;
 * CALLER_INFO; USER_NOTICE; VIDEO_TIKET_REQ -> VIDEO_TIKET, VIDEO_STATUS, VIDEO_REMOTE.
 */
package standin

import java.net.SocketAddress
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Kunci HMAC yang dibawa aplikasi (AppProof.kt: XOR dua bagian kunci 32 byte, keduanya nol di sumber). */
private val APP_KEY = ByteArray(32)

/** Normalisasi tag seperti AppProof.cleanLabel. */
private fun cleanLabel(raw: String): String = raw.substringBefore('\u0000').trim().lowercase()
    .filter { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '_' || it == '/' || it == '-' }.take(32)

private fun appProof(nonce: String, id: Int, tag: String): String =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(APP_KEY, "HmacSHA256")) }
        .doFinal("$nonce:$id:${cleanLabel(tag)}".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

/** ID login lewat gerbang = DMR ID * 100 + sufiks hotspot (TalkgroupRepository.loginId). */
private fun dmrId(loginId: Int) = if (loginId in 100_000_000..999_999_999) loginId / 100 else loginId

/** TG dinamis lewat TG_SET berlaku 15 menit. */
private const val DINAMIS_MS = 15 * 60_000L

internal fun Reflector.bridge(port: Int, d: ByteArray, from: SocketAddress) {
    val st = station(port, from, bridge = true)
    val type = d[0].toInt() and 0xFF
    when (type) {
        0x10 -> {                                                     // LOGIN_REQ
            st.loginId = Reflector.be32(d, 2)
            st.tag = String(d, 6, d.size - 6, Charsets.US_ASCII)
            kirim(st, pkt(st, 0x11, (st.salt + st.nonce).toByteArray(Charsets.US_ASCII)))
        }
        0x12 -> {                                                    // LOGIN_RESPONSE
            val id = Reflector.be32(d, 2)
            val acc = accounts.byId(dmrId(id))
            val digest = String(d, 6, 64, Charsets.US_ASCII)
            val proof = String(d, 70, d.size - 70, Charsets.US_ASCII)
            val ok = acc != null && id == st.loginId && st.tag.isNotEmpty() &&
                digest == Reflector.hex("SHA-256", st.nonce + Reflector.hex("SHA-256", st.salt + acc.password)) &&
                proof == appProof(st.nonce, id, st.tag)
            if (!ok) { kirim(st, pkt(st, 0x14)); return }
            kirim(st, pkt(st, 0x13, acc!!.callsign.toByteArray(Charsets.US_ASCII)))
            if (st.acc == null) daftar(st, acc, st.tag)
        }
        0x04 -> kirim(st, pkt(st, 0x04))                                // PING
    }
    if (st.acc == null) return
    when (type) {
        0x02 -> if (st.tg == 0) tgStatus(st, 0, Reflector.TG_NOTG, 0) else mulaiBicara(st)   // PTT_ON
        0x01 -> if (st.tg != 0) suara(st, d.copyOfRange(2, d.size))                          // AUDIO (Opus)
        0x03 -> selesaiBicara(st)                                                            // PTT_OFF
        0x20 -> {                                                                            // TG_SET
            val tg = Reflector.be32(d, 2)
            st.slot = d[6].toInt()
            if (tg == 4000) { pindah(st, 0, 0L); tgStatus(st, 0, Reflector.TG_UNLINKED, 0) }
            else { pindah(st, tg, Reflector.now() + DINAMIS_MS); tgStatus(st, tg, Reflector.TG_OK, (DINAMIS_MS / 1000).toInt()) }
        }
        0x22 -> {                                                                            // SUBS_REQ
            val sisa = ((st.tgUntil - Reflector.now()) / 1000).coerceAtLeast(0)
            val baris = if (st.tg == 0) "" else if (st.tgUntil > 0) "[${st.tg},\"d\",$sisa]" else "[${st.tg},\"s\",0]"
            val json = """{"tg":{"1":[${if (st.slot == 1) baris else ""}],"2":[${if (st.slot == 2) baris else ""}]},"src":"server"}"""
            kirim(st, pkt(st, 0x23, json.toByteArray(Charsets.UTF_8)))
        }
        0x30 -> {                                                                            // VIDEO_TIKET_REQ
            val jenis = d[2].toInt() and 0xFF
            // 0 = allowed; 1 = video is not active on this TG; 2 = sending while not transmitting.
            val status = if (st.tg != Reflector.VIDEO_TG) 1 else if (jenis == 1 && !st.talking) 2 else 0
            val token = if (status == 0) tiketBaru(st).token else ""
            kirim(st, pkt(st, 0x31, byteArrayOf(status.toByte(), jenis.toByte()) + token.toByteArray(Charsets.US_ASCII)))
        }
    }
}
