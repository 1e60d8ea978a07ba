/*
 * Keeps an ADIF logbook file of QSO records and an in-memory list of recently heard stations, with
 * the shared state held in one singleton whose public mutators are synchronized. Receive events
 * pass through rxStart and rxEnd, which merge repeated transmissions from the same key and channel
 * into one heard entry and add up its on-air time. buildRecord turns a heard entry plus form
 * values into an ordered ADIF field map, and add appends that map to the file and to the cached
 * recent view. init must run before add, and ensureLoaded lazily counts the file's records and
 * parses its tail into the recent view. delete rewrites the whole file through a temporary file,
 * the exporters write ADIF or CSV to any stream, and version is bumped by the mutators so callers
 * can poll for changes.
 */
package com.norritec.dvs.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.min

/**
 * Buku log (logbook) QSO + daftar penerimaan ("Heard").
 *
 * Record disimpan sebagai ADIF: tanggal/jam UTC, callsign, nama, negara, band, frekuensi,
 * mode, RST, callsign sendiri, lalu channel, talkgroup, server, group & durasi sebagai
 * field APP_NORRITEC_*. File: filesDir/norritec_log.adi.
 */
object QsoLog {
    const val FILE_NAME = "norritec_log.adi"
    /**
     * Upper bound on the heard list; rxStart drops the oldest entries from the tail beyond it.
     */
    const val HEARD_MAX = 100
    /**
     * Upper bound on recentList, applied both when loading from the file and in add.
     */
    const val VIEW_MAX = 100
    /**
     * 30 minutes, 1,800,000 ms: a new transmission from the same key and channel within this span
     * after the previous one keeps the same heard entry.
     */
    const val NEW_WINDOW_MS = 30 * 60_000L

    val BANDS = listOf("", "2m", "70cm", "23cm")

    private var file: File? = null
    private var loaded = false
    private var recentList: List<Map<String, String>> = emptyList()
    /**
     * Number of <EOR> markers found in the file by ensureLoaded, then incremented by add.
     */
    var total = 0
        @Synchronized get
        private set
    /**
     * Volatile so readers can see increments without taking the object lock.
     */
    @Volatile var version = 0
        private set

    /**
     * Newest record first, up to VIEW_MAX entries, each map keyed by uppercase ADIF field names.
     */
    val recent: List<Map<String, String>>
        @Synchronized get() = recentList

    @Synchronized
    fun init(filesDir: File) {
        // Only the first call sets the file; later calls with another directory are ignored.
        if (file == null) file = File(filesDir, FILE_NAME)
    }

    @Synchronized
    fun getLogFile(): File? = file

    /**
     * Matches any character that is neither whitespace nor printable ASCII 0x20 to 0x7E.
     */
    private val NON_ASCII = Regex("[^\\s\\x20-\\x7E]")
    private val SPACES = Regex("\\s+")

    /**
     * NFKD splits an accented letter into its base letter plus a combining mark, and NON_ASCII
     * then drops the mark, so "José" becomes "Jose"; whitespace runs then shrink to one space. The
     * result is ASCII only, so each tag's length equals the byte count written with US_ASCII.
     */
    fun adifText(value: String?): String {
        if (value.isNullOrEmpty()) return ""
        return Normalizer.normalize(value, Normalizer.Form.NFKD)
            .replace(NON_ASCII, "")
            .trim()
            .replace(SPACES, " ")
    }

    /**
     * Writes each field as <NAME:length>value, separated by spaces, and skips values that clean to
     * empty, so {"band": " 2m "} gives "<BAND:2>2m <EOR>\n". Keys are uppercased but values keep
     * their case.
     */
    fun encodeRecord(rec: Map<String, String>): String {
        val sb = StringBuilder(384)
        for ((k, vRaw) in rec) {
            val v = adifText(vRaw)
            if (v.isEmpty()) continue
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append('<').append(k.uppercase(Locale.US))
                .append(':').append(v.length).append('>').append(v)
        }
        // The space before <EOR> is added only when a field was written; an empty map gives just
        // "<EOR>\n".
        if (sb.isNotEmpty()) sb.append(' ')
        sb.append("<EOR>\n")
        return sb.toString()
    }

