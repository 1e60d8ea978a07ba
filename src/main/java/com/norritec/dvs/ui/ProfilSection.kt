/*
 * Builds the settings page as one vertical LinearLayout of themed cards. Each card is appended to
 * the root as soon as it is created, so the order of the card calls is the order on screen. Every
 * option shows a stored preference that is read once at build time. A tap writes the new value and
 * then recreates the host activity, so the whole page is rebuilt rather than updated in place.
 * Portal, sync and static-TG text starts as cached or placeholder text and is filled in by
 * asynchronous callbacks. The private helpers drive the hotspot chooser: pick an account, then
 * pick or type a suffix, then save and reconnect the radio service.
 */
package com.norritec.dvs.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.norritec.dvs.MainActivity
import com.norritec.dvs.data.AkunVerifikasi
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.data.PortalApp
import com.norritec.dvs.data.QrzLogbook
import com.norritec.dvs.data.TalkgroupRepository
import com.norritec.dvs.data.TgPortal
import com.norritec.dvs.data.UserProfile
import com.norritec.dvs.data.VideoPrefs
import com.norritec.dvs.service.RadioServiceCommon
import com.norritec.dvs.video.DeviceVideo

/**
 * Membangun isi halaman pengaturan: akun on-air, portal, tampilan,
 * Mode Talkgroup, video, lokasi dan QRZ Logbook.
 */
object ProfilSection {

