/*
 * Turns one rotary-dial step into a talkgroup change or a channel switch on the running radio
 * service, or jumps straight to a channel by position. Key events are first classified against the
 * left and right key and scan codes saved in ChannelStorage. step then cycles the favorite
 * talkgroups when tgMode holds, and otherwise walks the channel list from nextDialChannel. The
 * only mutable state is the timestamp that throttles the ambiguity toast.
 */
package com.norritec.dvs.input

import android.content.Context
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast

import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.data.TalkgroupRepository
import com.norritec.dvs.service.RadioServiceCommon

/**
 * Putar-dial: mode TG jika beta aktif, ada TG favorit dan mini-step TG menyala
 * (putar = pindah TG); selain itu zap channel.
 */
object DialStepper {
    fun describe(e: KeyEvent): String =
        "keyCode=${e.keyCode} scanCode=${e.scanCode} action=${e.action} " +
        "source=0x${Integer.toHexString(e.source)} device=${e.deviceId} flags=0x${Integer.toHexString(e.flags)}"

    const val AMBIGU = 2
    /**
     * Wall-clock time of the last ambiguity toast; the starting value of 0 lets the first toast
     * through.
     */
    private var lastAmbiguToast = 0L

    /** ≠0:arah jelas · [AMBIGU]:kiri&kanan sama pos konfigurasi · 0:bukan dial */
    fun direction(ctx: Context, e: KeyEvent): Int {
        val pl = ChannelStorage.loadDialLeftKeyCode(ctx)
        val pr = ChannelStorage.loadDialRightKeyCode(ctx)
        // Mode posisi (broadcast knob) memegang rotasi — KEY_ENCODER tak boleh ikut.
        if (KnobDial.configured(ctx)) return 0
        if (pl == -1 && pr == -1) return 0   // dial belum di-scan
        val sl = ChannelStorage.loadDialLeftScan(ctx)
        val sr = ChannelStorage.loadDialRightScan(ctx)
        // A saved scan code of -1 means only the key code is compared, so any scan code matches.
        val l = pl != -1 && e.keyCode == pl && (sl == -1 || e.scanCode == sl)
        val r = pr != -1 && e.keyCode == pr && (sr == -1 || e.scanCode == sr)
        return when {
            l && !r -> -1
            r && !l -> +1
            l && r -> AMBIGU   // kode sama, scanCode setuju, arah tak bisa dibedakan
            else -> 0
        }
    }

    fun tgMode(ctx: Context): Boolean =
        TalkgroupRepository.betaEnabled(ctx) &&
            TalkgroupRepository.favoriteTgs(ctx).isNotEmpty() &&
            TalkgroupRepository.miniStepTg(ctx)

    fun dialChannelIndices(ctx: Context): List<Int> {
        val chans = ChannelRepository.channels
        val fav = ChannelStorage.loadDialFavKeys(ctx)
        // Every channel index takes part when no favorites are saved, or when none of the saved
        // favorites matches a current channel.
        if (fav.isEmpty()) return chans.indices.toList()
        return chans.indices.filter { ChannelStorage.dialFavKey(chans[it]) in fav }
            .ifEmpty { chans.indices.toList() }
    }

    fun nextDialChannel(ctx: Context, curIdx: Int, dir: Int): Int {
        val list = dialChannelIndices(ctx)
        if (list.isEmpty()) return -1
        val pos = list.indexOf(curIdx)
        // The double modulo keeps negative sums in range: with 3 entries at position 0 and dir -1,
        // (0-1)%3 is -1, and (-1+3)%3 gives position 2.
        if (pos >= 0) return list[((pos + dir) % list.size + list.size) % list.size]
        if (curIdx < 0) return if (dir > 0) list.first() else list.last()
        // When the current channel is not in the list, this moves to the nearest listed index in
        // that direction and wraps to the ends; for example, with list [0,2,5] and current 3, +1
        // gives 5 and -1 gives 2.
        return if (dir > 0) list.firstOrNull { it > curIdx } ?: list.first()
        else list.lastOrNull { it < curIdx } ?: list.last()
    }