    val PROGRAM_VERSION: String
        get() = try {
            "1.45"
        } catch (_: Throwable) { "" }

    /**
     * The free-text first line is skipped by parse, which starts after <EOH>; the stamp "yyyyMMdd
     * HHmmss" is always 15 characters, matching the fixed length in CREATED_TIMESTAMP.
     */
    fun header(nowMs: Long = System.currentTimeMillis()): String {
        val stamp = utc(nowMs, "yyyyMMdd HHmmss")
        val sb = StringBuilder()
        sb.append("NORRITEC DVS for Android - logbook QSO (ADIF)\n")
        sb.append("<ADIF_VER:5>3.1.4 ")
        sb.append("<PROGRAMID:9>NORRITEC-DVS ")
        // The tag length is taken from the version string itself.
        sb.append("<PROGRAMVERSION:").append(PROGRAM_VERSION.length)
            .append('>').append(PROGRAM_VERSION)
        sb.append(" <CREATED_TIMESTAMP:15>").append(stamp)
        sb.append(" <EOH>\n")
        return sb.toString()
    }

    /**
     * Group 1 is the field name, group 2 the optional length; an optional one-letter type
     * indicator is matched but discarded.
     */
    private val TAG_RE = Regex("<([A-Za-z0-9_]+)(?::(\\d+)(?::[A-Za-z])?)?>")

    /**
     * Starts after <EOH> when present, otherwise at 0. Each data tag consumes exactly its stated
     * length after '>', clamped to the text end, so a '<' inside a value is not read as a tag, and
     * a tag without length gives an empty value. "<CALL:3>ABC <EOR>" yields [{CALL=ABC}]; fields
     * after the last <EOR> are dropped.
     */
    fun parse(text: String): List<Map<String, String>> {
        val list = ArrayList<Map<String, String>>()
        val eoh = text.indexOf("<EOH>", ignoreCase = true)
        var pos = if (eoh >= 0) eoh + 5 else 0
        var rec = LinkedHashMap<String, String>()
        while (true) {
            val m = TAG_RE.find(text, pos) ?: break
            val name = m.groupValues[1].uppercase(Locale.US)
            val len = m.groupValues[2].toIntOrNull() ?: 0
            val valStart = m.range.last + 1
            if (name == "EOR") {
                // Consecutive <EOR> markers with no fields between them produce no empty record.
                if (rec.isNotEmpty()) list.add(rec)
                rec = LinkedHashMap()
                pos = valStart
                continue
            }
            // A later <EOH> discards any fields read since the previous record.
            if (name == "EOH") {
                rec = LinkedHashMap(); pos = valStart; continue
            }
            // Later duplicates of a field name overwrite earlier ones in the same record.
            val endV = min(text.length, valStart + len)
            rec[name] = text.substring(valStart, endV)
            pos = endV
        }
        return list
    }

    /**
     * A new formatter on each call means no SimpleDateFormat instance is shared between threads.
     */
    fun utc(tsMs: Long, pattern: String): String {
        val f = SimpleDateFormat(pattern, Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(tsMs))
    }

    /**
     * Mutable fields are changed in place by rxStart, fillBlanks, endActive, add and markLogged;
     * heardSnapshot hands out copies instead.
     */
    data class HeardEntry(
        val id: Int, val key: String, var callsign: String, val norriTec: String,
        var name: String, var city: String, var state: String, var country: String,
        var group: String, val channel: String, val talkgroup: String, val host: String,
        val proto: String, val myCall: String, val myNorriTec: String,
        val firstTs: Long, var lastTs: Long, var endTs: Long, var millis: Long,
        var count: Int, var logged: Boolean, var logUid: String = ""
    ) {
        /**
         * endActive always stores at least 1, so an ended entry never reads as active, even at
         * nowMs 0.
         */
        val active: Boolean get() = endTs == 0L
        val qth: String get() = formatQth(city, state, country)
    }

