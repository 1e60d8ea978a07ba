/*
 * Builds the QSO logger window entirely in code: a sync toggle with its status, the list of heard
 * stations and the stored logbook, plus forms for logging, viewing and deleting QSOs, and an
 * export menu. show() wires these views to a local render() that rebuilds both lists from QsoLog
 * and QsoSync snapshots. Every form calls back into render() after a save or a delete. A
 * main-thread poller runs once per second and re-renders only when QsoLog.version or
 * QsoSync.version differ from the values last rendered. Exports and bulk sends do their file or
 * queue work on daemon threads and report back with toasts posted to the main looper.
 */
package com.norritec.dvs.ui

import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.norritec.dvs.MainActivity
import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.QrzLogbook
import com.norritec.dvs.data.QsoLog
import com.norritec.dvs.data.QsoSync
import com.norritec.dvs.data.QsoSyncSetup
import com.norritec.dvs.service.RadioServiceNormal
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/**
 * Jendela QSO-logger (lihat [QsoLog]): daftar stasiun yang terdengar,
 * entri QSO (dari stasiun terdengar maupun manual), logbook, dan ekspor ADIF/CSV.
 *
 * Dibangun dengan AlertDialog + view buatan kode. File ekspor dibagikan lewat
 * FileProvider.
 */
object QsoLogDialog {

  /**
   * Spinner label shown in place of an empty string in QsoLog.BANDS, so that choice stays visible.
   * The stored band value is still the empty string.
   */
  private const val BAND_EMPTY_LABEL = "(kosong)"
  /**
   * Preferences file that remembers the last band, frequency and event across entry forms. They
   * are written only after a successful save.
   */
  private const val PREFS = "norritec_qso_log"
  private const val KEY_BAND = "band"
  private const val KEY_FREQ = "freq"
  private const val KEY_EVENT = "event"
  private val ROW_BG = Color.parseColor("#1C2330")
  private val ROW_SUBTEXT = Color.parseColor("#9AA5B8")
  private val HINT_TEXT = Color.parseColor("#656970")

  /** Buka jendela logger. */
  fun show(context: Context, service: RadioServiceNormal?) {
    // init and ensureLoaded run before any view reads QsoLog.recent, QsoLog.total or the heard
    // list, so the first render() already sees stored data.
    QsoLog.init(context.applicationContext.filesDir)
    // Tegakkan ulang sinkronisasi di sini: polling QsoSync di bawah cuma
    // membaca status.
    QsoSyncSetup.start(context, false)
    // Triggers a sync pass each time the logger opens, so queued QSOs get another try without
    // waiting for other activity.
    QsoSync.kick(true)
    QsoLog.ensureLoaded()
    val density = effectiveDensity(context)
    val pad = (12 * density).toInt()

    val body = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(pad, pad, pad, pad)
    }

    // ---- Status sinkronisasi -----------------------------------------------
    val syncCheck = CheckBox(context).apply {
      text = "Kirim ke server norritec.online (tampil di dashboard anggota)"
      textSize = 13f
      setTextColor(Color.BLACK)
      isChecked = QsoSyncSetup.isSyncEnabled(context)
    }
    body.addView(syncCheck)
    val syncStatus = TextView(context).apply {
      textSize = 12f
      setTextColor(HINT_TEXT)
      setPadding(0, 0, 0, (8 * density).toInt())
    }
    body.addView(syncStatus)

    // ---- Terdengar ----------------------------------------------------------
    body.addView(sectionTitle(context, "Terdengar -- ketuk stasiun untuk mencatat QSO"))
    val heardBox = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    body.addView(heardBox)

