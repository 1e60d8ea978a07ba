package com.norritec.dvs

import com.norritec.dvs.Harness.texts
import com.norritec.dvs.data.TalkgroupRepository
import com.norritec.dvs.data.TalkgroupRepository.Sub
import com.norritec.dvs.protocol.NorritecBridgeClientNormal
import com.norritec.dvs.protocol.NorritecBridgeProtocol
import com.norritec.dvs.service.RadioServiceNormal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import kotlin.concurrent.thread

@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BridgeTest {
    /**
     * Job 6 dan 8 (bridge): TG lewat gerbang 55600 (jalur "tg"), login challenge, TG_SET, langganan di kartu channel;
     * stasiun lain gabung, bicara (meter RX, kartu penelepon, last heard) dan keluar; ganti TG di sesi yang sama,
     * putus TG dinamis, PTT tanpa TG, parrot 51990 memutar ulang Opus kita (issue 16).
     */
    @Test fun gerbangTalkgroupTerimaDanParrot() {
        Harness.toneMic()
        val ref = Harness.stand.reflector
        val a = Harness.launchLoggedIn()
        val s = a.radioService as RadioServiceNormal
        fun tampil(x: String) = x in texts(a)
        check(Harness.waitFor { TalkgroupRepository.all.isNotEmpty() })
        TalkgroupRepository.saveJalur(a, TalkgroupRepository.JALUR_TG)
        fun lewatGerbang(id: Int) =
            (TalkgroupRepository.route(a, TalkgroupRepository.find(id)!!) as TalkgroupRepository.Route.Gerbang).profile

        val p1 = lewatGerbang(999)
        assertEquals(listOf("gateway.example", 55600, true), listOf(p1.host, p1.port, p1.viaGateway))
        s.selectTalkgroup(p1)
        check(Harness.waitFor(15_000) { Harness.me(55600)?.tg == 999 && s.tgLastStatus?.status == NorritecBridgeProtocol.TG_OK }) { texts(a) }
        check(Harness.waitFor { tampil("● Terhubung · gateway.example") && tampil("Talkgroup · Mode Talkgroup") }) { texts(a) }
        s.requestTgSubs()
        check(Harness.waitFor { texts(a).any { it.startsWith("TG 999 · Net ") && it.endsWith(" · dinamis 15 mnt") } }) { texts(a) }

        // Another station (the app's own bridge client, YC1BBB) joins, talks for 1 second, then leaves.
        val budi = NorritecBridgeClientNormal("gateway.example", 55600, 5101002, "budi-0002", "uji-stasiun")
        budi.connect()
        check(Harness.waitFor { budi.regStatus == NorritecBridgeClientNormal.RegStatus.REGISTERED })
        budi.sendTgSet(999)
        check(Harness.waitFor { tampil("● YC1BBB joining to Reflector") }) { texts(a) }
        thread {
            budi.sendPttOn()
            Harness.tonePcm(50).forEach { budi.sendVoiceFrame(it); Thread.sleep(20) }
            budi.sendPttOff()
        }
        check(Harness.incomingCall(a, { t -> "YC1BBB" in t && t.any { it.startsWith("Santoso · Bandung") } }, "Budi · TG999")) { texts(a) }
        budi.sendTgSet(NorritecBridgeProtocol.TG_UNLINK_ID)
        check(Harness.waitFor { tampil("● YC1BBB leaving from Reflector") }) { texts(a) }
        budi.disconnect()

        // Another TG on the same gateway keeps the session, so a TG_SET is enough; then the dynamic TG is dropped.
        val sesi = s.norritecBridgeClient
        s.selectTalkgroup(lewatGerbang(53374))
        check(Harness.waitFor { Harness.me(55600)?.tg == 53374 && s.tgLastStatus?.tg == 53374 }) { "${ref.online(55600, null)} ${s.tgLastStatus}" }
        assertSame(sesi, s.norritecBridgeClient)
        s.unlinkTalkgroups()
        check(Harness.waitFor { Harness.me(55600)?.tg == 0 && s.tgLastStatus == NorritecBridgeProtocol.TgStatus(0, 2, 4, 0) })

        // PTT without a TG: the server answers TG_STATUS "no TG" and the app tells the user.
        s.startPtt()
        check(Harness.waitFor { tampil("● Belum ada TG aktif: pilih TG di tab Talkgroup dulu sebelum PTT") }) { texts(a) }
        s.stopPtt()

        // Parrot: our Opus transmission is played back and decoded into the RX meter.
        s.selectTalkgroup(lewatGerbang(51990))
        check(Harness.waitFor { Harness.me(55600)?.tg == 51990 })
        Harness.waitFor(500)
        val awal = ref.framesFrom("YB0AAA")
        s.startPtt()
        check(Harness.waitFor(15_000) { ref.framesFrom("YB0AAA") - awal >= 40 })
        s.stopPtt()
        check(Harness.incomingCall(a, { t -> "YB0AAA" in t }, "Andi · TG51990")) { texts(a) }

        // Subscription parsing beyond what the stand-in sends: slot 1, static without a type, null seconds, broken JSON.
        val subs = TalkgroupRepository.parseSubs(
            """{"tg":{"1":[[91,"s",0]],"2":[[9932,"d",61],[51990,"d",null],[7]]},"src":"server","blk":30}""")!!
        assertEquals(listOf(Sub(91, 1, true, 0), Sub(9932, 2, false, 61), Sub(51990, 2, false, 0), Sub(7, 2, true, 0)), subs.items)
        assertEquals("server" to 30, subs.source to subs.blockedSeconds)
        assertEquals(listOf("91 · statis TS1", "9932 · dinamis 2 mnt", "51990 · dinamis 1 mnt", "7 · statis"),
            subs.items.map(TalkgroupRepository::subLabel))
        assertEquals(emptyList<Sub>(), TalkgroupRepository.parseSubs("{}")!!.items)
        assertNull(TalkgroupRepository.parseSubs("{\"tg\":"))
        assertNull(TalkgroupRepository.parseSubs(" "))
    }
}