    /**
     * ("Bandung", " Jawa Barat ", "Indonesia") gives "Bandung, Jawa Barat - Indonesia"; with only
     * a country it gives "Indonesia".
     */
    fun formatQth(city: String?, state: String?, country: String?): String {
        val place = listOf(city ?: "", state ?: "").map { it.trim() }
            .filter { it.isNotEmpty() }.joinToString(", ")
        val c = (country ?: "").trim()
        return when {
            place.isEmpty() -> c
            c.isEmpty() -> place
            else -> "$place - $c"
        }
    }

    /**
     * Newest-started entry first; nextId feeds both heard ids and the UID suffix in buildRecord.
     */
    private val heard = ArrayList<HeardEntry>()
    private var nextId = 1
    private var activeEntry: HeardEntry? = null

    /**
     * Key is the positive numeric id as text, otherwise the uppercased callsign. An empty key or
     * the station's own id is ignored. A repeat from the active key and channel only fills blanks;
     * otherwise the active entry is ended, a recent matching entry is resumed, or a new one is
     * created.
     */
    @Synchronized
    fun rxStart(
        norriTec: Int, callsign: String, firstName: String, lastName: String,
        city: String, state: String, country: String, group: String, channel: String,
        talkgroup: Int, host: String, proto: String, myCall: String, myNorriTec: Int,
        nowMs: Long = System.currentTimeMillis()
    ) {
        val idText = if (norriTec > 0) norriTec.toString() else ""
        val call = callsign.trim().uppercase(Locale.US)
        val key = idText.ifEmpty { call }
        if (key.isEmpty()) return
        if (norriTec > 0 && norriTec == myNorriTec) return
        // A non-blank lastName wins over firstName.
        val newName = (if (lastName.isNotBlank()) lastName else firstName).trim()
        val act = activeEntry
        if (act != null) {
            if (act.key == key && act.channel == channel) {
                if (fillBlanks(act, call, newName, city, state, country, group)) version++
                return
            }
            // A different speaker or channel closes the previous entry's duration at nowMs.
            endActive(nowMs)
        }
        var e = heard.firstOrNull {
            // The window counts from the end time, or from the last start for an entry that never
            // ended.
            val st = if (it.endTs != 0L) it.endTs else it.lastTs
            // Example: ended at 10:00, new transmission at 10:25 is 25 minutes later and resumes
            // the entry; at 10:31 a new entry is created.
            it.key == key && it.channel == channel && nowMs - st <= NEW_WINDOW_MS
        }
        if (e == null) {
            e = HeardEntry(
                nextId++, key, call.ifEmpty { idText }, idText, newName, city, state, country,
                group, channel, if (talkgroup > 0) talkgroup.toString() else "", host, proto,
                myCall.trim().uppercase(Locale.US), if (myNorriTec > 0) myNorriTec.toString() else "",
                nowMs, nowMs, 0L, 0L, 0, false
            )
        } else {
            // Removing and reinserting at index 0 keeps the list ordered by latest start.
            heard.remove(e)
            fillBlanks(e, call, newName, city, state, country, group)
        }
        e.lastTs = nowMs; e.endTs = 0L; e.count++
        heard.add(0, e)
        // The resumed or new entry sits at index 0, so trimming never drops it.
        while (heard.size > HEARD_MAX) heard.removeAt(heard.size - 1)
        activeEntry = e
        version++
    }

