/*
 * Stand-in for the USRP side of the radionet reflector, as spoken by protocol/UsrpProtocol.kt,
 * UsrpClientNormal.kt and AuthHelper.kt: a 32-byte big-endian header that starts with "USRP" (seq, keyup, TG, type),
 * REG:DVSWITCH:<call> -> REG:AUTH:<salt> -> AUTH:<sha512(password+salt) hex> -> REG:OK / REG:UNREG,
 * type 3 ping, DTMF TG, 320-byte voice frames.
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
                // REG:<device>:<callsign>; the salt stays fixed per station so that an AUTH already under way still matches.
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
        // TG from DTMF; the type 4 remote commands (ambeMode/txTs/tgs) that come with it are not needed here.
        1 -> if (st.acc != null) teks.trim().toIntOrNull()?.let { pindah(st, it, 0L) }
        3 -> if (st.acc != null) kirim(st, usrpPkt(st, false, 0, 3, ByteArray(0))) else teksUsrp(st, "not logged in")
        0 -> when {
            st.acc == null -> teksUsrp(st, "not logged in")
            keyup -> if (st.tg != 0) suara(st, payload)
            else -> selesaiBicara(st)
        }
    }
}
