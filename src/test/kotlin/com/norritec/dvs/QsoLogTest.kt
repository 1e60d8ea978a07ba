/*
 * Robolectric tests that drive the QSO logbook through the real UI and the data objects behind it:
 * heard stations and manual entries become ADIF records, which are exported as ADIF or CSV,
 * deleted, queued to the portal and sent to QRZ. The methods run in name order, so the first
 * test's log file and profile state are reused, and the later tests initialise the log only when
 * it is still missing. All three share the Harness stand, whose reflector carries the radio
 * traffic and whose portal answers both portal and QRZ requests. The last test stops that portal
 * and replaces its qso_api.php path with a scripted local HTTPS server from naskah, restarting the
 * portal in a finally block.
 */
package com.norritec.dvs

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Spinner
import com.norritec.dvs.Harness.edits
import com.norritec.dvs.Harness.stand
import com.norritec.dvs.Harness.tap
import com.norritec.dvs.Harness.texts
import com.norritec.dvs.Harness.top
import com.norritec.dvs.Harness.waitFor
import com.norritec.dvs.data.ChannelProfile
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.QrzLogbook
import com.norritec.dvs.data.QsoLog
import com.norritec.dvs.data.QsoSync
import com.norritec.dvs.data.QsoSyncSetup
import com.norritec.dvs.data.UserProfile
import com.norritec.dvs.protocol.UsrpClientNormal
import com.norritec.dvs.service.RadioServiceNormal
import com.norritec.dvs.ui.QsoQuickLogDialog
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Job 14: logbook QSO (terdengar, manual, log cepat), ekspor ADIF/CSV, hapus, kirim ke portal, QRZ. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class QsoLogTest {
    /**
     * API key typed into the Profil settings; the stand portal files QRZ records under this key,
     * so lookups by it find what the app uploaded.
     */
    private val qrzKey = "A1B2-C3D4-E5F6-0001"

    /**
     * Polls until a toast with exactly this text has been shown; returns false on timeout so
     * callers can wrap it in check.
     */
    private fun toast(t: String) = waitFor { ShadowToast.showedToast(t) }

    /**
     * Re-reads the whole log file as ASCII on each call, so assertions see what was written to
     * disk rather than an in-memory copy; the !! fails if the logbook was never initialised.
     */
    private fun logbook() = QsoLog.parse(QsoLog.getLogFile()!!.readText(Charsets.US_ASCII))

    /**
     * Logger dari kartu LAST HEARD: stasiun terdengar ("433,500" → 433.5) dan QSO manual masuk logbook, portal
     * ("terkirim") dan QRZ (API Key dari tab Profil, jawaban LOGID); ekspor ADIF (Bagikan) dan CSV (CreateDocument);
     * hapus QSO manual; log cepat (70cm, 59/59) antre lalu TERKIRIM, ketukan kedua ditolak.
     */
    @Test fun aLogbookTerdengarManualEksporHapusDanKirim() {
        // The reflector maps this port to this TG, and the TG reappears as APP_NORRITEC_TG in the
        // saved record.
        val port = 41760; val tg = 7160
        // Starts the stand reflector with this port mapped to this TG.
        val ref = stand.reflector.apply { start(channelTg = mapOf(port to tg)) }
        val c = Harness.launchPastGate()
        var a = c.get()
        // Launches past the gate and takes the activity reference that the later navigation and
        // radio steps act on.
        val s = a.radioService as RadioServiceNormal

        a.navSettingsBtn.performClick(); waitFor(300)
        tap(a, "Isi API Key QRZ")
        edits(top()).single().setText(qrzKey)
        top().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        check(waitFor { c.get() !== a && c.get().radioService != null && "Profil" in texts(c.get()) })   // the Profil page is recreated
        a = c.get()
        a.navSettingsBtn.performClick(); waitFor(300)
        check(waitFor { "Ubah API Key QRZ (…0001)" in texts(a) && "Aktif -- tiap QSO yang dicatat ikut dikirim" in texts(a) }) { texts(a) }

        a.navRadioBtn.performClick()
        s.connectToChannel(ChannelProfile("Lokal QSO", "127.0.0.1", port, tg))
        // Waits for REGISTERED on the local channel; the transmissions below would not reach the
        // client before then.
        check(waitFor(15_000) { s.activeProfile?.port == port && s.client?.regStatus == UsrpClientNormal.RegStatus.REGISTERED }) { texts(a) }
        val reg = System.currentTimeMillis()
        waitFor(3_500) { System.currentTimeMillis() - reg > 3_200 }   // caller info < 3 s after REG is discarded
        // Each call sends 25 frames of 320 zero bytes as that account and waits for the send to
        // finish, giving two separate heard stations.
        for (c in listOf("YC1BBB", "YD2CCC")) ref.transmit(port, tg, stand.accounts.byCall(c)!!, List(25) { ByteArray(320) }).join()
        // Both entries must have ended (not active) before they can be logged; the failure message
        // dumps heard, last-heard and screen state.
        check(waitFor { QsoLog.heardSnapshot().count { !it.active && it.channel == "Lokal QSO" } == 2 }) { "${QsoLog.heardSnapshot()} ${s.getLastHeard()} ${texts(a)}" }

        tap(a, "LAST HEARD · ketuk = Logger")
        tap(a) { it.contains("UTC   YC1BBB") }
        val form = top()
        val f = edits(form)
        assertEquals("YC1BBB", f[0].text.toString())
        // Field 4 is the received report and field 5 the frequency, typed with a decimal comma;
        // the sent report keeps its default of 59, as the record check below shows.
        f[4].setText("57"); f[5].setText("433,500")
        // Picks the band by its index in QsoLog.BANDS, so this stays correct if the spinner order
        // follows that list.
        Harness.find(form.window!!.decorView, Spinner::class.java) { true }!!.setSelection(QsoLog.BANDS.indexOf("70cm"))
        // Confirms the QSO form with the positive button.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        check(toast("QSO dengan YC1BBB tersimpan & dikirim ke server."))

        tap(a, "QSO manual")
        Harness.fill(top(), "ja1hhh", "Hiroshi")
        top().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The manual entry is typed in lower case; the record lookup below finds it as JA1HHH.
        check(waitFor { "Logbook -- 2 QSO" in texts(a) }) { texts(a) }

        val bbb = logbook().first { it["CALL"] == "YC1BBB" }
        // The UID is captured now because the deleted record can no longer be read later, yet its
        // sync state is still checked after the delete.
        val jaUid = logbook().first { it["CALL"] == "JA1HHH" }["APP_NORRITEC_UID"]
        assertEquals(listOf("433.5", "70cm", "59", "57", "YB0AAA", "Lokal QSO", "7160", "5101002"),
            listOf("FREQ", "BAND", "RST_SENT", "RST_RCVD", "STATION_CALLSIGN", "APP_NORRITEC_CHANNEL", "APP_NORRITEC_TG", "APP_NORRITEC_ID").map { bbb[it] })
        // Portal upload is asynchronous: both calls must appear at the portal and the manual QSO
        // must reach sync state 2, which this test uses as sent.
        check(waitFor(15_000) { stand.portal.qsos("YB0AAA").map { it["CALL"] }.containsAll(listOf("YC1BBB", "JA1HHH")) && QsoSync.stateOf(jaUid) == 2 }) { QsoSync.statusLine() }
        check(waitFor { texts(a).any { it.startsWith("70cm  ·  59/57  ·  Lokal QSO") && it.endsWith("terkirim") } && texts(a).any { it.endsWith("Tercatat  ·  terkirim") } }) { texts(a) }
        // The frequency reaches QRZ already normalised as 433.5, not as the typed 433,500.
        check(waitFor { stand.portal.qrzRecords(qrzKey).any { it["CALL"] == "YC1BBB" && it["FREQ"] == "433.5" } })
        val logId = stand.portal.qrzRecords(qrzKey).first { it["CALL"] == "YC1BBB" }["LOGID"]
        // The toast must quote the LOGID that the QRZ side assigned, so it is read from the stored
        // record first.
        check(toast("QRZ: QSO YC1BBB masuk logbook QRZ (LOGID $logId)."))

        // Export: share ADIF (FileProvider), save CSV (CreateDocument).
        tap(a, "Ekspor")
        // Sharing ADIF starts a chooser whose wrapped intent carries the file as EXTRA_STREAM.
        Harness.pick("Bagikan file ADIF (WhatsApp, email, Drive...)")
        val chooser = shadowOf(Harness.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Nested getParcelableExtra calls: chooser, then its inner send intent, then the stream
        // Uri.
        @Suppress("DEPRECATION") val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.norritec.dvs.fileprovider", "${uri.scheme}://${uri.authority}")
        // Reads the shared file through the provider so the test sees exactly what a receiving app
        // would get.
        val adi = a.contentResolver.openInputStream(uri)!!.use { String(it.readBytes(), Charsets.US_ASCII) }
        // Provider query columns: the first holds a display name ending in .adi, the second a size
        // equal to the bytes just read.
        a.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst()); assertTrue(c.getString(0).endsWith(".adi")); assertEquals(adi.length.toLong(), c.getLong(1))
        }
        // Export keeps log order, oldest first.
        assertEquals(listOf("YC1BBB", "JA1HHH"), QsoLog.parse(adi).map { it["CALL"] })

        tap(a, "Ekspor")
        Harness.pick("Simpan CSV ke penyimpanan...")
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.intent.action)
        // The suggested file name is norritec_log_ plus eight digits, then .csv.
        assertTrue(req.intent.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("norritec_log_\\d{8}\\.csv")))
        // The location the user picks in the document picker; its content is captured through Robolectric's resolver.
        val pilihan = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Flog.csv")
        val disimpan = ByteArrayOutputStream()
        shadowOf(a.contentResolver).registerOutputStream(pilihan, disimpan)
        // Feeding RESULT_OK with the chosen Uri makes the activity write the CSV into the
        // registered stream.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(pilihan))
        check(toast("2 QSO diekspor.")) { "${ShadowToast.getTextOfLatestToast()}" }
        // Rows end with CRLF; cell content such as a newline inside a comment would be quoted
        // rather than split (see the second test).
        val csv = disimpan.toString("UTF-8").split("\r\n")
        // The UTF-8 BOM comes before the first header label.
        assertTrue(csv[0].startsWith("\uFEFFTanggal (UTC),Jam mulai (UTC),Jam selesai (UTC),Callsign,DMR ID,"))
        // Empty cells stay as empty fields between commas, so column positions do not shift.
        assertTrue(csv[1].contains(",YC1BBB,5101002,") && csv[1].contains(",70cm,433.5,DIGITALVOICE,,59,57,YB0AAA,Lokal QSO,7160,"))
        assertTrue(csv[2].contains(",JA1HHH,,Hiroshi,"))

        // Deleting the manual QSO removes it from the file and forgets its upload.
        tap(a) { it.endsWith("UTC   JA1HHH   Hiroshi") }
        tap(a, "Hapus")
        // Deleting an uploaded QSO shows an extra warning that it has already been sent.
        assertTrue(texts(a).any { it.contains("sudah terkirim ke server") })
        Harness.click(a, "Ya, hapus")
        check(toast("1 QSO dihapus dari logbook."))
        check(waitFor { "Logbook -- 1 QSO" in texts(a) }) { texts(a) }
        assertEquals(listOf("YC1BBB"), logbook().map { it["CALL"] })
        // After deletion the sync state falls back to 0, so the UID is treated as unknown.
        assertEquals(0, QsoSync.stateOf(jaUid))
        // Closes any dialogs still open before the quick-log check.
        Harness.dialogs().forEach { it.dismiss() }

        // Quick log (the Mini menu's "Catat QSO cepat"): YD2CCC goes into the logbook, is queued, then TERKIRIM; a second tap is refused.
        QsoQuickLogDialog.show(a)
        // Waits until the earlier QSO is listed as TERKIRIM, so the YD2CCC row counted below is
        // the only new one.
        check(waitFor { texts(a).any { it.endsWith("  -  TERKIRIM") } }) { texts(a) }
        tap(a) { it.endsWith("  YD2CCC") }
        check(toast("QSO YD2CCC dicatat."))
        // Exactly two TERKIRIM rows means YD2CCC moved from the queue to sent, and the portal
        // holds it.
        check(waitFor(15_000) { stand.portal.qsos("YB0AAA").any { it["CALL"] == "YD2CCC" } && texts(a).count { it.endsWith("  -  TERKIRIM") } == 2 }) { texts(a) }
        val ccc = logbook().single { it["CALL"] == "YD2CCC" }
        // Quick log fixes band 70cm and 59/59, and takes the channel from the active connection.
        assertEquals(listOf("70cm", "59", "59", "Lokal QSO"), listOf("BAND", "RST_SENT", "RST_RCVD", "APP_NORRITEC_CHANNEL").map { ccc[it] })
        tap(a) { it.endsWith("  YD2CCC") }
        check(toast("YD2CCC sudah dicatat."))
        // The refused second tap must not write a duplicate record.
        assertEquals(1, logbook().count { it["CALL"] == "YD2CCC" })
    }

    /**
     * Penulis/pembaca ADIF: stasiun terdengar jadi record (ID sendiri diabaikan, dua panggilan = satu baris); kunci
     * bolak-balik utuh, non-ASCII dibuang, "<EOR>" di dalam nilai, tag huruf kecil/bertipe, kepala <EOH>; hitungan
     * lintas potongan 64 KB, jendela ekor 100 KB (record utuh, terbaru dulu); kutip CSV, normalizeFreq.
     */
    @Test fun bAdifCsvDanFrekuensi() {
        // Guard for running this test alone; after the first test the log file already exists.
        if (QsoLog.getLogFile() == null) QsoLog.init(Harness.app.filesDir)
        // Closes any open reception and clears heard entries left over from earlier tests.
        QsoLog.rxEnd(); QsoLog.clearHeard()
        val t0 = 1_700_000_000_000L                                   // 2023-11-14 22:13:20 UTC
        // The own callsign and ID are the last two identity arguments; a reception with that ID is
        // not listed as heard.
        fun rx(id: Int, at: Long) = QsoLog.rxStart(id, "yc1bbb", "Budi", "Santoso", "Bandung", "Jawa Barat", "Indonesia",
            "ORARI", "Uji", 7160, "127.0.0.1", "USRP", "yb0aaa", 5101001, at)
        rx(5101002, t0); QsoLog.rxEnd(t0 + 20_000)
        rx(5101001, t0 + 30_000)                                      // own station
        // Two receptions from the same ID merge into one heard entry: count 2, with 20 s + 45 s =
        // 65 s of airtime.
        rx(5101002, t0 + 60_000); QsoLog.rxEnd(t0 + 105_000)
        val h = QsoLog.heardSnapshot().single()
        assertEquals(2, h.count)
        val rec = QsoLog.buildRecord(h.id, mapOf("band" to "70cm", "freq" to "433.5", "rst_sent" to "59", "rst_rcvd" to "57",
            "name" to "Ñoño 東京", "comment" to "Sé <EOR> ok, \"x\""), t0 + 200_000)
        QsoLog.clearHeard()
        // TIME_ON is the first start (t0, 22:13:20) and TIME_OFF the last end (t0 + 105 s,
        // 22:15:05), not the buildRecord time t0 + 200 s.
        assertEquals(listOf("YC1BBB", "20231114", "221320", "221505", "65", "Bandung, Jawa Barat - Indonesia", "YB0AAA", "5101002"),
            listOf("CALL", "QSO_DATE", "TIME_ON", "TIME_OFF", "APP_NORRITEC_SECONDS", "QTH", "STATION_CALLSIGN", "APP_NORRITEC_ID").map { rec[it] })
        val enc = QsoLog.encodeRecord(rec)
        // Non-ASCII is stripped, so "Ñoño 東京" becomes Nono (4 chars); the COMMENT length of 16
        // includes "<EOR>", and the length prefix lets the parser read past it.
        assertTrue(enc, enc.contains("<NAME:4>Nono <") && enc.contains("<COMMENT:16>Se <EOR> ok, \"x\" <") && enc.endsWith(" <EOR>\n"))
        // Empty fields are dropped on write, so a round trip only returns non-empty values.
        val want = rec.filterValues { it.isNotEmpty() } + mapOf("NAME" to "Nono", "COMMENT" to "Se <EOR> ok, \"x\"")
        val hdr = QsoLog.header(t0)
        assertTrue(hdr.contains("<CREATED_TIMESTAMP:15>20231114 221320 <EOH>"))
        assertEquals(listOf(want), QsoLog.parse(hdr + enc))
        assertEquals(listOf(want, mapOf("CALL" to "JA1HHH", "BAND" to "2m")),
            QsoLog.parse("catatan bebas <adif_ver:5>3.1.4 <eoh>\n" + enc.replace("<EOR>\n", "<eor>\n") + "<call:6:S>JA1HHH <band:2>2m <EOR>"))

        // A large file: 300 records of ~1.6 KB, with the first record sized so that one <EOR> straddles the 64 KB boundary.
        val f = QsoLog.getLogFile()!!
        fun r(i: Int, pad: Int) = QsoLog.encodeRecord(mapOf("CALL" to "T%03d".format(i), "COMMENT" to "x".repeat(pad) + "%03d".format(i)))
        val l = r(1, 1600).length
        // Every padded record has the same length l. Sizing r0 so that the header, r0 and 39 such
        // records end at 65540 puts the 40th record's final <EOR> and newline at 65534 to 65539,
        // across the 65536 boundary.
        val r0 = (0..3000).map { r(0, it) }.first { it.length == 65_540 - hdr.length - 39 * l }   // the 40th record's <EOR> starts at 65534
        val recs = listOf(r0) + (1 until 300).map { r(it, 1600) }
        val text = hdr + recs.joinToString("")
        check(text.indexOf("<EOR>", 65_530) == 65_534)
        f.writeText(text, Charsets.US_ASCII)
        // Forces a reload from disk with the crafted file.
        QsoLog.ensureLoaded(true)
        // The total is counted across 64 KB chunks; a miss or double count at the split tag would
        // change 300.
        assertEquals(300, QsoLog.total)
        // Start of the last 100 KB (102400 bytes) of the file.
        val tail = text.length - 100 * 1024
        val starts = recs.runningFold(hdr.length) { p, x -> p + x.length }.dropLast(1)
        // Confirms the window starts inside a record, so its first partial record has to be
        // discarded.
        check(starts.none { it == tail } && text.indexOf("<EOR>", tail - 4) >= tail)
        val whole = starts.count { it > tail }
        // recent holds only records that start inside the window, newest first, and at most 100 of
        // them.
        assertEquals((299 downTo 300 - minOf(whole, 100)).map { "T%03d".format(it) }, QsoLog.recent.map { it["CALL"] })
        // No partial record slips in: each keeps just CALL and a full COMMENT whose suffix matches
        // its own number.
        assertTrue(QsoLog.recent.all { it.keys == setOf("CALL", "COMMENT") && it["COMMENT"] == "x".repeat(1600) + it["CALL"]!!.drop(1) })
        // Deletes the large file and reloads, leaving an empty log for the later tests.
        f.delete(); QsoLog.ensureLoaded(true)

        // CSV: BOM, column labels, cells with a comma / quote / newline are quoted, and quotes are doubled.
        val out = ByteArrayOutputStream()
        QsoLog.exportCsv(out, listOf(mapOf("CALL" to "YC1BBB", "NAME" to "Budi, Jr.", "COMMENT" to "kata \"ok\"\r\nbaris2", "QTH" to "Bandung")))
        val csv = out.toString("UTF-8")
        assertTrue(csv.startsWith("\uFEFF" + QsoLog.CSV_COLUMNS.joinToString(",") { it.second } + "\r\n"))
        // Blank columns before and after still appear; quotes are doubled and the whole cell is
        // quoted because it has a quote and CRLF.
        assertTrue(csv, csv.endsWith("\r\n,,,YC1BBB,,\"Budi, Jr.\",Bandung" + ",".repeat(16) + "\"kata \"\"ok\"\"\r\nbaris2\"\r\n"))

        // A comma becomes a decimal point, trailing zeros and spaces go, 1e3 becomes 1000,
        // 144.0000001 rounds to 144, blank stays blank, and unparsable, zero, negative or NaN
        // input gives null.
        assertEquals(listOf("433.5", "145", "10", "1000", "144", "", null, null, null, null),
            listOf("433,500", " 145 ", "10", "1e3", "144.0000001", "  ", "abc", "0", "-2", "NaN").map { QsoLog.normalizeFreq(it) })
    }

    /**
     * Jawaban QRZ (mati = diam, OK + LOGID, duplikat, kunci salah, tak tersambung) dan antrean portal: I/O, 5xx,
     * 401/403/429 → ANTRE; ok:false dan 404 → DITOLAK; ok:true → TERKIRIM dengan akun pemilik, tidak dua kali;
     * record tamu tidak antre; enqueueAll hanya menghitung yang baru.
     */
    @Test fun cKirimPortalDanJawabanQrz() {
        val a = Harness.launch().get()
        // The owner profile supplies the call, password and ID that the upload form must carry
        // further on.
        if (ChannelRepository.profiles.none { it.callsign == "YB0AAA" }) check(ChannelRepository.addProfile(UserProfile("YB0AAA", "andi-0001", 5101001)))
        if (QsoLog.getLogFile() == null) QsoLog.init(a.filesDir)
        QsoSyncSetup.start(a, true)
        // A record with no heard ID, built only from given fields; buildRecord adds a UID, later
        // read as APP_NORRITEC_UID.
        fun rec(call: String, my: String = "YB0AAA") = QsoLog.buildRecord(null, mapOf("call" to call, "my_call" to my, "band" to "70cm"))
        // Sends one record to QRZ and waits for the callback's message; returns null if none
        // arrives in time.
        fun qrz(r: Map<String, String>): String? {
            var m: String? = null
            QrzLogbook.sendIfActive(a, r) { m = it.message }
            waitFor { m != null }
            return m
        }
        val q = rec("9M2GGG")
        var diam: String? = null
        QrzLogbook.setApiKey(a, qrzKey)
        // With auto-send off, sendIfActive does nothing, so diam remains null.
        QrzLogbook.sendIfActive(a, q) { diam = it.message }               // auto-send is still off
        QrzLogbook.setAutoSend(a, true)
        val ok = qrz(q)!!
        val logId = stand.portal.qrzRecords(qrzKey).single { it["APP_NORRITEC_UID"] == q["APP_NORRITEC_UID"] }["LOGID"]
        assertEquals("QRZ: QSO 9M2GGG masuk logbook QRZ (LOGID $logId).", ok)
        assertNull(diam)
        // Sending the same record again is rejected by QRZ as a duplicate.
        assertEquals("QRZ menolak QSO 9M2GGG: Unable to add QSO to database: duplicate", qrz(q))
        QrzLogbook.setApiKey(a, "BUKAN-KUNCI")
        // The QRZ message for an invalid key or one without write permission.
        assertEquals("QRZ: API Key tidak berlaku atau tanpa hak menulis logbook.", qrz(q))

        // With the portal down, QRZ and the portal are both unreachable until the finally block
        // restarts it.
        stand.portal.stop()
        val hits = AtomicInteger()
        val reply = AtomicReference(200 to "{}")
        val form = AtomicReference(emptyMap<String, String>())
        var srv: HttpsServer? = null
        try {
            assertEquals("QRZ: tidak tersambung, QSO 9M2GGG belum terkirim ke QRZ.", qrz(q))
            // Sets the scripted reply, then kicks sync until a new request arrives (or, before any
            // server exists, straight away) and the status line reads pesan.
            fun lewat(code: Int, body: String, pesan: String) {
                reply.set(code to body)
                val n = hits.get()
                check(waitFor { if (hits.get() == n) QsoSync.kick(true); (srv == null || hits.get() > n) && QsoSync.statusLine() == pesan }) { QsoSync.statusLine() }
            }
            val r1 = rec("YC1BBB")
            val u1 = r1["APP_NORRITEC_UID"]
            assertTrue(QsoSync.enqueue(r1))
            // With no server listening, a connection failure keeps the QSO queued (state 1).
            lewat(0, "", "1 QSO menunggu kirim -- tidak tersambung, dikirim ulang otomatis")
            assertEquals(1, QsoSync.stateOf(u1))

            // Every request counts a hit, keeps its decoded form and gets the current scripted
            // reply.
            srv = naskah { body -> hits.incrementAndGet(); form.set(body); reply.get() }
            // 5xx and 401 replies keep the QSO in the queue.
            lewat(503, "", "1 QSO menunggu kirim -- server sibuk (kode 503), dicoba lagi nanti"); assertEquals(1, QsoSync.stateOf(u1))
            lewat(401, "{}", "1 QSO menunggu kirim -- login portal ditolak (kode 401), dicoba lagi nanti"); assertEquals(1, QsoSync.stateOf(u1))
            lewat(200, "{\"ok\":false,\"message\":\"QSO_DATE tidak sah\"}", "1 QSO ditolak server (QSO_DATE tidak sah)")
            // ok:false is final: state 3, with the server message in the status line.
            assertEquals(3, QsoSync.stateOf(u1))
            val r2 = rec("YD2CCC")
            assertTrue(QsoSync.enqueue(r2))
            // A 404 also rejects without retry.
            lewat(404, "", "1 QSO ditolak server")
            assertEquals(3, QsoSync.stateOf(r2["APP_NORRITEC_UID"]))

            val r3 = rec("YE3DDD")
            assertTrue(QsoSync.enqueue(r3))
            lewat(200, "{\"ok\":true}", "1 QSO terkirim ke server")
            assertEquals(2, QsoSync.stateOf(r3["APP_NORRITEC_UID"]))
            // Upload form fields: protocol version, owner call, DMR ID, password and record UID;
            // the record itself goes as ADIF.
            assertEquals(mapOf("v" to "1", "call" to "YB0AAA", "dmr_id" to "5101001", "password" to "andi-0001", "uid" to r3["APP_NORRITEC_UID"]),
                form.get().filterKeys { it in setOf("v", "call", "dmr_id", "password", "uid") })
            assertTrue(form.get()["app"]!!.startsWith("diva-"))
            assertEquals("YE3DDD", QsoLog.parse(form.get()["adif"]!!).single()["CALL"])

            val n = hits.get()
            val r4 = rec("JA1HHH")
            // Enqueueing an already-sent record returns true but makes no new request: only r4
            // adds a hit.
            assertTrue(QsoSync.enqueue(r3) && QsoSync.enqueue(r4))             // r3 has already been sent
            check(waitFor { QsoSync.kick(true); QsoSync.stateOf(r4["APP_NORRITEC_UID"]) == 2 })
            assertEquals(1, hits.get() - n)
            // Records logged under a different station call, here GUEST3, are refused by the
            // queue.
            assertFalse(QsoSync.enqueue(rec("W1III", "GUEST3")))
            // Only G4JJJ is new: r1 is already rejected and r3 already sent.
            assertEquals(1, QsoSync.enqueueAll(listOf(r1, r3, rec("G4JJJ"))))
        } finally {
            // Stops the scripted server and restarts the portal even if an assertion failed, so
            // later tests have a portal again.
            srv?.stop(0)
            stand.portal.start()
        }
    }

    /** Server HTTPS sementara di 127.0.0.1:443 (sertifikat stand-in) yang menjawab qso_api.php menurut naskah. */
    private fun naskah(jawab: (Map<String, String>) -> Pair<Int, String>): HttpsServer {
        // Password for the PKCS12 key store and its key.
        val pw = "norritec".toCharArray()
        val ks = KeyStore.getInstance("PKCS12", "SUN").apply { File("stubs/tls/server.p12").inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, pw) }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/login/qso_api.php") { ex ->
                val body = ex.requestBody.use { String(it.readBytes()) }.split('&').associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }
                val (code, teks) = jawab(body)
                val b = teks.toByteArray()
                // A length of -1 tells HttpServer that the reply has no body, as for 503 and 404.
                ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
            start()
        }
    }
}