    /**
     * Fills only empty fields and never overwrites. The callsign is also replaced when it still
     * holds just the id text, set when no callsign was known at creation. Returns whether anything
     * changed.
     */
    private fun fillBlanks(e: HeardEntry, call: String, name: String, city: String, state: String, country: String, group: String): Boolean {
        var changed = false
        if (call.isNotEmpty() && (e.callsign.isEmpty() || e.callsign == e.norriTec) && e.callsign != call) { e.callsign = call; changed = true }
        if (e.name.isBlank() && name.isNotBlank()) { e.name = name; changed = true }
        if (e.city.isBlank() && city.isNotBlank()) { e.city = city; changed = true }
        if (e.state.isBlank() && state.isNotBlank()) { e.state = state; changed = true }
        if (e.country.isBlank() && country.isNotBlank()) { e.country = country; changed = true }
        if (e.group.isBlank() && group.isNotBlank()) { e.group = group; changed = true }
        return changed
    }

    @Synchronized
    fun rxEnd(nowMs: Long = System.currentTimeMillis()) {
        // With nothing active this returns without bumping version.
        if (activeEntry == null) return
        endActive(nowMs)
        version++
    }

    private fun endActive(nowMs: Long) {
        val e = activeEntry ?: return
        // Adds time since the last start, clamped at 0 if the clock went backwards.
        e.millis += max(0L, nowMs - e.lastTs)
        e.endTs = max(nowMs, 1L)
        activeEntry = null
    }

    @Synchronized
    fun heardSnapshot(): List<HeardEntry> = heard.map { HeardEntry(
            it.id, it.key, it.callsign, it.norriTec, it.name, it.city, it.state, it.country,
            it.group, it.channel, it.talkgroup, it.host, it.proto, it.myCall, it.myNorriTec,
            it.firstTs, it.lastTs, it.endTs, it.millis, it.count, it.logged, it.logUid)
    }

    @Synchronized
    fun clearHeard() {
        // The active entry is kept so an ongoing reception goes on updating the same object.
        val act = activeEntry
        heard.clear()
        if (act != null) heard.add(act)
        version++
    }

    @Synchronized
    fun buildRecord(heardId: Int?, form: Map<String, String>, nowMs: Long = System.currentTimeMillis()): LinkedHashMap<String, String> {
        val e = heardId?.let { hid -> heard.firstOrNull { it.id == hid } }
        val tOn = e?.firstTs ?: nowMs
        var tOff = if (e != null && e.endTs != 0L) e.endTs else nowMs
        // Keeps TIME_OFF from falling before TIME_ON.
        if (tOff < tOn) tOff = tOn
        var millis = e?.millis ?: 0L
        // For a still-active entry the running transmission is counted without ending it.
        if (e != null && e.endTs == 0L) millis += max(0L, nowMs - e.lastTs)
        // Rounded to whole seconds: 1499 ms gives 1, 1500 ms gives 2; 0 leaves the field empty, so
        // encodeRecord omits it.
        val secs = Math.round(millis / 1000.0)
        val callBase = form["my_call"]?.takeIf { it.isNotBlank() } ?: (e?.myCall ?: "")
        val myCall = callBase.trim().uppercase(Locale.US)
        val uid = java.lang.Long.toHexString(nowMs) + String.format(Locale.US, "%03x", nextId++ % 4096)
        val r = LinkedHashMap<String, String>()
        r["CALL"] = (form["call"]?.takeIf { it.isNotBlank() } ?: (e?.callsign ?: "")).trim().uppercase(Locale.US)
        r["QSO_DATE"] = utc(tOn, "yyyyMMdd")
        r["TIME_ON"] = utc(tOn, "HHmmss")
        r["QSO_DATE_OFF"] = utc(tOff, "yyyyMMdd")
        r["TIME_OFF"] = utc(tOff, "HHmmss")
        r["BAND"] = (form["band"] ?: "").trim().lowercase(Locale.US)
        r["FREQ"] = (form["freq"] ?: "").trim()
        r["MODE"] = "DIGITALVOICE"
        r["SUBMODE"] = ""
        r["RST_SENT"] = (form["rst_sent"] ?: "").trim()
        r["RST_RCVD"] = (form["rst_rcvd"] ?: "").trim()
        // For name, qth and comment a present but empty form value still wins over the entry,
        // whereas call and my_call fall back when blank.
        r["NAME"] = form["name"] ?: (e?.name ?: "")
        r["QTH"] = form["qth"] ?: (e?.qth ?: "")
        r["COUNTRY"] = e?.country ?: ""
        r["STATION_CALLSIGN"] = myCall
        r["OPERATOR"] = myCall
        r["PROP_MODE"] = "INTERNET"
        r["COMMENT"] = form["comment"] ?: ""
        r["APP_NORRITEC_ID"] = e?.norriTec ?: ""
        r["APP_NORRITEC_MY_ID"] = e?.myNorriTec ?: ""
        r["APP_NORRITEC_TG"] = e?.talkgroup ?: ""
        r["APP_NORRITEC_CHANNEL"] = e?.channel?.takeIf { it.isNotEmpty() } ?: (form["channel"] ?: "")
        r["APP_NORRITEC_SERVER"] = e?.host ?: ""
        r["APP_NORRITEC_PROTO"] = e?.proto ?: ""
        r["APP_NORRITEC_GROUP"] = e?.group ?: ""
        r["APP_NORRITEC_EVENT"] = form["event"] ?: ""
        r["APP_NORRITEC_SECONDS"] = if (secs > 0) secs.toString() else ""
        r["APP_NORRITEC_UID"] = uid
        // Offset of the default time zone at tOn in minutes, e.g. 420 for UTC+7.
        r["APP_NORRITEC_TZ_MIN"] = (TimeZone.getDefault().getOffset(tOn) / 60000).toString()
        return r
    }

