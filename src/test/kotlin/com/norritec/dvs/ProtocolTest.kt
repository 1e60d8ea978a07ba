package com.norritec.dvs

import com.norritec.dvs.protocol.AppProof
import com.norritec.dvs.protocol.AuthHelper
import com.norritec.dvs.protocol.NorritecBridgeProtocol
import com.norritec.dvs.protocol.NorritecBridgeProtocol.Incoming
import com.norritec.dvs.protocol.UsrpProtocol
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Aturan protokol tanpa Android: digest login (vektor dihitung terpisah dengan sha512sum/sha256sum/openssl
 * dari spesifikasi di kode), paket bridge dan paket USRP.
 */
class ProtocolTest {
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun asc(s: String) = s.toByteArray(Charsets.US_ASCII)

    @Test fun digestLogin() {
        // USRP: hex SHA-512(password + salt); non-ASCII characters become '?'.
        assertEquals("69a9c4f93d7b137f45eec689cd486631022e799eaf7a6320937278afdada4199" +
            "89dff05b536dd9c9102742d95fe9d3fbe73c0072b7d604db24fd1671da12b361",
            AuthHelper.computeAuthDigest("andi-0001", "q8w7e6r5t4y3u2i1"))
        assertEquals("e87129ff83793830c74a08aacfef059fde96ccd19032bb6021779f03dc2436a0" +
            "a4bdf9460bc406f49d37d04dad1cee756844a3391342dc3f72239eeb473cbc09",
            AuthHelper.computeAuthDigest("pässword", "-salt"))

        // Bridge: digest = sha256(nonce + sha256hex(salt + password)); AppProof = HMAC-SHA256 with the (zero)
        // key over "nonce:id:cleaned tag"; the tag is cut at NUL, trimmed and lower-cased.
        val salt = "abcdefghijklmnop"; val nonce = "0123456789abcdef"
        val digest = "c2eb0ea4652bab4b8bee9e4d67d20876cb53925b359a719a19dc1fc8e47e8e88"
        val proof = "b31b3da94536e9562354aaaf84a88f24ad9a653ab6ef86fd91fcbd4a8cc4e640"
        val polos = NorritecBridgeProtocol.buildLoginResponse(7, 510100107, salt, nonce, "andi-0001")
        assertArrayEquals(b(0x12, 7, 0x1E, 0x67, 0x82, 0x8B) + asc(digest), polos)
        val bertag = NorritecBridgeProtocol.buildLoginResponse(7, 510100107, salt, nonce, "andi-0001", " DIVA-NRM-V1.0\u0000xx")
        assertArrayEquals(polos + asc(proof), bertag)
        assertEquals(proof, AppProof.proofHex(nonce, 510100107, "diva-nrm-v1.0"))
        assertEquals("a".repeat(32), AppProof.cleanLabel("A".repeat(40) + " !"))

        // LOGIN_REQ: the ASCII tag is at most 32 bytes; without a tag the packet is only 6 bytes.
        assertArrayEquals(b(0x10, 1, 0, 0x4D, 0xD5, 0xC9), NorritecBridgeProtocol.buildLoginRequest(257, 5101001))
        assertEquals(38, NorritecBridgeProtocol.buildLoginRequest(1, 5101001, "x".repeat(50)).size)

        // Challenge: salt = payload bytes 0-15, nonce = bytes 16-31; fewer than 32 bytes = Unknown.
        assertEquals(Incoming.LoginChallenge(salt, nonce),
            NorritecBridgeProtocol.parsePacket(b(0x11, 3) + asc(salt + nonce + "zz")))
        assertEquals(Incoming.Unknown, NorritecBridgeProtocol.parsePacket(b(0x11, 3) + asc(salt)))
        assertEquals(Incoming.LoginOk("YB0AAA"), NorritecBridgeProtocol.parsePacket(b(0x13, 4) + asc("YB0AAA")))
        assertEquals(Incoming.LoginFail, NorritecBridgeProtocol.parsePacket(b(0x14, 5)))
    }