    val actionRow = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
    }
    val manualBtn = Button(context).apply { text = "QSO manual" }
    val clearBtn = Button(context).apply { text = "Bersihkan daftar" }
    actionRow.addView(manualBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    actionRow.addView(clearBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    body.addView(
      actionRow,
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        topMargin = (6 * density).toInt()
        bottomMargin = (10 * density).toInt()
      }
    )

    // ---- Logbook ------------------------------------------------------------
    val logTitle = sectionTitle(context, "Logbook")
    body.addView(logTitle)
    val logBox = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    body.addView(logBox)

    // ---- render ulang + polling ringan (durasi stasiun aktif, kiriman server) ---
    var shownVersion = -1
    var shownSyncVersion = -1

    fun render() {
      // The versions are recorded before any data is read. A change that lands during the rebuild
      // therefore leaves a mismatch, and the next poll renders again.
      shownVersion = QsoLog.version
      shownSyncVersion = QsoSync.version

      val line = QsoSync.statusLine()
      // A non-empty status line from QsoSync takes priority. Otherwise the hint depends on the
      // checkbox, which is why toggling it calls render().
      syncStatus.text = if (line.isNotEmpty()) line
        else if (syncCheck.isChecked) "QSO yang disimpan langsung dikirim; kalau sinyal putus dikirim ulang otomatis."
        else "QSO hanya disimpan di perangkat ini."

      // Both lists are rebuilt from scratch on every render. Old rows and their click listeners
      // are dropped, so no row can point at stale data.
      heardBox.removeAllViews()
      val heard = QsoLog.heardSnapshot()
      if (heard.isEmpty()) {
        heardBox.addView(emptyText(context, "Belum ada stasiun terdengar sejak aplikasi dibuka."))
      }
      for (e in heard) {
        // A station that is still transmitting shows "RX..." instead of a duration. Its length
        // keeps changing, and the 1 Hz poll redraws it.
        val dur = if (e.active) "RX..." else formatDuration(e.millis)
        // Marks a station already logged and appends the sync state of its logged QSO through
        // logUid. For example, a sent record gives "  ·  Tercatat  ·  terkirim".
        val status = if (e.logged) "  \u00b7  Tercatat" + syncLabel(e.logUid) else ""
        val row = twoLineRow(
          context,
          density,
          "${QsoLog.utc(e.firstTs, "HH:mm")} UTC   ${e.callsign}   ${e.name}".trim(),
          "${e.channel}  \u00b7  $dur$status"
        )
        // Tapping a heard station opens the entry form prefilled from that entry. A save there
        // re-renders this window.
        row.setOnClickListener { showEntryForm(context, e, service) { render() } }
        heardBox.addView(row, rowParams(density))
      }

      logBox.removeAllViews()
      val recent = QsoLog.recent
      val total = QsoLog.total
      // The title shows both counts when the list is truncated. For example, 50 recent out of 120
      // total gives "Logbook -- 50 QSO terakhir dari 120".
      logTitle.text = if (total > recent.size) {
        "Logbook -- ${recent.size} QSO terakhir dari $total"
      } else {
        "Logbook -- $total QSO"
      }
      if (recent.isEmpty()) {
        logBox.addView(emptyText(context, "Logbook masih kosong."))
      }
      for (r in recent) {
        val date = r["QSO_DATE"] ?: ""
        val time = r["TIME_ON"] ?: ""
        // QSO_DATE is reformatted only when it has exactly 8 characters (yyyyMMdd becomes
        // yyyy-MM-dd). Any other length is shown as stored.
        val dStr = if (date.length == 8) "${date.substring(0, 4)}-${date.substring(4, 6)}-${date.substring(6, 8)}" else date
        // TIME_ON keeps only hours and minutes. For example, "143205" becomes "14:32", and strings
        // shorter than 4 characters are shown raw.
        val tStr = if (time.length >= 4) "${time.substring(0, 2)}:${time.substring(2, 4)}" else time
        // Empty RST values are dropped before joining. Sent "59" with an empty received value
        // shows "59", and both filled show "59/59".
        val rst = listOf(r["RST_SENT"] ?: "", r["RST_RCVD"] ?: "").filter { it.isNotEmpty() }.joinToString("/")
        val line2 = listOf(
          r["BAND"] ?: "", rst, r["APP_NORRITEC_CHANNEL"] ?: "", r["APP_NORRITEC_EVENT"] ?: "",
          syncLabel(r["APP_NORRITEC_UID"]).removePrefix("  \u00b7  ")
        ).filter { it.isNotEmpty() }.joinToString("  \u00b7  ")
        val who = "${r["CALL"] ?: ""}   ${r["NAME"] ?: ""}"
        val row = twoLineRow(
          context, density,
          "$dStr $tStr UTC   $who".trim(),
          line2
        )
        // Logbook rows open the read-only detail view, which offers deletion and re-renders
        // afterwards.
        row.setOnClickListener { showRecordDetail(context, r) { render() } }
        logBox.addView(row, rowParams(density))
      }
    }

    render()

    // These listeners are attached after the first render(), so building the initial state never
    // triggers them.
    syncCheck.setOnCheckedChangeListener { _, checked ->
      QsoSyncSetup.setSyncEnabled(context, checked)
      render()
    }
    manualBtn.setOnClickListener {
      showEntryForm(context, null, service) { render() }
    }
    clearBtn.setOnClickListener {
      QsoLog.clearHeard()
      render()
    }

    val builder = AlertDialog.Builder(context).setTitle("Logger QSO")
    val scroll = ScrollView(context).apply { addView(body) }
    val dialog = builder
      .setView(scroll)
      .setPositiveButton("Tutup", null)
      .setNeutralButton("Ekspor", null)
      .create()

    // Polling 1 Hz selama jendela terbuka: durasi stasiun yang masih aktif dan
    // status antrean kiriman ikut diperbarui.
    val handler = Handler(Looper.getMainLooper())
    val poller = object : Runnable {
      override fun run() {
        // Re-renders only on a version change, so an idle window does not rebuild its views every
        // second. The poller always reposts itself until it is removed.
        if (QsoLog.version != shownVersion || QsoSync.version != shownSyncVersion) render()
        handler.postDelayed(this, 1000L)
      }
    }
    dialog.setOnShowListener {
      // Tombol Ekspor tidak menutup jendela setelah diklik.
      dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        ?.setOnClickListener { showExportMenu(context) }
      // Polling starts only once the dialog is actually shown, and it is cancelled on dismiss.
      // Without the removal, the runnable would keep running and keep the views referenced after
      // the window closes.
      handler.postDelayed(poller, 1000L)
    }
    dialog.setOnDismissListener { handler.removeCallbacks(poller) }

    // Tombol PTT fisik saat jendela ini fokus diteruskan ke MainActivity.
    val mainActivity = findActivity(context)
    // Returns true only when a MainActivity was found and it consumed the key event. Otherwise the
    // dialog handles the key normally.
    dialog.setOnKeyListener { _, _, event ->
      mainActivity != null && mainActivity.handlePttKeyFromDialog(event)
    }

    dialog.show()
    // The logger takes the full screen in both dimensions. The entry form instead matches width
    // but wraps its height.
    dialog.window?.setLayout(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.MATCH_PARENT
    )
  }

  // ---- bantuan UI (tanpa XML) ---------------------------------------------------

  private fun syncLabel(uid: String?): String = when (QsoSync.stateOf(uid)) {
    1 -> "  \u00b7  menunggu kirim"
    2 -> "  \u00b7  terkirim"
    3 -> "  \u00b7  ditolak server"
    else -> ""
  }

  private fun sectionTitle(context: Context, text: String): TextView {
    return TextView(context).apply {
      this.text = text
      textSize = 14f
      setTypeface(typeface, Typeface.BOLD)
      setTextColor(Color.BLACK)
      val d = effectiveDensity(context)
      setPadding(0, (4 * d).toInt(), 0, (6 * d).toInt())
    }
  }

  private fun emptyText(context: Context, text: String): TextView =
    TextView(context).apply {
      this.text = text
      textSize = 13f
      setTextColor(HINT_TEXT)
    }

  /**
   * Shared layout for every list row: full width, with a gap below each card scaled by density.
   */
  private fun rowParams(density: Float): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { bottomMargin = (6 * density).toInt() }

  /** Satu baris daftar: judul + satu baris detail abu, di atas kartu gelap. */
  private fun twoLineRow(context: Context, density: Float, line1: String, line2: String): LinearLayout =
    LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      background = roundedRect(ROW_BG, 8 * density)
      setPadding((12 * density).toInt(), (8 * density).toInt(), (12 * density).toInt(), (8 * density).toInt())
      // Rows are made clickable and focusable so the click listeners set by render() respond to
      // touch and to key navigation.
      isClickable = true
      isFocusable = true
      addView(TextView(context).apply {
        text = line1
        textSize = 15f
        setTextColor(Tema.fg())
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
      })
      // The grey detail line is added only when non-empty, so a row without details is one line
      // tall.
      if (line2.isNotEmpty()) {
        addView(TextView(context).apply {
          text = line2
          textSize = 12f
          setTextColor(ROW_SUBTEXT)
          maxLines = 1
          ellipsize = TextUtils.TruncateAt.END
        })
      }
    }

  private fun formatDuration(millis: Long): String {
    // Rounds to the nearest whole second before splitting into minutes and seconds. For example,
    // 61500 ms rounds to 62 s and prints "1:02", while 59600 ms prints "1:00".
    val seconds = Math.round(millis / 1000.0)
    val m = seconds / 60
    val s = seconds % 60
    // Locale.US: format tidak tergantung locale perangkat.
    return "$m:${String.format(Locale.US, "%02d", s)}"
  }

  // ---- form QSO (stasiun terdengar maupun entri manual) --------------------------

  private fun showEntryForm(
    context: Context,
    entry: QsoLog.HeardEntry?,
    service: RadioServiceNormal?,
    onSaved: () -> Unit
  ) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val density = effectiveDensity(context)
    val pad = (16 * density).toInt()
    val layout = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(pad, pad, pad, pad)
    }

    // With no service there is no active profile. A manual entry then shows "-" and later takes
    // its own callsign from ChannelRepository.callsign.
    val activeChannel = service?.activeProfile
    val profileName = activeChannel?.name ?: "-"

    val infoLine = if (entry != null) {
      val id = entry.norriTec.ifEmpty { "-" }
      val channel = entry.channel.ifEmpty { "-" }
      val mulai = QsoLog.utc(entry.firstTs, "yyyy-MM-dd HH:mm:ss")
      val base = "DMR ID $id  \u00b7  $channel  \u00b7  mulai $mulai UTC"
      // Warns that saving a station already logged creates a second QSO, because the form always
      // adds a new record and never edits one.
      if (entry.logged) "$base\nStasiun ini sudah pernah dicatat -- menyimpan lagi membuat QSO kedua." else base
    } else {
      val sekarang = QsoLog.utc(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")
      "QSO manual  \u00b7  $profileName  \u00b7  waktu sekarang $sekarang UTC"
    }
    layout.addView(TextView(context).apply {
      text = infoLine
      textSize = 12f
      setTextColor(HINT_TEXT)
      setPadding(0, 0, 0, (8 * density).toInt())
    })

    // Adds a grey label followed by a single-line full-width input to the form, and returns the
    // input so the save handler can read it.
    fun field(label: String, initial: String, inputType: Int): EditText {
      layout.addView(TextView(context).apply {
        text = label
        textSize = 12f
        setTextColor(HINT_TEXT)
      })
      val edit = EditText(context).apply {
        setText(initial)
        this.inputType = inputType
        setTextColor(Color.BLACK)
        maxLines = 1
      }
      layout.addView(edit, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      ))
      return edit
    }

    val callEdit = field(
      "Callsign", entry?.callsign ?: "",
      InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
    )
    val nameEdit = field("Nama", entry?.name ?: "",
      InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
    val qthEdit = field("QTH", entry?.qth ?: "",
      InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
    // Both RST fields start at "59" on every form. They are not remembered in preferences.
    val rstSentEdit = field("RST dikirim", "59", InputType.TYPE_CLASS_NUMBER)
    val rstRcvdEdit = field("RST diterima", "59", InputType.TYPE_CLASS_NUMBER)

    // Band: pilih dari daftar QsoLog.BANDS.
    layout.addView(TextView(context).apply {
      text = "Band"
      textSize = 12f
      setTextColor(HINT_TEXT)
    })
    val bands = QsoLog.BANDS
    val bandSpinner = Spinner(context).apply {
      adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item,
        bands.map { if (it.isEmpty()) BAND_EMPTY_LABEL else it }).apply {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
      }
      // Restores the last saved band. If it is no longer in BANDS, indexOf returns -1, which is
      // raised to 0 so the first band is selected.
      val last = prefs.getString(KEY_BAND, QsoLog.BANDS[0]) ?: QsoLog.BANDS[0]
      setSelection(QsoLog.BANDS.indexOf(last).coerceAtLeast(0))
    }
    layout.addView(bandSpinner, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ))

    val freqEdit = field(
      "Frekuensi MHz (opsional)", prefs.getString(KEY_FREQ, "") ?: "",
      InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    )
    val eventEdit = field("Event / net (opsional)", prefs.getString(KEY_EVENT, "") ?: "",
      InputType.TYPE_CLASS_TEXT)
    val noteEdit = field("Catatan", "", InputType.TYPE_CLASS_TEXT)

    val builder = AlertDialog.Builder(context)
      .setTitle(if (entry == null) "QSO manual" else "Catat QSO")
    val scroll = ScrollView(context).apply { addView(layout) }
    val dialog = builder
      .setView(scroll)
      .setPositiveButton("Simpan", null)
      .setNegativeButton("Batal", null)
      .create()

    // The Save handler is attached after show so that it replaces the default auto-dismiss. A
    // validation or write failure returns early and leaves the form open with its input intact.
    dialog.setOnShowListener {
      dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
        // The callsign is trimmed and uppercased with Locale.US, so the result does not depend on
        // the device language.
        val call = callEdit.text.toString().trim().uppercase(Locale.US)
        if (call.isEmpty()) {
          Toast.makeText(context, "Callsign wajib diisi.", Toast.LENGTH_SHORT).show()
          return@setOnClickListener
        }
        // normalizeFreq returns null for input it rejects. Here null blocks the save, while any
        // non-null result, including an empty one, is stored as the frequency.
        val freq = QsoLog.normalizeFreq(freqEdit.text.toString())
        if (freq == null) {
          Toast.makeText(context, "Frekuensi harus angka dalam MHz, mis. 433.500 (atau kosongkan).", Toast.LENGTH_LONG).show()
          return@setOnClickListener
        }
        val bandsNow = QsoLog.BANDS
        val spinnerPos = bandSpinner.selectedItemPosition
        // Reads BANDS again and checks the spinner position, so an out-of-range position is stored
        // as an empty band instead of throwing.
        val band = if (spinnerPos in bandsNow.indices) bandsNow[spinnerPos] else ""
        val evt = eventEdit.text.toString().trim()

        val m = hashMapOf(
          "call" to call,
          "name" to nameEdit.text.toString().trim(),
          "qth" to qthEdit.text.toString().trim(),
          "rst_sent" to rstSentEdit.text.toString().trim(),
          "rst_rcvd" to rstRcvdEdit.text.toString().trim(),
          "band" to band,
          "freq" to freq,
          "event" to evt,
          "comment" to noteEdit.text.toString().trim()
        )
        // Only manual entries set my_call and channel here. The callsign comes from the active
        // channel's profile, falling back to the global callsign when there is no profile or no
        // active channel.
        if (entry == null) {
          // QSO manual: callsign dari profil kanal yang aktif, kalau tidak ada
          // pakai callsign global.
          m["my_call"] = activeChannel?.let { ChannelRepository.profileFor(it)?.callsign } ?: ChannelRepository.callsign
          m["channel"] = activeChannel?.name ?: ""
        }
        // A heard entry passes its id both to buildRecord and to add. A manual entry passes null
        // to both.
        val rec = QsoLog.buildRecord(entry?.id, m)

        try {
          QsoLog.add(rec, entry?.id)
        } catch (e: Exception) {
          Toast.makeText(context, "Gagal menulis logbook: ${e.message}", Toast.LENGTH_LONG).show()
          return@setOnClickListener
        }
        // Preferences are written only after QsoLog.add succeeds, so a failed save does not change
        // the values the next form starts with.
        prefs.edit()
          .putString(KEY_BAND, band)
          .putString(KEY_FREQ, freq)
          .putString(KEY_EVENT, evt)
          .apply()
        // Akun tamu tidak dikirim ke server.
        val savedMsg = when {
          !QsoSyncSetup.isSyncEnabled(context) ->
            "QSO dengan $call tersimpan di perangkat."
          QsoSyncSetup.isGuest(rec["STATION_CALLSIGN"]) ->
            "QSO dengan $call tersimpan di perangkat. Akun tamu tidak dikirim ke server."
          QsoSync.enqueue(rec) ->
            "QSO dengan $call tersimpan & dikirim ke server."
          else ->
            "QSO dengan $call tersimpan di perangkat (gagal masuk antrean kirim)."
        }
        Toast.makeText(context, savedMsg, Toast.LENGTH_SHORT).show()
        // Kirim juga ke QRZ Logbook bila aktif (bukan untuk akun tamu).
        if (!QsoSyncSetup.isGuest(rec["STATION_CALLSIGN"])) {
          val appCtx = context.applicationContext
          QrzLogbook.sendIfActive(appCtx, rec) { result ->
            Toast.makeText(appCtx, result.message, Toast.LENGTH_LONG).show()
          }
        }
        dialog.dismiss()
        // onSaved runs after dismiss and re-renders the logger, so the new record and the heard
        // entry's logged state appear immediately.
        onSaved()
      }
    }
    dialog.show()
    dialog.window?.setLayout(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.WRAP_CONTENT
    )
  }

  // ---- detail record tersimpan bersama opsi hapus (lihat QsoLog.delete) -----------

  private fun showRecordDetail(context: Context, rec: Map<String, String>, onChanged: () -> Unit) {
    val lines = StringBuilder()
    // Shows only the CSV columns that have a value in this record, one "label: value" line each,
    // in CSV column order.
    for ((key, label) in QsoLog.CSV_COLUMNS) {
      val v = rec[key].orEmpty()
      if (v.isNotEmpty()) lines.append(label).append(": ").append(v).append('\n')
    }
    AlertDialog.Builder(context)
      .setTitle("QSO ${rec["CALL"].orEmpty()}")
      .setMessage(lines.toString().trim())
      .setPositiveButton("Tutup", null)
      .setNegativeButton("Hapus") { _, _ ->
        AlertDialog.Builder(context)
          .setTitle("Hapus QSO")
          .setMessage(
            "Hapus QSO dengan ${rec["CALL"].orEmpty()} dari logbook perangkat?\n" +
              "Tindakan ini tidak bisa dibatalkan." +
              if (QsoSync.stateOf(rec["APP_NORRITEC_UID"]) == 2)
                "\n\nQSO ini sudah terkirim ke server: hapus juga dari dashboard anggota kalau tidak diinginkan."
              else ""
          )
          .setPositiveButton("Ya, hapus") { _, _ ->
            try {
              // The queued send is cancelled before the local delete. A failure in either step is
              // reported by the catch.
              QsoSync.cancel(rec["APP_NORRITEC_UID"])
              val n = QsoLog.delete(listOf(rec))
              Toast.makeText(context, "$n QSO dihapus dari logbook.", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
              Toast.makeText(context, "Gagal menghapus: ${e.message}", Toast.LENGTH_LONG).show()
            }
            // Runs after both success and failure, so the logbook view is refreshed either way.
            onChanged()
          }
          .setNegativeButton("Batal", null)
          .show()
      }
      .show()
  }

  // ---- ekspor -----------------------------------------------------------------

  private fun showExportMenu(context: Context) {
    QsoLog.ensureLoaded()
    // ensureLoaded runs first so the empty check uses the loaded total and not the value from
    // before loading.
    if (QsoLog.total == 0) {
      Toast.makeText(context, "Logbook masih kosong -- belum ada yang bisa diekspor.", Toast.LENGTH_SHORT).show()
      return
    }
    val options = arrayOf(
      "Bagikan file ADIF (WhatsApp, email, Drive...)",
      "Simpan ADIF ke penyimpanan...",
      "Simpan CSV ke penyimpanan...",
      // Antre seluruh logbook ke server sekali jalan.
      "Kirim semua log ke server norritec.online"
    )
    AlertDialog.Builder(context)
      .setTitle("Ekspor logbook (${QsoLog.total} QSO)")
      .setItems(options) { _, which ->
        when (which) {
          0 -> shareAdif(context)
          1 -> saveAs(context, csv = false)
          2 -> saveAs(context, csv = true)
          else -> sendAllToServer(context)
        }
      }
      .setNegativeButton("Batal", null)
      .show()
  }

  /**
   * Antri seluruh logbook (kecuali record akun tamu) ke server norritec.online
   * lewat QsoSync.enqueueAll.
   */
  private fun sendAllToServer(context: Context) {
    // The bulk send is refused unless syncing is turned on in the logger window, matching how
    // single saves skip the queue when sync is off.
    if (!QsoSyncSetup.isSyncEnabled(context)) {
      Toast.makeText(context, "Aktifkan dulu \"Kirim ke server\" di layar Logger.", Toast.LENGTH_LONG).show()
      return
    }
    val appCtx = context.applicationContext
    // Logbook dibaca di thread latar, hasilnya ditampilkan di main thread.
    Thread {
      val message = try {
        // Guest-account records are filtered out before queuing. enqueueAll returns a count, and 0
        // gives the "no new QSO" message.
        val all = QsoLog.allRecords().filter { !QsoSyncSetup.isGuest(it["STATION_CALLSIGN"]) }
        val n = QsoSync.enqueueAll(all)
        if (n == 0) "Tidak ada QSO baru untuk dikirim." else "$n QSO masuk antrean kirim ke server."
      } catch (e: Exception) {
        "Gagal membaca logbook: ${e.message}"
      }
      // The toast is posted to the main looper from the worker thread and uses the application
      // context, so it does not depend on the dialog still being open.
      Handler(Looper.getMainLooper()).post { Toast.makeText(appCtx, message, Toast.LENGTH_LONG).show() }
    }.apply { isDaemon = true; name = "QsoLogSendAll"; start() }
  }

  /**
   * The name carries only the UTC day, so exports made on the same day share a file name. In the
   * cache folder, a new file replaces the earlier one.
   */
  private fun exportFileName(ext: String): String =
    "norritec_log_${QsoLog.utc(System.currentTimeMillis(), "yyyyMMdd")}.$ext"

  private fun shareAdif(context: Context) {
    try {
      val dir = File(context.cacheDir, "export").apply { mkdirs() }
      val file = File(dir, exportFileName("adi"))
      val out = FileOutputStream(file)
      // use{} agar stream selalu ditutup walau tulis gagal
      val count = out.use { QsoLog.exportAdif(it) }
      // The authority is the package name plus ".fileprovider", and it must match the provider
      // declared for the app, or getUriForFile throws. That error is then caught and shown as a
      // toast.
      val uri = FileProvider.getUriForFile(
        context, "${context.packageName}.fileprovider", file
      )
      val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/octet-stream"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, "Logbook NORRITEC ($count QSO, ADIF)")
        // The ClipData and the read-grant flag let the receiving app open the content URI without
        // any storage permission of its own.
        clipData = ClipData.newRawUri("logbook", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      context.startActivity(Intent.createChooser(send, "Bagikan logbook ADIF"))
    } catch (e: Exception) {
      Toast.makeText(context, "Gagal membagikan: ${e.message}", Toast.LENGTH_LONG).show()
    }
  }

  /** Cari MainActivity dengan membongkar ContextWrapper. */
  private fun findActivity(context: Context): MainActivity? {
    var c: Context? = context
    while (c != null) {
      if (c is MainActivity) return c
      // Walks down the ContextWrapper chain. A context that is not a wrapper ends the loop and the
      // result is null.
      c = (c as? ContextWrapper)?.baseContext
    }
    return null
  }

  private fun saveAs(context: Context, csv: Boolean) {
    // Pemilih lokasi simpan lewat MainActivity.requestCreateDocument.
    val activity = findActivity(context)
    if (activity == null) {
      Toast.makeText(context, "Tidak bisa membuka pemilih lokasi simpan -- pakai Bagikan.", Toast.LENGTH_LONG).show()
      return
    }
    val appCtx = context.applicationContext
    // The write happens only in the callback, once the user has picked a location. The chosen URI
    // is opened for writing on a daemon worker thread so a large logbook does not block the UI.
    activity.requestCreateDocument(exportFileName(if (csv) "csv" else "adi")) { uri ->
      val worker = Thread {
        val message = try {
          val stream = appCtx.contentResolver.openOutputStream(uri)
            ?: throw IOException("lokasi tidak bisa ditulis")
          // use closes the stream even when the export throws. The count returned by the exporter
          // becomes the success message.
          val count = stream.use { if (csv) QsoLog.exportCsv(it) else QsoLog.exportAdif(it) }
          "$count QSO diekspor."
        } catch (e: Exception) {
          "Gagal mengekspor: ${e.message}"
        }
        Handler(Looper.getMainLooper()).post {
          Toast.makeText(appCtx, message, Toast.LENGTH_LONG).show()
        }
      }
      // Daemon threads do not keep the process alive. Each export is handed to its own new thread.
      worker.isDaemon = true
      worker.name = "QsoLogExport"
      worker.start()
    }
  }
}