    /**
     * Returns "" for blank input and null for unparsable or non-positive values; otherwise six
     * decimals with trailing zeros stripped: "145,5000" gives "145.5", "430" gives "430".
     */
    fun normalizeFreq(input: String): String? {
        val t = input.trim().replace(',', '.')
        if (t.isEmpty()) return ""
        val d = t.toDoubleOrNull() ?: return null
        if (d <= 0 || d.isNaN() || d.isInfinite()) return null
        return String.format(Locale.US, "%.6f", d).trimEnd('0').trimEnd('.')
    }

    /**
     * ADIF field name paired with its CSV header label; list order is the column order.
     */
    val CSV_COLUMNS: List<Pair<String, String>> = listOf(
        "QSO_DATE" to "Tanggal (UTC)", "TIME_ON" to "Jam mulai (UTC)", "TIME_OFF" to "Jam selesai (UTC)",
        "CALL" to "Callsign", "APP_NORRITEC_ID" to "DMR ID", "NAME" to "Nama",
        "QTH" to "QTH", "COUNTRY" to "Negara", "BAND" to "Band",
        "FREQ" to "Frekuensi (MHz)", "MODE" to "Mode", "SUBMODE" to "Submode",
        "RST_SENT" to "RST dikirim", "RST_RCVD" to "RST diterima",
        "STATION_CALLSIGN" to "Callsign sendiri", "APP_NORRITEC_CHANNEL" to "Channel",
        "APP_NORRITEC_TG" to "Talkgroup", "APP_NORRITEC_SERVER" to "Server",
        "APP_NORRITEC_PROTO" to "Protokol", "APP_NORRITEC_GROUP" to "Group",
        "APP_NORRITEC_EVENT" to "Event", "APP_NORRITEC_SECONDS" to "Durasi (detik)",
        "COMMENT" to "Catatan"
    )

