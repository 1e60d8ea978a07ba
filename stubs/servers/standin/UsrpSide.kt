/*
 * Stand-in: sisi USRP reflector radionet, seperti yang diucapkan protocol/UsrpProtocol.kt,
 * UsrpClientNormal.kt dan AuthHelper.kt: header 32 byte big-endian berawalan "USRP" (seq, keyup, TG, tipe),
 * REG:DVSWITCH:<call> -> REG:AUTH:<salt> -> AUTH:<sha512(password+salt) hex> -> REG:OK / REG:UNREG,
 * ping tipe 3, DTMF TG, frame suara 320 byte.
 */
package standin

import java.net.SocketAddress

internal fun Reflector.usrp(port: Int, d: ByteArray, from: SocketAddress) {
    val st = station(port, from, bridge = false)
    val keyup = Reflector.be32(d, 12) != 0
    val payload = d.copyOfRange(32, d.size)
    val teks = String(payload.takeWhile { it != 0.toByte() }.toByteArray(), Charsets.US_ASCII)
    when (d[20].toInt() and 0xFF) {
        2 -> when {
            teks.startsWith("REG:") -> {
                // REG:<perangkat>:<callsign>; salt tetap per stasiun agar AUTH yang sedang jalan tetap cocok.
                val p = teks.split(':')
                st.device = p.getOrElse(1) { "USRP" }; st.call = p.getOrElse(2) { "" }.trim()
                teksUsrp(st, "REG:AUTH:${st.salt}")
            }
            teks.startsWith("AUTH:") -> {
                val acc = accounts.byCall(st.call)
                val ok = acc != null && st.call.isNotEmpty() &&
                    teks.removePrefix("AUTH:").trim() == Reflector.hex("SHA-512", acc.password + st.salt, Charsets.US_ASCII)
                if (!ok) { teksUsrp(st, "REG:UNREG"); return }
                teksUsrp(st, "REG:OK")
                if (st.acc == null) daftar(st, acc!!, st.device)
            }
        }
        // TG dari DTMF; perintah jarak jauh tipe 4 (ambeMode/txTs/tgs) yang datang bersamanya tidak perlu.
        1 -> if (st.acc != null) teks.trim().toIntOrNull()?.let { pindah(st, it, 0L) }
        3 -> if (st.acc != null) kirim(st, usrpPkt(st, false, 0, 3, ByteArray(0))) else teksUsrp(st, "not logged in")
        0 -> when {
            st.acc == null -> teksUsrp(st, "not logged in")
            keyup -> if (st.tg != 0) suara(st, payload)
            else -> selesaiBicara(st)
        }
    }
}
