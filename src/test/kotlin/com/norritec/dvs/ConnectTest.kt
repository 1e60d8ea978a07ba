package com.norritec.dvs

import android.app.AlertDialog
import com.norritec.dvs.Harness.texts
import com.norritec.dvs.data.ChannelProfile
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.ServerProtocol
import com.norritec.dvs.data.UserProfile
import com.norritec.dvs.protocol.NorritecBridgeClientNormal
import com.norritec.dvs.protocol.UsrpClientNormal
import com.norritec.dvs.protocol.UsrpProtocol
import com.norritec.dvs.service.RadioServiceNormal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ConnectTest {
    /**
     * The reflector maps port to tg at start, and the channel dialog is filled with the same pair,
     * so Harness.joined(port, tg) looks for YB0AAA on exactly this host slot.
     */
    private val port = 41700
    private val tg = 7100

    /**
     * Job 5 dan 8 (USRP): kanal USRP ke 127.0.0.1 dari tab Daftar CH terdaftar di reflector; pemberitahuan server
     * jadi toast; panggilan masuk di kartu, meter RX dan last heard. Aturan sambung: callsign/ID tak ada di database,
     * sandi salah (REG:UNREG, LOGIN_FAIL), RAPI khusus JZ, amatir khusus YB-YH.
     */
    @Test fun usrpSambungTerimaDanAturan() {
        val ref = Harness.stand.reflector.apply { start(channelTg = mapOf(port to tg)) }
        val a = Harness.launchLoggedIn()
        val s = a.radioService as RadioServiceNormal
        fun tampil(x: String) = x in texts(a)

        Harness.tap(a, "Daftar CH")
        Harness.tap(a, "+ Tambah")
        val d = Harness.top()
        Harness.fill(d, "Lokal USRP", "127.0.0.1", "$port", "$tg")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        check(Harness.waitFor { tampil("TG $tg · 127.0.0.1:$port · USRP") }) { texts(a) }
        Harness.tap(a, "Lokal USRP")
        check(Harness.waitFor(15_000) { Harness.joined(port, tg) && tampil("● Terhubung · 127.0.0.1") }) { texts(a) }
        // terdaftar marks the moment registration was seen; the wait before the incoming call
        // counts from it.
        val terdaftar = System.currentTimeMillis()
        val lokal = ChannelRepository.connectedChannel!!
        assertEquals(listOf("Lokal USRP", "127.0.0.1", port, tg, ServerProtocol.USRP),
            listOf(lokal.name, lokal.host, lokal.port, lokal.talkgroup, lokal.protocol))
        assertEquals("DVSWITCH", ref.online(port, tg).first { it.callsign == "YB0AAA" }.device)

        // Server notices: join / leave become a toast and update the registered list; any other text is shown as it is.
        ref.notice(port, "YD2CCC joining TG $tg")
        check(Harness.waitFor { tampil("● YD2CCC joining to Reflector") }) { texts(a) }
        assertTrue(s.getRegisteredUsers().any { it.callsign == "YD2CCC" && it.port == port })
        ref.notice(port, "YD2CCC disconnected")
        check(Harness.waitFor { tampil("● YD2CCC leaving from Reflector") }) { texts(a) }
        assertTrue(s.getRegisteredUsers().none { it.callsign == "YD2CCC" })
        ref.notice(port, "Server restart pukul 23.00")
        check(Harness.waitFor { tampil("● Server restart pukul 23.00") }) { texts(a) }

        // Incoming call (the app discards caller info that arrives < 3 seconds after REG:OK).
        Harness.waitFor(3_500) { System.currentTimeMillis() - terdaftar > 3_200 }
        ref.transmit(port, tg, Harness.stand.accounts.byCall("YC1BBB")!!, Harness.tonePcm(50))
        check(Harness.incomingCall(a, { t -> "YC1BBB" in t && t.any { it.startsWith("Santoso · Bandung") } && "Indonesia" in t && "waktu setempat" in t }, "Budi · TG$tg")) { texts(a) }
        assertEquals("YC1BBB", s.getLastHeard().first().callsign)

        // Aturan sambung.
        fun profil(p: UserProfile): Int { check(ChannelRepository.addProfile(p)); return ChannelRepository.profiles.indexOf(p) }
        // andi is the index of the profile with ID 5101001, the one launchLoggedIn signed in with.
        val andi = ChannelRepository.profiles.indexOfFirst { it.norriTec == 5101001 }
        val idLain = profil(UserProfile("YB0AAA", "andi-0001", 5101002))
        val sandiSalah = profil(UserProfile("YC1BBB", "bukan-sandinya", 5101002))
        val jz = profil(UserProfile("JZ09EEE", "eko-0005", 5101005))
        // Connects, waits for the refusal text and the not-connected status for that host, then
        // requires that neither client object remains.
        fun tolak(p: ChannelProfile, pesan: String) {
            s.connectToChannel(p)
            check(Harness.waitFor { texts(a).any { pesan in it } && tampil("● Tidak tersambung · ${p.host}") }) { texts(a) }
            assertNull(s.client); assertNull(s.norritecBridgeClient)
            // The wake lock taken for the connect is released with it.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        }
        tolak(lokal.copy(profileIndex = idLain), "● Callsign/DMR ID tidak cocok dengan database hasil download")

        // This case is not run through tolak because here the client exists and reaches REJECTED,
        // so tolak's null-client checks would not hold.
        s.connectToChannel(lokal.copy(profileIndex = sandiSalah))
        check(Harness.waitFor { s.client?.regStatus == UsrpClientNormal.RegStatus.REJECTED })
        check(Harness.waitFor { tampil("● Tidak tersambung · 127.0.0.1") && tampil("UNREGISTERED") }) { texts(a) }
        s.connectToChannel(ChannelProfile("TG 9932", "gateway.example", 55600, 9932, profileIndex = sandiSalah,
            protocol = ServerProtocol.NORRITEC_BRIDGE, viaGateway = true))
        check(Harness.waitFor {
            s.norritecBridgeClient?.regStatus == NorritecBridgeClientNormal.RegStatus.REJECTED && tampil("● Tidak tersambung · gateway.example")
        }) { texts(a) }
        // After both password rejections, YC1BBB must not appear in any session on any port or TG.
        assertTrue(ref.online(null, null).none { it.callsign == "YC1BBB" })

        val rapi = ChannelRepository.channels.first { it.name == "RAPI NASIONAL" }
        val ybland = ChannelRepository.channels.first { it.name == "YBLand Indonesia" }
        tolak(rapi.copy(profileIndex = andi), "hanya untuk callsign berawalan JZ -- koneksi ditolak")
        tolak(ybland.copy(profileIndex = jz), "hanya untuk callsign berawalan YB/YC/YD/YE/YF/YG/YH -- koneksi ditolak")
        // The same RAPI channel connects with the JZ profile, so the earlier refusal came from the
        // callsign prefix alone.
        s.connectToChannel(rapi.copy(profileIndex = jz))
        check(Harness.waitFor(15_000) { ref.online(55200, 200).any { it.callsign == "JZ09EEE" } && tampil("● Terhubung · ${rapi.host}") }) { texts(a) }
    }

    /**
     * Job 5: in unstable-network mode a server that goes silent during TX is declared dead after the longer
     * limit (35 s), not at the normal 20 s.
     */
    @Test fun usrpJaringanTidakStabilMenungguLebihLama() {
        // Port 0 lets the OS pick a free port, which is read back through srv.localPort.
        val srv = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        // The thread is a daemon so that it cannot keep the JVM alive; closing srv ends its loop
        // through isClosed.
        Thread {
            val buf = ByteArray(2048); val p = DatagramPacket(buf, buf.size)
            // Only the registration hello is answered, with REG:OK; after that the server stays silent.
            while (!srv.isClosed) try {
                p.length = buf.size; srv.receive(p)
                // The payload after the 32-byte header is read as ASCII, and only a payload
                // starting with REG: gets a reply.
                if (p.length > 32 && String(buf, 32, p.length - 32, Charsets.US_ASCII).startsWith("REG:"))
                    UsrpProtocol.buildPacket(1, false, 0, "REG:OK".toByteArray(), UsrpProtocol.USRP_TYPE_TEXT)
                        .let { srv.send(DatagramPacket(it, it.size, p.socketAddress)) }
            } catch (_: Exception) {}
        }.apply { isDaemon = true; start() }
        val c = UsrpClientNormal("127.0.0.1", srv.localPort, "YB0AAA", "andi-0001", 5101001, tg)
        var mati = 0L
        c.onConnectionDead = { mati = System.currentTimeMillis() }
        // txActiveHint makes the client behave as if transmitting, so the silence limit for TX is
        // the one measured.
        c.networkUnstableMode = true; c.txActiveHint = true
        c.connect()
        assertTrue(Harness.waitFor(5_000) { c.regStatus == UsrpClientNormal.RegStatus.REGISTERED })
        // t0 is taken after REGISTERED, so the measured gap starts close to the server's last
        // reply.
        val t0 = System.currentTimeMillis()
        Harness.waitFor(40_000) { mati != 0L }
        c.disconnect(); srv.close()
        // The range 34 to 40 s accepts the 35 s limit with margin, and a death at the normal 20 s
        // fails it. If the callback never fired, mati stays 0 and the difference is negative,
        // which also fails.
        assertTrue("${mati - t0} ms", mati - t0 in 34_000..40_000)
    }
}