    /**
     * loaded is set first, so a failed read is not retried until force; exceptions are swallowed,
     * leaving the fields as far as they got. The count pass reads 64 KiB chunks and carries the
     * last 4 bytes forward, so an "<EO" at one chunk's end and "R>" at the next still count once.
     */
    @Synchronized
    fun ensureLoaded(force: Boolean = false) {
        if (loaded && !force) return
        loaded = true
        recentList = emptyList()
        total = 0
        val f = file ?: return
        if (!f.isFile) return
        try {
            RandomAccessFile(f, "r").use { raf ->
                val fileLen = raf.length()
                var count = 0
                val buf = ByteArray(65536)
                var carry = ByteArray(0)
                while (true) {
                    val n = raf.read(buf)
                    if (n <= 0) break
                    val data = ByteArray(carry.size + n)
                    System.arraycopy(carry, 0, data, 0, carry.size)
                    System.arraycopy(buf, 0, data, carry.size, n)
                    count += countEor(data)
                    carry = if (endsWithEor(data)) ByteArray(0) else data.copyOfRange(max(0, data.size - 4), data.size)
                }
                total = count

                // Only the last 100 KiB is parsed; text before its first <EOR> may be a cut record
                // and is dropped, so recent shows only records wholly inside the tail.
                val tailBytes = 100L * 1024
                val region: String
                if (fileLen > tailBytes) {
                    raf.seek(fileLen - tailBytes)
                    val b = ByteArray(tailBytes.toInt())
                    raf.readFully(b)
                    val t = String(b, Charsets.US_ASCII)
                    val eor = t.indexOf("<EOR>", ignoreCase = true)
                    region = if (eor >= 0) t.substring(eor + 5) else ""
                } else {
                    raf.seek(0)
                    val b = ByteArray(fileLen.toInt())
                    raf.readFully(b)
                    region = String(b, Charsets.US_ASCII)
                }
                val recs = parse(region)
                val take = recs.takeLast(VIEW_MAX)
                // Newest record first.
                recentList = take.asReversed().toList()
            }
        } catch (_: Exception) {}
    }

    /**
     * Callers ensure i + 4 is within the array.
     */
    private fun isEorAt(d: ByteArray, i: Int): Boolean =
        d[i] == '<'.code.toByte() &&
        (d[i+1] == 'E'.code.toByte() || d[i+1] == 'e'.code.toByte()) &&
        (d[i+2] == 'O'.code.toByte() || d[i+2] == 'o'.code.toByte()) &&
        (d[i+3] == 'R'.code.toByte() || d[i+3] == 'r'.code.toByte()) &&
        d[i+4] == '>'.code.toByte()

    private fun countEor(d: ByteArray): Int {
        var c = 0
        var i = 0
        val last = d.size - 5
        while (i <= last) if (isEorAt(d, i)) { c++; i += 5 } else i++
        return c
    }

    private fun endsWithEor(d: ByteArray): Boolean = d.size >= 5 && isEorAt(d, d.size - 5)

    /**
     * Requires init. ensureLoaded runs first so total and recentList reflect the file before being
     * updated. The header is written only when the file is missing or empty. The cached copy is
     * cleaned and keyed like the written record.
     */
    @Synchronized
    @Throws(IOException::class)
    fun add(rec: Map<String, String>, heardId: Int? = null) {
        val f = file ?: throw IOException("Logbook belum diinisialisasi")
        ensureLoaded()
        val fresh = !f.isFile || f.length() == 0L
        f.parentFile?.mkdirs()
        FileOutputStream(f, true).use { out ->
            if (fresh) out.write(header().toByteArray(Charsets.US_ASCII))
            out.write(encodeRecord(rec).toByteArray(Charsets.US_ASCII))
        }

        val norm = LinkedHashMap<String, String>()
        for ((k, vRaw) in rec) {
            val v = adifText(vRaw)
            if (v.isNotEmpty()) norm[k.uppercase(Locale.US)] = v
        }
        val nl = ArrayList<Map<String, String>>(recentList.size + 1)
        nl.add(norm)
        nl.addAll(recentList)
        while (nl.size > VIEW_MAX) nl.removeAt(nl.size - 1)
        recentList = nl
        total++

        heardId?.let { hid ->
            val hv = heard.firstOrNull { it.id == hid }
            // The heard entry remembers the record UID taken from rec.
            if (hv != null) { hv.logged = true; hv.logUid = rec["APP_NORRITEC_UID"] ?: "" }
        }
        version++
    }