    /**
     * The service is passed as a lambda so that each click reads whatever service exists at that
     * moment, and every use handles a null result.
     */
    @SuppressLint("SetTextI18n")
    fun build(ctx: Context, density: Float, fragment: Fragment,
              service: () -> RadioServiceCommon?): View {
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Converts dp to pixels by truncating, so with density 2.75, dp(14) gives 38 pixels rather
        // than 39.
        fun dp(v: Int) = (v * density).toInt()

        // card, option and smallButton are the Kartu extensions below the object, shared with the
        // settings and list tabs; card here always adds to root.
        val kartu = Kartu(ctx, density)
        fun card(title: String, sub: String? = null) = kartu.card(root, title, sub)
        fun option(parent: LinearLayout, label: String, desc: String?, on: Boolean, onClick: () -> Unit) { kartu.option(parent, label, desc, on, onClick) }
        fun smallButton(parent: LinearLayout, label: String, onClick: () -> Unit) { kartu.smallButton(parent, label, onClick) }

        // ---- Akun yang dipakai (on-air) — ganti profil di sini ----
        val profiles = ChannelRepository.profiles
        // ai is the active profile's index within profiles. The row whose index equals ai is drawn
        // as selected.
        val ai = ChannelRepository.activeProfileIndex
        // The card title falls back to one placeholder when there is no active account and to
        // another when the callsign is blank.
        val onAir = ChannelRepository.activeAccount()
        val akun = card(
            onAir?.callsign?.let { if (it.isBlank()) "(belum diisi)" else it } ?: "(belum ada profil)",
            if (onAir != null) "DMR ID ${onAir.norriTec} · akun yang sedang dipakai radio (on-air)"
            else "Tambahkan profil dengan akun radionet.example Anda"
        )
        // The profile chooser appears only when there are two or more profiles; with a single
        // profile there is nothing to switch to.
        if (profiles.size > 1) {
            profiles.forEachIndexed { i, p ->
                option(akun, p.callsign, "DMR ID ${p.norriTec} · akun Mode Talkgroup", i == ai) {
                    // Switching stores the new active index and recreates the page, so the
                    // selection and the card title are read from storage again on the next build.
                    ChannelRepository.setActiveProfile(i)
                    Toast.makeText(ctx, "Akun Mode Talkgroup: ${p.callsign} (Mode Normal ikut akun channel)",
                        Toast.LENGTH_SHORT).show()
                    rebuild(fragment)
                }
            }
        }
        smallButton(akun, "Kelola profil (tambah / ubah / hapus)") {
            ProfileManagerDialog.show(ctx, {}, { rebuild(fragment) })
        }

        // ---- Portal ----
        val portalCard = card("Portal radionet.example",
            "Pesan, Surat, Pengumuman, Peringkat TG 555 dan KTA Digital -- memakai akun yang sedang dipakai radio")
        val portalInfo = TextView(ctx).apply {
            setTextSize(13.5f); setTypeface(typeface, Typeface.BOLD); setTextColor(Tema.fg())
            // An empty notReadyReason means the portal is usable. In that case the last cached
            // badge counts are shown at once, or a loading text if nothing is cached yet, until
            // the live request below replaces it.
            text = PortalApp.notReadyReason().ifEmpty {
                PortalApp.lastBadges?.let {
                    "Pesan ${it.chat} · Surat ${it.mail} · Pengumuman ${it.ann}"
                } ?: "Memuat lencana…"
            }
        }
        portalCard.addView(portalInfo)
        if (PortalApp.notReadyReason().isEmpty()) {
            // The live badge request runs only when the portal is ready. On success, an
            // announcement title is appended only when the announcement count is above zero and
            // the title is not blank. On failure, the error message is appended when one exists.
            PortalApp.badges(ctx) { r ->
                val b = r.value
                portalInfo.text = if (r.ok && b != null)
                    "Pesan ${b.chat} · Surat ${b.mail} · Pengumuman ${b.ann}" +
                        (if (b.ann > 0 && !b.annTitle.isNullOrBlank()) "\nPengumuman baru: ${b.annTitle}" else "")
                else "Belum tersambung ke portal" + (if (!r.message.isNullOrBlank()) ": ${r.message}" else "")
            }
        }
        smallButton(portalCard, "Buka Portal") { PortalDialog.show(ctx) }
        smallButton(portalCard, "KTA Digital") { PortalDialog.showKta(ctx) }

        // ---- Tampilan (tema) ----
        val tampilan = card("Tampilan",
            if (isMiniScreenMode(ctx)) "Mode Mini selalu gelap" else "Berlaku untuk seluruh aplikasi")
        val modeSekarang = Tema.mode(ctx)
        listOf(
            Triple("gelap", "Tema Gelap", "Latar gelap (bawaan)"),
            Triple("terang", "Tema Terang", "Latar terang -- Mode Mini tetap gelap"),
            Triple("sistem", "Ikuti Sistem", "Mengikuti pengaturan gelap/terang perangkat")
        ).forEach { (m, label, desc) ->
            option(tampilan, label, desc, m == modeSekarang) {
                // Tapping the theme that is already selected does nothing. Otherwise the mode is
                // saved before recreating, so the new activity reads it.
                if (m != modeSekarang) {
                    Tema.saveMode(ctx, m)
                    rebuild(fragment)
                    (ctx as? Activity)?.recreate()
                }
            }
        }
        // Normal mode and mini screen mode each keep their own classic-layout flag, and only the
        // flag for the current mode is offered.
        if (!isMiniScreenMode(ctx)) {
            val classic = TalkgroupRepository.classicRadio(ctx)
            option(tampilan, "Layar Radio klasik (v1.30)",
                if (classic) "Tab Channel memakai layar lama: nomor channel, kotak LCD, level 50 kotak"
                else "Mati: tab Channel memakai layar baru (kartu Channel & ON AIR)",
                classic) {
                // Flipping the classic flag changes which Channel-tab layout is used. The page is
                // recreated so the dependent channel-number option appears or disappears.
                TalkgroupRepository.saveClassicRadio(ctx, !classic)
                rebuild(fragment)
            }
            // The channel-number option exists only for the new layout. With the classic layout it
            // is hidden and its stored value is left untouched.
            if (!classic) {
                val showNum = ChannelStorage.loadShowChannelNumbers(ctx)
                option(tampilan, "Nomor Channel di Layar Radio",
                    (if (showNum) "Tampil: baris nomor channel di bawah header, ketuk nomor untuk pindah channel"
                    else "Sembunyi: layar Radio seperti biasa"),
                    showNum) {
                    ChannelStorage.saveShowChannelNumbers(ctx, !showNum)
                    rebuild(fragment)
                }
            }
        } else {
            // Mini: klasik = v1.30 (nomor channel + kotak LCD + ikon atas); mati = layar baru.
            val classic = TalkgroupRepository.classicMini(ctx)
            option(tampilan, "Layar Mini klasik (v1.30)",
                (if (classic) "Layar lama: baris nomor channel, kotak LCD, ikon di atas"
                else "Mati: layar baru (TG besar, ON AIR, ▲▼ ganti TG, OK menu)"),
                classic) {
                TalkgroupRepository.saveClassicMini(ctx, !classic)
                rebuild(fragment)
            }
        }

        // ---- Mode Talkgroup (beta, izin + sakelar lokal) ----
        val allowed = TgPortal.allowed(ctx)
        // beta is read here but only decides whether the server, hotspot and voice-path cards are
        // built further down. The switch inside this card uses localBeta instead.
        val beta = TalkgroupRepository.betaEnabled(ctx)
        val betaCard = card("Mode Talkgroup (beta)",
            "Tampilkan tab Talkgroup untuk memakai semua TG di Daftar Talkgroup.")
        // When the account is not allowed, no switch is shown. The text says whether the mode is
        // turned off (mode "mati") or simply not open for this account.
        if (!allowed) {
            betaCard.addView(TextView(ctx).apply {
                text = if (TgPortal.mode(ctx) == "mati")
                    "Mode Talkgroup sedang dimatikan admin radionet.example. Channel tetap bisa dipakai seperti biasa."
                else
                    "Mode Talkgroup masih uji coba dan belum dibuka untuk akun ini. Hubungi admin wilayah Anda untuk ikut menguji."
                setTextSize(13.5f); setTextColor(Tema.fg()); setPadding(0, dp(4), 0, 0)
            })
        } else {
            val local = TalkgroupRepository.localBeta(ctx)
            option(betaCard, if (local) "Aktif" else "Mati",
                if (local) "Tab Talkgroup tampil di menu bawah" else "Hanya channel, seperti v1.30",
                local) {
                TalkgroupRepository.saveBetaEnabled(ctx, !local)
                rebuild(fragment)
            }
        }
        // status sinkron dari portal (info saja; server di Server Mode Talkgroup)
        val okAt = TgPortal.lastOk(ctx)
        betaCard.addView(TextView(ctx).apply {
            val ready = TgPortal.hasAccount()
            // There are three cases: no account, never synced (okAt is 0), or a date and time in
            // 24-hour form in the device's default time zone. The last case also shows the TG
            // count when the list is not empty.
            text = when {
                !ready -> "Sinkron radionet.example: perlu akun radionet.example (bukan akun tamu)."
                okAt == 0L -> "Sinkron radionet.example: belum pernah"
                else -> {
                    val waktu = java.text.SimpleDateFormat(
                        "dd-MM-yyyy HH:mm", java.util.Locale.US
                    ).format(java.util.Date(okAt))
                    val n = TalkgroupRepository.all.size
                    "Sinkron radionet.example: $waktu · ${if (n > 0) "$n TG" else "daftar TG"} · favorit ikut akun"
                }
            }
            setTextSize(12.5f); setTextColor(Tema.muted())
            setPadding(0, dp(8), 0, 0)
        })
        if (TgPortal.hasAccount()) smallButton(betaCard, "Sinkron sekarang") {
            Toast.makeText(ctx, "Menghubungi radionet.example...", Toast.LENGTH_SHORT).show()
            TgPortal.sync(ctx, true) {
                // The sync callback may arrive after the user has left the page, so all UI work is
                // skipped unless the fragment is still added.
                if (fragment.isAdded) {
                    (fragment.activity as? MainActivity)?.refreshTalkgroupTab()
                    // Success is inferred from the last-success time moving forward. For example,
                    // okAt 1000 and a new lastOk of 5000 means the sync completed; an unchanged
                    // value counts as a failure.
                    val ok = TgPortal.lastOk(ctx) > okAt
                    Toast.makeText(ctx, if (ok) "Sinkron selesai" else
                        "Sinkron gagal, periksa internet / akun", Toast.LENGTH_SHORT).show()
                    rebuild(fragment)
                }
            }
        }

        // ---- Server Mode Talkgroup + hotspot + jalur (hanya bila Mode Talkgroup aktif) ----
        if (beta) {
            val server = card("Server Mode Talkgroup",
                "TG jaringan RadioNet lewat server ini. TG Global Amateur otomatis lewat ${TalkgroupRepository.GATEWAY_GLOBAL.host}.")
            val gi = TalkgroupRepository.gatewayIndex(ctx)
            // Each gateway row saves its own list index, and the stored index decides which row is
            // highlighted.
            TalkgroupRepository.GATEWAYS_NORRITEC.forEachIndexed { i, g ->
                option(server, g.label, "${g.host} · gerbang Mode Talkgroup", i == gi) {
                    TalkgroupRepository.saveGatewayIndex(ctx, i); rebuild(fragment)
                }
            }

            val hotspot = card("TG statis (Hotspot Saya)",
                "Tersimpan di akun radionet.example, berlaku untuk hotspot dan Mode Talkgroup")
            val hp = TalkgroupRepository.hotspotProfile(ctx)
            val hid = TalkgroupRepository.hotspotId(ctx)
            // Only a full hotspot ID of at least 100,000,000 is passed on; anything smaller is
            // sent to the portal as 0. For example, 510123401 is kept and 5101234 becomes 0.
            val hidOrZero = if (hid >= 100_000_000) hid else 0
            hotspot.addView(TextView(ctx).apply {
                text = "Hotspot Mode Talkgroup"; setTextSize(12.5f); setTextColor(Tema.muted())
                setPadding(0, dp(2), 0, 0)
            })
            smallButton(hotspot, "${TalkgroupRepository.hotspotLabel(ctx)}  ▾") {
                pilihHotspot(ctx, fragment, service)
            }
            // current holds the latest static-TG result. It is shared by the load callback, the
            // edit button and the save callback, and stays null until the portal answers.
            var current: TgPortal.Statis? = null
            val stText = TextView(ctx).apply {
                // The first text comes from the service's subscription JSON, and a null parse
                // result shows a prompt to connect. Otherwise static entries are grouped by time
                // slot 1 and 2, with names where known and "—" for an empty slot, plus a source
                // line when a source is given.
                val subs = TalkgroupRepository.parseSubs(service()?.tgSubsJson)
                val statis = subs?.items.orEmpty().filter { it.isStatic }
                text = if (subs == null) "Sambungkan Mode Talkgroup dulu untuk melihat TG statis akun ini."
                else listOf(1, 2).joinToString("\n") { ts ->
                    val tgs = statis.filter { it.slot == ts }.joinToString(", ") {
                        val n = TalkgroupRepository.find(it.tg)?.name
                        if (n.isNullOrBlank()) "${it.tg}" else "${it.tg} $n"
                    }
                    "TS$ts   ${tgs.ifBlank { "—" }}"
                } + (if (subs.source.isNullOrBlank()) "" else
                    "\nSumber: ${when (subs.source) {
                        "portal" -> "Hotspot Saya (radionet.example)"
                        "options" -> "Options hotspot"
                        else -> "bawaan server"
                    }}")
                setTextSize(13.5f); setTextColor(Tema.fg()); setPadding(0, dp(4), 0, 0)
            }
            hotspot.addView(stText)
            // The portal query runs only when the hotspot profile has a usable account. Its result
            // overwrites the service-derived text through showStatis.
            if (TgPortal.hasAccount(hp)) {
                TgPortal.getStatis(ctx, hp, hidOrZero) { s ->
                    if (!fragment.isAdded) return@getStatis
                    current = s
                    showStatis(stText, s)
                }
            }
            smallButton(hotspot, "Ubah TG statis") {
                val s = current
                // Editing needs a loaded, successful result. Before the first answer the toast
                // says it is still loading; after a failed answer it shows the portal's message.
                if (s == null || !s.ok) {
                    Toast.makeText(ctx, s?.message ?: "Memuat dari radionet.example...", Toast.LENGTH_SHORT).show()
                } else {
                    // The dialog returns both slot lists, which are saved for the same hotspot
                    // profile and ID that were used to load them.
                    StatisDialog.show(ctx, s) { ts1, ts2 ->
                        TgPortal.setStatis(ctx, ts1, ts2, hp, hidOrZero) { r ->
                            if (!fragment.isAdded) return@setStatis
                            // A successful save replaces current, so a second edit starts from the
                            // saved values. It also asks the running service, if any, to request
                            // its subscriptions again.
                            if (r.ok) {
                                current = r; showStatis(stText, r)
                                Toast.makeText(ctx, "Tersimpan. Berlaku di server dalam ±1 menit.",
                                    Toast.LENGTH_LONG).show()
                                service()?.requestTgSubs()
                            } else Toast.makeText(ctx, r.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            smallButton(hotspot, "Buka Hotspot Saya (web)") {
                try {
                    // If no activity can handle the view intent, the exception is caught and
                    // reported as a missing browser.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://radionet.example/login/hotspot.php")))
                } catch (e: Exception) { Toast.makeText(ctx, "Tidak ada browser di perangkat ini", Toast.LENGTH_SHORT).show() }
            }

            val jalur = TalkgroupRepository.jalur(ctx)
            val jalurCard = card("Jalur suara (lanjutan)",
                "Biarkan Otomatis. Ubah hanya bila diminta admin.")
            // The voice path is stored as "auto", "channel" or "tg", and the row whose key equals
            // the stored value is selected.
            listOf(
                Triple("auto", "Otomatis", "TG yang punya channel lewat channel aplikasi, TG lain lewat Mode Talkgroup"),
                Triple("channel", "Channel saja", "Hanya channel aplikasi (seperti v1.30)"),
                Triple("tg", "Talkgroup saja", "Semua TG lewat Mode Talkgroup (uji coba / admin)")
            ).forEach { (j, label, desc) ->
                option(jalurCard, label, desc, j == jalur) {
                    TalkgroupRepository.saveJalur(ctx, j); rebuild(fragment)
                }
            }
        }

        // ---- Judul bagian pengaturan radio ----
        root.addView(TextView(ctx).apply {
            text = "PENGATURAN RADIO"; setTextSize(11f); letterSpacing = 0.06f
            setTypeface(typeface, Typeface.BOLD); setTextColor(Tema.muted())
            setPadding(dp(2), dp(6), 0, dp(6))
        })

        // ---- Video (hanya Mode Mini) streaming kirim/terima ----
        if (isMiniScreenMode(ctx)) {
            val dv = DeviceVideo.info(ctx)
            val vCard = card("Video (TG555 / 200 / 999)",
                "Terdeteksi: ${dv.ringkas()}")
            // On an unsupported device, only the reason is shown and no switch is offered.
            if (dv.didukung) {
                val kirim = VideoPrefs.kirimAktif(ctx)
                option(vCard, "Streaming video (kirim & terima)",
                    if (kirim) "Aktif — kirim kamera saat TX (bila diizinkan admin) & tampilkan video rekan saat RX"
                    else "Mati — tidak mengirim kamera & tidak menampilkan video rekan",
                    kirim) {
                    // The preference is flipped first. Camera permission is then requested only
                    // when streaming is being turned on without it, and only if the context is an
                    // Activity; 7101 is the request code the activity receives back.
                    VideoPrefs.setKirim(ctx, !kirim)
                    // Kirim butuh izin CAMERA; diminta saat kirim baru diaktifkan.
                    if (!kirim && ContextCompat.checkSelfPermission(
                            ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        (ctx as? Activity)?.let {
                            ActivityCompat.requestPermissions(it,
                                arrayOf(Manifest.permission.CAMERA), 7101)
                        }
                    }
                    rebuild(fragment)
                }
            } else {
                vCard.addView(TextView(ctx).apply {
                    text = "Streaming video tidak tersedia: ${dv.alasan}."
                    setTextSize(13f); setTextColor(Tema.muted())
                })
            }
        }

        // ---- Orientasi kamera video (tuning per-perangkat) ----
        // Hanya untuk perangkat yang didukung streaming video. 'Default' =
        // ikuti sensor kamera; selain itu = putaran manual.
        if (DeviceVideo.info(ctx).didukung) {
            // This card depends only on device support, so it also appears outside mini mode. A
            // negative stored value means "follow the sensor"; each of the four fixed rotations
            // stores its degree value.
            val ori = VideoPrefs.orientasi(ctx)
            val oriCard = card("Orientasi Kamera Video",
                "Ubah hanya bila gambar kamera Anda terbalik atau miring di penerima. Berlaku mulai video berikutnya (saat TX).")
            option(oriCard, "Default", "Ikuti sensor kamera perangkat (sama seperti v1.38)",
                ori < 0) { VideoPrefs.setOrientasi(ctx, -1); rebuild(fragment) }
            listOf(0, 90, 180, 270).forEach { d ->
                option(oriCard, "Tidak standar: ${d}°",
                    "Putar gambar kamera ${d}° searah jarum jam", ori == d) {
                    VideoPrefs.setOrientasi(ctx, d); rebuild(fragment)
                }
            }
        }

        // ---- Keselamatan & koordinasi: berbagi lokasi (selalu aktif) ----
        val peta = card("Peta & Lokasi",
            "Lokasi SELALU dibagikan untuk koordinasi & keselamatan. Untuk mematikan, cabut izin Lokasi di Setelan perangkat.")
        // The location row is always drawn as selected whatever the permission state; only its
        // description changes.
        val izinLok = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Satu-satunya cara mematikan = mencabut izin di Setelan perangkat.
        option(peta, "Berbagi lokasi saya",
            if (izinLok) "Aktif (dipaksa) -- atur izin Lokasi di Setelan perangkat untuk mematikan"
            else "Butuh izin Lokasi -- ketuk untuk mengizinkan",
            true) {
            // Without permission, the tap requests it through the fragment's activity using
            // request code 7201. With permission, it opens this app's system details page in a new
            // task, ignores any failure to open it, and then shows how to stop sharing.
            if (!izinLok) {
                fragment.activity?.let {
                    ActivityCompat.requestPermissions(
                        it, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 7201
                    )
                }
            } else {
                try {
                    ctx.startActivity(Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", ctx.packageName, null)
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) { /* abaikan */ }
                Toast.makeText(ctx, "Berbagi lokasi dipaksa aktif. Untuk mematikan, cabut izin Lokasi di Setelan perangkat.", Toast.LENGTH_LONG).show()
            }
        }
        smallButton(peta, "Buka Peta rekan online") {
            (fragment.activity as? MainActivity)?.let {
                // Switches to the map fragment through MainActivity, passing the settings
                // navigation button. Nothing happens if the host is a different activity.
                it.showFragment(PetaFragment(), it.navSettingsBtn)
            }
        }

        // ---- QSO ke QRZ Logbook ----
        val qrz = card("QRZ Logbook",
            "Kirim juga setiap QSO yang dicatat di Logger QSO ke logbook QRZ.com. Butuh API Key Logbook dari qrz.com → Logbook → Settings (khusus akun QRZ berlangganan).")
        val qrzKey = QrzLogbook.apiKey(ctx)
        val qrzAuto = QrzLogbook.autoSend(ctx)
        // The QRZ row counts as on only when a key exists and auto-send is set. With no key, a tap
        // only asks for one.
        option(qrz, "Kirim otomatis ke QRZ",
            when {
                qrzKey.isBlank() -> "API Key belum diisi"
                qrzAuto -> "Aktif -- tiap QSO yang dicatat ikut dikirim"
                else -> "Mati"
            }, qrzAuto && qrzKey.isNotBlank()) {
            if (qrzKey.isBlank()) {
                Toast.makeText(ctx, "Isi API Key QRZ dulu.", Toast.LENGTH_SHORT).show()
            } else {
                QrzLogbook.setAutoSend(ctx, !qrzAuto)
                rebuild(fragment)
            }
        }
        // The button shows only the last four characters of the stored key.
        smallButton(qrz, if (qrzKey.isBlank()) "Isi API Key QRZ" else "Ubah API Key QRZ (…${qrzKey.takeLast(4)})") {
            val edit = EditText(ctx).apply {
                hint = "API Key Logbook QRZ (mis. ABCD-1234-...)"
                setText(qrzKey); setSingleLine(true)
                // Plain text input, with the keyboard asked to enter capital letters.
                inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            }
            AlertDialog.Builder(ctx)
                .setTitle("API Key QRZ Logbook")
                .setView(LinearLayout(ctx).apply {
                    setPadding(dp(18), dp(8), dp(18), 0); addView(edit)
                })
                .setPositiveButton("Simpan") { _, _ ->
                    QrzLogbook.setApiKey(ctx, edit.text.toString())
                    // Saving a non-blank key also switches auto-send on. Saving a blank key stores
                    // it and leaves auto-send as it was, and the row then reads as unset because
                    // the key is checked first.
                    if (edit.text.isNotBlank()) QrzLogbook.setAutoSend(ctx, true)
                    Toast.makeText(ctx, if (edit.text.isBlank()) "API Key QRZ dihapus." else "API Key QRZ tersimpan.",
                        Toast.LENGTH_SHORT).show()
                    rebuild(fragment)
                }
                .setNegativeButton("Batal", null)
                .show()
        }

        return root
    }

    /**
     * Recreates the host activity, which rebuilds the whole page from stored values. When the
     * fragment has no activity, nothing happens.
     */
    private fun rebuild(fragment: Fragment) {
        (fragment.activity)?.recreate()
    }

    /**
     * Stores the chosen account and suffix as the hotspot. Only when the service is currently
     * connected through the gateway does it reconnect, using a copy of the active profile with the
     * profile index and suffix read back from storage. Channel connections are left alone. It then
     * confirms the new label and recreates the page.
     */
    private fun applyHotspot(ctx: Context, service: () -> RadioServiceCommon?,
                             fragment: Fragment, p: UserProfile, sfx: Int) {
        TalkgroupRepository.saveHotspot(ctx, p.norriTec, sfx)
        val svc = service()
        val cur = svc?.activeProfile
        if (svc != null && cur?.viaGateway == true) {
            svc.connectToChannel(cur.copy(
                profileIndex = TalkgroupRepository.hotspotProfileIndex(ctx),
                hsSuffix = TalkgroupRepository.hotspotSuffix(ctx)
            ))
        }
        Toast.makeText(ctx, "Hotspot Mode Talkgroup: ${TalkgroupRepository.hotspotLabel(ctx)}",
            Toast.LENGTH_LONG).show()
        rebuild(fragment)
    }

    /**
     * Asks for a hand-typed suffix on a numeric keyboard, limited to two characters. Leading zeros
     * are dropped by parsing, so "07" becomes 7. Empty input, non-numeric input, 0 and 00 are
     * rejected with a toast.
     */
    private fun ketikAkhiran(ctx: Context, service: () -> RadioServiceCommon?,
                             fragment: Fragment, p: UserProfile) {
        val edit = EditText(ctx).apply {
            hint = "01 sampai 99"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            filters = arrayOf<android.text.InputFilter>(android.text.InputFilter.LengthFilter(2))
        }
        AlertDialog.Builder(ctx)
            .setTitle("Akhiran hotspot ${p.callsign.uppercase()}")
            .setMessage("ID hotspot = ${p.norriTec} + 2 digit, mis. ${p.norriTec}01")
            .setView(edit)
            .setPositiveButton("Pilih") { _, _ ->
                val n = edit.text.toString().trim().toIntOrNull()
                if (n == null || n !in 1..99) {
                    Toast.makeText(ctx, "Akhiran harus 01 sampai 99", Toast.LENGTH_SHORT).show()
                } else {
                    applyHotspot(ctx, service, fragment, p, n)
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Fetches the account's static info with hotspot ID 0, then offers its hotspot IDs. An ID
     * belongs to the account when it is at least 100,000,000 and dividing it by 100 gives the DMR
     * ID.
     */
    private fun pilihAkhiran(ctx: Context, fragment: Fragment,
                             service: () -> RadioServiceCommon?, p: UserProfile) {
        Toast.makeText(ctx, "Memeriksa akun ${p.callsign.uppercase()} di radionet.example...",
            Toast.LENGTH_SHORT).show()
        TgPortal.getStatis(ctx, p, 0) { stat ->
            if (!fragment.isAdded) return@getStatis
            if (!stat.ok) {
                Toast.makeText(ctx, "${p.callsign.uppercase()}: ${stat.message}",
                    Toast.LENGTH_LONG).show()
                return@getStatis
            }
            // Worked example: DMR ID 5101234, ids 510123405 and 510123401, and a hotspot entry
            // 510123401 give known [510123401, 510123405] after distinct and sorted.
            val known = (stat.ids + stat.hotspots.map { it.id })
                .filter { it >= 100_000_000 && it / 100 == p.norriTec }
                .distinct().sorted()
            // items and sufList stay index-aligned. Entry 0 is the bare ID with suffix 0, followed
            // by each known ID with id % 100 (1 and 5 in the example). The final "type a suffix"
            // item has no sufList entry, so the click handler checks lastIndex before indexing
            // sufList.
            val items = mutableListOf("${p.norriTec}  (tanpa akhiran)${hotspotSlots(stat, p.norriTec)}")
            val sufList = mutableListOf(0)
            known.forEach { id ->
                items += String.format("$id  (hotspot %02d)", id % 100) + hotspotSlots(stat, id)
                sufList += id % 100
            }
            items += "Akhiran lain (ketik)..."
            AlertDialog.Builder(ctx)
                .setTitle("Hotspot ${p.callsign.uppercase()}")
                .setItems(items.toTypedArray()) { _, i ->
                    if (i == items.lastIndex) ketikAkhiran(ctx, service, fragment, p)
                    else applyHotspot(ctx, service, fragment, p, sufList[i])
                }
                .setNegativeButton("Batal", null).show()
        }
    }

    /**
     * Returns an empty string when the portal lists no hotspot with this ID. Otherwise it returns
     * an extra line with the TGs for each slot, using "—" for an empty slot.
     */
    private fun hotspotSlots(stat: TgPortal.Statis, id: Int): String {
        val h = stat.hotspots.firstOrNull { it.id == id } ?: return ""
        fun l(x: List<Int>) = if (x.isEmpty()) "—" else x.joinToString(" ")
        return "\nTS1 ${l(h.ts1)} · TS2 ${l(h.ts2)}"
    }

    /**
     * Offers only profiles that have a callsign, a non-empty password and a positive DMR ID and
     * are not guest accounts. If none qualify, a toast explains and no dialog opens.
     */
    @SuppressLint("SetTextI18n")
    private fun pilihHotspot(ctx: Context, fragment: Fragment,
                             service: () -> RadioServiceCommon?) {
        val ps = ChannelRepository.profiles.filter {
            it.callsign.isNotBlank() && it.password.isNotEmpty() && it.norriTec > 0 &&
                !AkunVerifikasi.isGuest(it.callsign)
        }
        if (ps.isEmpty()) {
            Toast.makeText(ctx, "Isi Profil dengan akun radionet.example (bukan tamu) dulu.",
                Toast.LENGTH_LONG).show(); return
        }
        val labels = ps.map { "${it.callsign.uppercase()} · ${it.norriTec}" }
        AlertDialog.Builder(ctx)
            .setTitle("Akun hotspot (Profil)")
            .setItems(labels.toTypedArray()) { _, i -> pilihAkhiran(ctx, fragment, service, ps[i]) }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Joins TG numbers with their names where known. An empty list gives "—" because the joined
     * string is blank.
     */
    private fun tgText(l: List<Int>): String = l.joinToString(", ") {
        val n = TalkgroupRepository.find(it)?.name
        if (n.isNullOrBlank()) "$it" else "$it $n"
    }.ifBlank { "—" }

    /**
     * A failed result shows only its message. A successful one shows both slots and says whether
     * the values come from the portal or fall back to the server side.
     */
    private fun showStatis(stText: TextView, s: TgPortal.Statis) {
        stText.text = if (!s.ok) s.message else
            "TS1   ${tgText(s.ts1)}\nTS2   ${tgText(s.ts2)}\n" +
            (if (s.fromPortal) "Sumber: Hotspot Saya (radionet.example)"
             else "Belum diatur: memakai Options hotspot / TG bawaan server")
    }

}

// ─── Kartu: kartu, opsi, tombol kecil ───

// Creates a rounded card with a bold title and an optional muted subtitle, and returns it
// so later code can add rows into it. As a side effect it places the card in root with a
// 12dp bottom gap, so it must be called in page order.
internal fun Kartu.card(root: LinearLayout, title: String, sub: String? = null): LinearLayout {
    val c = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    c.background = roundedRect(Tema.surface(), 14 * density, dp(1), Tema.border())
    c.setPadding(dp(14), dp(12), dp(14), dp(12))
    c.addView(TextView(ctx).apply {
        text = title; setTextSize(15.5f); setTypeface(typeface, Typeface.BOLD)
        setTextColor(Tema.fg())
    })
    if (sub != null) c.addView(TextView(ctx).apply {
        text = sub; setTextSize(12.5f); setTextColor(Tema.muted())
        setPadding(0, dp(2), 0, dp(6))
    })
    val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    lp.bottomMargin = dp(12); root.addView(c, lp)
    return c
}
// Draws a radio-style row. A selected row gets the accent fill, the accent border and a
// filled marker; other rows get the neutral look. The label column takes the remaining
// width through weight 1 with zero width. The whole row is the click target, so callers
// put their state change and rebuild in onClick.
internal fun Kartu.option(parent: LinearLayout, label: String, desc: String?, on: Boolean, onClick: () -> Unit): View {
    val row = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true; isFocusable = true
    }
    row.background = roundedRect(if (on) Tema.accentSoft() else Tema.surface2(),
        10 * density, dp(1), if (on) Tema.accentBg() else Tema.border())
    row.setPadding(dp(12), dp(9), dp(12), dp(9))
    row.setOnClickListener { onClick() }
    row.addView(TextView(ctx).apply {
        text = if (on) "◉" else "○"; setTextSize(16f)
        setTextColor(if (on) Tema.accent() else Tema.muted())
    }, LinearLayout.LayoutParams(dp(26), LinearLayout.LayoutParams.WRAP_CONTENT))
    val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    col.addView(TextView(ctx).apply {
        text = label; setTextSize(14.5f); setTypeface(typeface, Typeface.BOLD)
        setTextColor(Tema.fg())
    })
    if (desc != null) col.addView(TextView(ctx).apply {
        text = desc; setTextSize(12.5f); setTextColor(Tema.muted())
    })
    row.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    // The focus highlight uses the same base colour as the row background, so an unfocused
    // row keeps its selected or plain look.
    if (navFocusEnabled(ctx)) {
        addFocusHighlight(row, if (on) Tema.accentSoft() else Tema.surface2(), density, 10f)
    }
    parent.addView(row, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(6) })
    return row
}
// Makes a full-width, 42dp-high button with accent text. As with option, the click handler
// carries all of the effects.
internal fun Kartu.smallButton(parent: LinearLayout, label: String, onClick: () -> Unit): Button {
    val btn = Button(ctx).apply {
        text = label; setTextSize(14f); isAllCaps = false
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(Tema.accent())
        background = roundedRect(Tema.surface2(), 10 * density, dp(1), Tema.border())
        setPadding(dp(8), 0, dp(8), 0)   // The default padding does not fit 42dp on Mini; the text vanishes.
        setOnClickListener { onClick() }
    }
    if (navFocusEnabled(ctx)) {
        addFocusHighlight(btn, Tema.surface2(), density, 10f)
    }
    parent.addView(btn, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(42)
    ).apply { topMargin = dp(8) })
    return btn
}