    @Test fun paketTalkgroupBridge() {
        // TG_SET: seq is only 8 bits, TG is 32-bit BE, any slot other than 1 becomes 2; unlink = TG 4000.
        assertArrayEquals(b(0x20, 44, 0, 0, 0x0F, 0xA0, 2),
            NorritecBridgeProtocol.buildTgSet(300, NorritecBridgeProtocol.TG_UNLINK_ID, 0))
        assertArrayEquals(b(0x20, 1, 0, 0, 0x26, 0xD4, 1), NorritecBridgeProtocol.buildTgSet(1, 9940, 1))
        // TG_STATUS: tg, slot, status, seconds (16-bit BE); a short payload = Unknown.
        assertEquals(Incoming.TgStatusUpdate(NorritecBridgeProtocol.TgStatus(9932, 2, 4, 300)),
            NorritecBridgeProtocol.parsePacket(b(0x21, 9, 0, 0, 0x26, 0xCC, 2, 4, 1, 0x2C)))
        assertEquals(Incoming.Unknown, NorritecBridgeProtocol.parsePacket(b(0x21, 9, 0, 0, 0x26, 0xCC, 2, 4, 1)))
        assertEquals("TG dinamis diputus", NorritecBridgeProtocol.tgStatusText(NorritecBridgeProtocol.TG_UNLINKED))
        assertEquals("pilih TG di tab Talkgroup dulu sebelum PTT", NorritecBridgeProtocol.tgStatusText(7))
        assertEquals("status 42", NorritecBridgeProtocol.tgStatusText(42))
        // CALLER_INFO: empty = the caller has finished, 8 bytes = src/dst, 1-7 bytes = Unknown.
        assertEquals(Incoming.CallerInfoUpdate(null), NorritecBridgeProtocol.parsePacket(b(0x05, 1)))
        assertEquals(Incoming.CallerInfoUpdate(NorritecBridgeProtocol.CallerInfo(5101002, 9932)),
            NorritecBridgeProtocol.parsePacket(b(0x05, 1, 0, 0x4D, 0xD5, 0xCA, 0, 0, 0x26, 0xCC)))
        assertEquals(Incoming.Unknown, NorritecBridgeProtocol.parsePacket(b(0x05, 1, 0, 0x4D, 0xD5)))
        // USER_NOTICE: byte 0 = 0 is a join, anything else a leave; SUBS = UTF-8 text as it is.
        assertEquals(Incoming.UserNoticeUpdate(NorritecBridgeProtocol.UserNotice(true, "YC1BBB")),
            NorritecBridgeProtocol.parsePacket(b(0x06, 2, 0) + asc("YC1BBB")))
        assertEquals(Incoming.UserNoticeUpdate(NorritecBridgeProtocol.UserNotice(false, "YC1BBB")),
            NorritecBridgeProtocol.parsePacket(b(0x06, 2, 1) + asc("YC1BBB")))
        assertEquals(Incoming.SubsUpdate("{\"src\":\"é\"}"),
            NorritecBridgeProtocol.parsePacket(b(0x23, 2) + "{\"src\":\"é\"}".toByteArray(Charsets.UTF_8)))
        // AUDIO: Opus passes unchanged after the header, in both directions.
        val opus = b(0x78, 1, 2, 3)
        assertArrayEquals(b(0x01, 6) + opus, NorritecBridgeProtocol.buildAudio(262, opus))
        assertArrayEquals(opus, (NorritecBridgeProtocol.parsePacket(b(0x01, 6) + opus) as Incoming.Audio).opusBytes)
    }

    @Test fun paketUsrp() {
        // 32-byte BE header: "USRP", seq, 0, keyup, TG, type at byte 20; a short body is zero-padded to 320.
        val p = UsrpProtocol.buildPacket(258, true, 9932, asc("REG:"), UsrpProtocol.USRP_TYPE_TEXT)
        assertEquals(32 + 320, p.size)
        assertArrayEquals(asc("USRP") + b(0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0x26, 0xCC, 2), p.copyOf(21))
        val d = UsrpProtocol.decodePacket(p)!!
        assertEquals(listOf(258, true, 9932, 2), listOf(d.seq, d.keyup, d.talkgroup, d.tipe))
        assertArrayEquals(asc("REG:") + ByteArray(316), d.audio)
        assertNull(UsrpProtocol.decodePacket(asc("USRQ") + ByteArray(40)))
        assertNull(UsrpProtocol.decodePacket(asc("USRP") + ByteArray(27)))

        // Set-info TLV: tag 8, length, 24-bit ID, callsign from byte 14 ending in NUL.
        val info = UsrpProtocol.buildSetInfo(5101001, "YB0AAA")
        assertArrayEquals(b(8, 19, 0x4D, 0xD5, 0xC9) + ByteArray(9) + asc("YB0AAA") + b(0), info)
        assertEquals(UsrpProtocol.CallerInfo(5101001, "YB0AAA"), UsrpProtocol.parseSetInfo(info))
        assertEquals(UsrpProtocol.CallerInfo(1, "X"), UsrpProtocol.parseSetInfo(UsrpProtocol.buildSetInfo(0x1000001, "X")))
        assertNull(UsrpProtocol.parseSetInfo(info.copyOf(14)))
        assertArrayEquals(b(5) + asc("tgs=9932") + b(0), UsrpProtocol.buildRemoteCmd("tgs=9932"))

        // JSON caller info: the ID comes from norritec, then id, then src; broken JSON goes through a regex; no call = null.
        assertEquals(UsrpProtocol.CallerInfo(5101002, "YC1BBB", name = "Budi"),
            UsrpProtocol.parseJsonCallerInfo(""" {"call":" YC1BBB ","name":"Budi","id":"5101002"} """))
        assertEquals(7, UsrpProtocol.parseJsonCallerInfo("""{"call":"YC1BBB","norritec":7,"id":9}""")!!.norriTec)
        assertEquals(UsrpProtocol.CallerInfo(5101002, "YC1BBB", name = "Budi"),
            UsrpProtocol.parseJsonCallerInfo("""{"call":"YC1BBB","name":"Budi","dmrid":"5101002",}x"""))
        assertNull(UsrpProtocol.parseJsonCallerInfo("""{"name":"Budi","id":1}"""))

        // Server notices: callsign = the first word; join/leave comes from the keyword; anything else is null.
        val n = UsrpProtocol::parseServerNotice
        assertEquals(UsrpProtocol.ServerNoticeInfo(UsrpProtocol.ServerNoticeType.JOIN, "YD2CCC"), n("INFO:MSG:YD2CCC joining TG 9932"))
        assertEquals(UsrpProtocol.ServerNoticeInfo(UsrpProtocol.ServerNoticeType.LEAVE, "YD2CCC"), n("INFO:MSG:YD2CCC leaving TG 9932"))
        assertEquals(UsrpProtocol.ServerNoticeInfo(UsrpProtocol.ServerNoticeType.LEAVE, "YD2CCC"), n("INFO:MSG: YD2CCC disconnected"))
        assertNull(n("INFO:MSG:Server restart 23.00"))
        assertNull(n("info:msg:YD2CCC joining"))
        assertNull(n("INFO:MSG:  "))
    }
}