    @Synchronized
    fun markLogged(heardId: Int, uid: String) {
        val hv = heard.firstOrNull { it.id == heardId }
        if (hv != null) { hv.logged = true; hv.logUid = uid }
        version++
    }

    @Synchronized
    @Throws(IOException::class)
    fun allRecords(): List<Map<String, String>> = readAll()

    /**
     * Reads the whole file into memory; not synchronized itself, so the public callers take the
     * lock.
     */
    @Throws(IOException::class)
    private fun readAll(): List<Map<String, String>> {
        val f = file ?: return emptyList()
        if (!f.isFile) return emptyList()
        return parse(String(f.readBytes(), Charsets.US_ASCII))
    }

    /**
     * Uses the UID when present, else "CALL|QSO_DATE|TIME_ON"; records without UID sharing those
     * three values are removed together.
     */
    private fun recKey(r: Map<String, String>): String {
        val uid = r["APP_NORRITEC_UID"]
        if (!uid.isNullOrEmpty()) return uid
        return (r["CALL"] ?: "") + "|" + (r["QSO_DATE"] ?: "") + "|" + (r["TIME_ON"] ?: "")
    }

    /**
     * Rewrites kept records under a fresh header into a temporary file, replaces the log with it,
     * then reloads the count and recent view. Returns the number removed, and leaves the file
     * untouched when nothing matched.
     */
    @Synchronized
    @Throws(IOException::class)
    fun delete(records: List<Map<String, String>>): Int {
        val f = file ?: return 0
        val kill = records.map { recKey(it) }.toHashSet()
        val all = readAll()
        val keep = ArrayList<Map<String, String>>()
        var removed = 0
        for (r in all) {
            if (kill.contains(recKey(r))) { removed++; continue }
            keep.add(r)
        }
        if (removed == 0) return 0
        val tmp = File(f.parentFile, "$FILE_NAME.tmp")
        FileOutputStream(tmp).use { out ->
            out.write(header().toByteArray(Charsets.US_ASCII))
            for (r in keep) out.write(encodeRecord(r).toByteArray(Charsets.US_ASCII))
        }
        // On failure the temporary file is removed and an IOException raised.
        if (f.exists() && !f.delete()) { tmp.delete(); throw IOException("Tidak bisa mengganti file logbook") }
        if (!tmp.renameTo(f)) throw IOException("Tidak bisa mengganti file logbook")
        ensureLoaded(true)
        version++
        return removed
    }

    @Throws(IOException::class)
    fun exportAdif(out: OutputStream, records: List<Map<String, String>>? = null): Int {
        // Only the file read holds the lock; writing to out happens outside it.
        val recs = records ?: synchronized(this) { readAll() }
        out.write(header().toByteArray(Charsets.US_ASCII))
        for (r in recs) out.write(encodeRecord(r).toByteArray(Charsets.US_ASCII))
        out.flush()
        return recs.size
    }

    /**
     * Quotes a cell containing comma, quote or line break and doubles inner quotes: a"b becomes
     * "a""b".
     */
    private fun csvCell(v: String): String {
        var v = v
        if (v.indexOfAny(charArrayOf(',', '"', '\r', '\n')) >= 0)
            v = "\"" + v.replace("\"", "\"\"") + "\""
        return v
    }

    @Throws(IOException::class)
    fun exportCsv(out: OutputStream, records: List<Map<String, String>>? = null): Int {
        val recs = records ?: synchronized(this) { readAll() }
        val sb = StringBuilder()
        // UTF-8 byte order mark before the header row; the whole CSV is built in memory before
        // writing.
        sb.append('\uFEFF')
        sb.append(CSV_COLUMNS.joinToString(",") { csvCell(it.second) }).append("\r\n")
        for (r in recs) {
            sb.append(CSV_COLUMNS.joinToString(",") { csvCell(r[it.first] ?: "") }).append("\r\n")
        }
        out.write(sb.toString().toByteArray(Charsets.UTF_8))
        out.flush()
        return recs.size
    }
}