    /**
     * Dial jam: langsung ke channel posisi [index] (0 = pertama dalam daftar
     * lompat-dial). Index kadaluwarsa (channel berkurang) auto wrap modulo.
     */
    fun goTo(ctx: Context, svc: RadioServiceCommon?, index: Int): Boolean {
        val s = svc ?: return false
        val chans = ChannelRepository.channels
        if (chans.isEmpty()) return false
        val dialIdx = dialChannelIndices(ctx)
        // A stale index wraps; for example, index 7 on a 3-entry list picks entry 1.
        val next = chans[dialIdx[((index % dialIdx.size) + dialIdx.size) % dialIdx.size]]
        // Turns talkgroup mini-step off, so later dial steps switch channels instead of
        // talkgroups.
        TalkgroupRepository.saveMiniStepTg(ctx, false)
        if (s.activeProfile != next) s.connectToChannel(next)
        Toast.makeText(ctx, next.name, Toast.LENGTH_SHORT).show()
        return true
    }

    /** Toast debounce 4 dtk — pencet tahan tak hujan toast. Sekalian catat diagnosis. */
    fun toastAmbigu(ctx: Context, e: KeyEvent) {
        val now = System.currentTimeMillis()
        if (now - lastAmbiguToast < 4000L) return
        lastAmbiguToast = now
        Log.d("NORRITEC-Dial", "ambigu: ${describe(e)}")
        Toast.makeText(
            ctx,
            "Dial: kode putar kiri & kanan sama (${e.keyCode}), arah tidak bisa dibedakan. Scan ulang di Setting.",
            Toast.LENGTH_LONG
        ).show()
    }

    /** Satu langkah dial. dir=+1 berikutnya, -1 sebelumnya. true = kasus tertangani. */
    fun step(ctx: Context, svc: RadioServiceCommon?, dir: Int): Boolean {
        val s = svc ?: return false
        val p = s.activeProfile
        val favs = TalkgroupRepository.favoriteTgs(ctx)
        if (tgMode(ctx)) {
            // When the active talkgroup is not among the favorites, counting starts from entry 0,
            // so dir +1 lands on entry 1.
            val cur = favs.indexOfFirst { p != null && it.id == p.talkgroup }
            val next = favs[(((if (cur >= 0) cur else 0) + dir) % favs.size + favs.size) % favs.size]
            listenTg(ctx, s, next)
            return true
        }
        val chans = ChannelRepository.channels
        if (chans.isEmpty()) { Toast.makeText(ctx, "Belum ada channel", Toast.LENGTH_SHORT).show(); return false }
        // A gateway profile never matches a channel, so cur becomes -1 and nextDialChannel starts
        // from the first or last listed channel.
        val cur = chans.indexOfFirst { p != null && it.host == p.host && it.port == p.port && it.talkgroup == p.talkgroup && !p.viaGateway }
        val next = chans[nextDialChannel(ctx, cur, dir)]
        if (s.activeProfile != next) s.connectToChannel(next)
        Toast.makeText(ctx, next.name, Toast.LENGTH_SHORT).show()
        return true
    }

    /** Pindah ke talkgroup [tg] via router. */
    private fun listenTg(ctx: Context, s: RadioServiceCommon, tg: TalkgroupRepository.Tg) {
        // The router decides the path. Tidak shows its reason and stops. Channel connects to the
        // full channel profile. Gerbang selects the talkgroup through the service, but only after
        // a user profile exists.
        when (val r = TalkgroupRepository.route(ctx, tg)) {
            is TalkgroupRepository.Route.Tidak -> { Toast.makeText(ctx, r.alasan, Toast.LENGTH_LONG).show(); return }
            is TalkgroupRepository.Route.Channel -> { if (s.activeProfile != r.profile) s.connectToChannel(r.profile) }
            is TalkgroupRepository.Route.Gerbang -> {
                if (ChannelRepository.profileFor(r.profile) == null) { Toast.makeText(ctx, "Isi Profil User dulu (menu > Profil)", Toast.LENGTH_LONG).show(); return }
                s.selectTalkgroup(r.profile)
            }
        }
        // The last talkgroup is saved only when the switch was actually issued.
        TalkgroupRepository.saveLastTg(ctx, tg)
        Toast.makeText(ctx, "TG ${tg.id}", Toast.LENGTH_SHORT).show()
    }
}
