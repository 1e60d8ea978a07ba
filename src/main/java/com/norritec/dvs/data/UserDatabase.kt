package com.norritec.dvs.data

import android.content.Context
import android.util.Log
import com.norritec.dvs.R
import com.norritec.dvs.ui.iso2ToCountryName
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Database DMR ID sebagai DUA lapis mandiri:
 *  - LAPIS ASSET : alluser.dat (bundel internal)
 *  - LAPIS DOWNLOAD: file unduhan di internal storage (user.csv)
 *
 * Keduanya disimpan sebagai file biner (lihat UserStore) -- tanpa HashMap heap &
 * tanpa impor CSV ke memori: RAM hanya menampung cache LRU record yang sedang diakses.
 * Record di-decode dari file saat dibutuhkan.
 */
object UserDatabase {

    // Lapis 1: CSV yang di-bundle (auto-decompress bila gzip)
    private const val ASSET_FILENAME = "alluser.dat"

    private val ASSET_CANDIDATE_NAMES = listOf(
        ASSET_FILENAME,
        "alluser.csv",
        "alluser.csv.gz",          // gzip dikenali lewat magic byte, bukan nama
    )

    // Sumber unduhan: endpoint berlangganan (dengan token) dicoba dulu; bila gagal,
    // unduhan jatuh ke data publik.
    private const val PUBLIC_CSV_URL = "https://userdb.example/data/user.csv"
    private const val ALLUSER_CSV_URL = "https://userdb.example/source/user.csv"

    // Token untuk endpoint berlangganan; kosong = tanpa token.
    private const val SOURCE_TOKEN = ""
    private const val SOURCE_TOKEN_HEADER = "X-App-Token"

    // Lapis 2: database unduhan (file biner) di internal storage
    private const val DOWNLOADED_STORE_FILENAME = "users_download_v1.bin"
    private const val DOWNLOADED_STORE_NEW = "users_download_v1.new.bin"
    private const val OLD_DOWNLOADED_CSV = "alluser_cache.csv" // dikonversi ke store biner bila ada

    // Store biner asset di internal storage, divalidasi dengan tag asset
    private const val ASSET_STORE_FILENAME = "users_asset_v1.bin"

    // Berkas lama -- dihapus di loadFromCache.
    private val OLD_FILES = listOf(
        "alluser_raw_copy.csv",
        "alluser_raw_copy_v2.csv",
        "alluser_raw_copy_v2.csv.tmp",
    )

    data class SyncResult(
        val success: Boolean,
        val added: Int,
        val replaced: Int,
        val deleted: Int,
        val message: String,
    )

    private val syncing = AtomicBoolean(false)

    @Volatile
    private var appContext: Context? = null

    // Store biner per lapis + posisi kolom header masing-masing
    @Volatile private var assetStore: UserStore? = null
    @Volatile private var assetCols: HeaderCols? = null

    @Volatile private var downloadedStore: UserStore? = null
    @Volatile private var downloadedCols: HeaderCols? = null

    /** Indeks kolom dari baris header CSV. */
    private class HeaderCols(
        val idxId: Int, val idxCall: Int,
        val idxFirst: Int, val idxLast: Int,
        val idxCity: Int, val idxState: Int, val idxCountry: Int,
        val idxGroup: Int, val idxLotw: Int = -1,
    ) { val valid: Boolean get() = idxId >= 0 && idxCall >= 0 }

    @Volatile var loaded = false
        private set

    @Volatile var recordCount = 0
        private set

    @Volatile var assetRecordCount = 0
        private set

    // ---- Callback "data siap" (event, bukan polling) -------------------------
    // Tiap callback dipanggil SEKALI saat data siap (loaded=true). Kalau data
    // sudah siap saat didaftarkan, callback dipanggil segera.
    private val readyListeners = CopyOnWriteArrayList<() -> Unit>()

    fun runWhenReady(action: () -> Unit) {
        if (loaded) {
            action()
        } else {
            readyListeners.add(action)
            // Pengaman balapan: data mungkin selesai dimuat tepat saat didaftarkan.
            if (loaded) notifyReady()
        }
    }

    private fun notifyReady() {
        if (readyListeners.isEmpty()) return
        // Snapshot dulu lalu hapus, supaya tiap listener hanya berjalan sekali.
        val toRun = readyListeners.toList()
        readyListeners.removeAll(toRun)
        for (l in toRun) {
            try { l() } catch (_: Exception) {}
        }
    }

    // ---- Cache LRU record hasil decode (RAM terbatas: hanya yang sedang dipakai) ----
    private val MISS = DmrUserRecord(0, "")
    private val cache = object : LinkedHashMap<String, DmrUserRecord>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, DmrUserRecord>?) = size > 512
    }

    private fun cached(key: String, load: () -> DmrUserRecord?): DmrUserRecord? {
        val hit = synchronized(cache) { cache[key] }
        if (hit != null) return if (hit === MISS) null else hit
        val r = load()
        synchronized(cache) { cache[key] = r ?: MISS }
        return r
    }

    // ---- Lookup ---------------------------------------------------------------

    fun lookupById(id: Int, source: LookupSource = LookupSource.BOTH): DmrUserRecord? {
        if (id <= 0) return null
        fun fromAsset(): DmrUserRecord? {
            val st = assetStore; val cols = assetCols
            if (st == null || cols == null) return null
            return cached("A#$id") { st.lineById(id)?.let { parseLine(it, cols) } }
        }
        fun fromDownloaded(): DmrUserRecord? {
            val st = downloadedStore; val cols = downloadedCols
            if (st == null || cols == null) return null
            return cached("D#$id") { st.lineById(id)?.let { parseLine(it, cols) } }
        }
        return when (source) {
            LookupSource.ASSET_ONLY -> fromAsset()
            LookupSource.DOWNLOADED_ONLY -> fromDownloaded()
            LookupSource.BOTH, LookupSource.ASSET_THEN_DOWNLOADED -> fromAsset() ?: fromDownloaded()
            LookupSource.DOWNLOADED_THEN_ASSET -> fromDownloaded() ?: fromAsset()
        }
    }

    fun lookupByCallsign(callsign: String, source: LookupSource = LookupSource.BOTH): DmrUserRecord? {
        if (callsign.isBlank()) return null
        val call = callsign.trim().uppercase()
        fun fromStoreByCall(store: UserStore?, cols: HeaderCols?, tag: Char): DmrUserRecord? {
            if (store == null || cols == null) return null
            return cached("$tag@$call") {
                store.lineByCallsign(call) { line ->
                    line.split(",").getOrNull(cols.idxCall)?.trim()?.uppercase()
                }?.let { parseLine(it, cols) }
            }
        }
        fun fromAsset() = fromStoreByCall(assetStore, assetCols, 'A')
        fun fromDownloaded() = fromStoreByCall(downloadedStore, downloadedCols, 'D')
        return when (source) {
            LookupSource.ASSET_ONLY -> fromAsset()
            LookupSource.DOWNLOADED_ONLY -> fromDownloaded()
            LookupSource.BOTH, LookupSource.ASSET_THEN_DOWNLOADED -> fromAsset() ?: fromDownloaded()
            LookupSource.DOWNLOADED_THEN_ASSET -> fromDownloaded() ?: fromAsset()
        }
    }

    /** Parse satu baris CSV ke record; null untuk baris rusak (ID atau callsign tak terbaca). */
    private fun parseLine(line: String, h: HeaderCols): DmrUserRecord? {
        val cols = line.split(",")
        val rid = cols.getOrNull(h.idxId)?.trim()?.toIntOrNull() ?: return null
        val call = cols.getOrNull(h.idxCall)?.trim()?.uppercase().orEmpty()
        if (call.isEmpty()) return null
        return recordFromCols(cols, h, rid, call)
    }

    /** Posisi kolom dari baris header store; null bila RADIO_ID/CALLSIGN tidak ada. */
    private fun headerColsOf(store: UserStore): HeaderCols? {
        val header = store.headerLine.split(",").map { it.trim().uppercase() }
        val h = HeaderCols(
            header.indexOf("RADIO_ID"), header.indexOf("CALLSIGN"),
            header.indexOf("FIRST_NAME"), header.indexOf("LAST_NAME"),
            header.indexOf("CITY"), header.indexOf("STATE"), header.indexOf("COUNTRY"),
            header.indexOf("GROUP"), header.indexOf("LOTW"),
        )
        return if (h.valid) h else null
    }

    private fun updateCounts() {
        assetRecordCount = assetStore?.size ?: 0
        recordCount = assetRecordCount + (downloadedStore?.size ?: 0)
    }

    /** Tanda asset (ukuran entri, atau lastUpdateTime APK bila ukuran tak terbaca) untuk validasi cache biner. */
    private fun assetTag(context: Context): String {
        val size = try { context.assets.openFd(ASSET_FILENAME).use { it.length } } catch (_: Throwable) { -1L }
        val upd = try {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        } catch (_: Throwable) { 0L }
        return if (size > 0) "asset:$size" else "asset-upd:$upd"
    }

    /**
     * Muat cache biner dari disk. Asset di-bawa ke bentuk store biner
     * dulu bila belum ada/tag berubah. Tidak pernah membangun HashMap.
     */
    fun loadFromCache(context: Context) {
        if (loaded) return
        appContext = context.applicationContext
        Thread {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND)
                val dir = context.filesDir
                // Bersihkan berkas lama
                for (name in OLD_FILES) { try { File(dir, name).delete() } catch (_: Exception) {} }

                try {
                    val tag = assetTag(context)
                    val f = File(dir, ASSET_STORE_FILENAME)
                    var st = UserStore.open(f, tag)
                    if (st == null) {
                        st = openAssetCsv(context).use { UserStore.build(it, f, tag) }
                    }
                    if (st != null) { assetCols = headerColsOf(st); assetStore = st }
                } catch (t: Throwable) {
                    Log.e("UserDatabase", "Gagal memuat asset $ASSET_FILENAME", t)
                }

                try {
                    val f = File(dir, DOWNLOADED_STORE_FILENAME)
                    var st = UserStore.open(f, null)
                    val dcsv = File(dir, OLD_DOWNLOADED_CSV)
                    if (st == null && dcsv.exists()) {
                        st = dcsv.inputStream().use { UserStore.build(it, f, "download") }
                    }
                    if (st != null) {
                        downloadedCols = headerColsOf(st); downloadedStore = st
                        if (dcsv.exists()) dcsv.delete()
                    }
                } catch (t: Throwable) {
                    Log.e("UserDatabase", "Gagal memuat database unduhan", t)
                }

                updateCounts()
            } catch (t: Throwable) {
                Log.e("UserDatabase", "Gagal memuat database (loadFromCache)", t)
            } finally {
                loaded = true
                notifyReady()
            }
        }.apply { isDaemon = true; name = "UserDatabase-LoadCache" }.start()
    }

    private fun openAssetCsv(context: Context): InputStream {
        var asset: InputStream? = null
        var lastErr: IOException? = null
        for (name in ASSET_CANDIDATE_NAMES) {
            try {
                asset = context.assets.open(name)
                break
            } catch (e: IOException) {
                lastErr = e
            }
        }
        if (asset == null) throw (lastErr ?: FileNotFoundException(ASSET_FILENAME))
        // Sniff magic byte gzip (1F 8B) tanpa bergantung pada nama file.
        val buffered = BufferedInputStream(asset, 65_536).also { it.mark(2) }
        val b1 = buffered.read()
        val b2 = buffered.read()
        buffered.reset()
        return if (b1 == 0x1f && b2 == 0x8b) GZIPInputStream(buffered, 65_536) else buffered
    }

    // ---- Normalisasi (dipakai parser) -------------------------------------------

    /** Nama depan kosong diganti nama belakang. */
    private fun resolveFirstName(rawFirst: String, rawLast: String): String =
        if (rawFirst.isBlank()) rawLast else rawFirst

    /** Kode negara alpha-2 (dua huruf besar) → nama panjang, selain itu
        dibiarkan apa adanya (kolom negara di CSV sumber kadang sudah berupa nama). */
    private fun resolveCountry(rawCountry: String): String =
        if (rawCountry.length == 2
            && rawCountry[0].isUpperCase() && rawCountry[1].isUpperCase()
            && rawCountry[0].isLetter() && rawCountry[1].isLetter()
        ) iso2ToCountryName(rawCountry) else rawCountry

    /** Kategori hanya ditata bila CSV punya kolom LOTW: kosong → AMATEUR,
        dan LOTW=1 menambah tanda pengguna. Tanpa kolom LOTW, kategori
        diteruskan apa adanya. */
    private fun resolveGroup(rawGroup: String, rawLotw: String, compact: Boolean): String {
        if (!compact) return rawGroup
        val base = rawGroup.ifBlank { "AMATEUR" }
        return if (rawLotw == "1") "$base (Lotw user)" else base
    }

    /** Susun record dari kolom hasil split, mengikuti posisi kolom header. */
    private fun recordFromCols(cols: List<String>, h: HeaderCols, id: Int, call: String): DmrUserRecord {
        val rawFirst = cols.getOrNull(h.idxFirst)?.trim().orEmpty()
        val rawLast = cols.getOrNull(h.idxLast)?.trim().orEmpty()
        val first = resolveFirstName(rawFirst, rawLast)
        val city = cols.getOrNull(h.idxCity)?.trim().orEmpty()
        val state = cols.getOrNull(h.idxState)?.trim().orEmpty()
        val country = resolveCountry(cols.getOrNull(h.idxCountry)?.trim().orEmpty())
        val rawGroup = if (h.idxGroup >= 0) cols.getOrNull(h.idxGroup)?.trim().orEmpty() else ""
        val rawLotw = if (h.idxLotw >= 0) cols.getOrNull(h.idxLotw)?.trim().orEmpty() else ""
        val group = resolveGroup(rawGroup, rawLotw, h.idxLotw >= 0)
        return DmrUserRecord(id, call, first, rawLast, city, state, country, group)
    }

    // ---- Sync jaringan (impor langsung ke store baru, lalu ganti store) ----

    /**
     * Unduh user.csv, bangun store baru di file .new (streaming, RAM kecil),
     * hitung diff DMR ID (baru/diganti/dihapus) lewat tabel (id,hash) terurut
     * di memori (tanpa HashMap heap), lalu ganti store lama.
     */
    fun syncFromNetwork(context: Context, onResult: (SyncResult) -> Unit) {
        if (!syncing.compareAndSet(false, true)) {
            onResult(SyncResult(false, 0, 0, 0, "Sinkronisasi lain sedang berjalan -- dilewati."))
            return
        }
        Thread {
            var conn: HttpURLConnection? = null
            val dir = context.filesDir
            val newFile = File(dir, DOWNLOADED_STORE_NEW)
            try {
                val (secureConn, sumber) = openSecure(context)
                // Sumber berlangganan gagal: pakai data publik (tanpa token).
                val c = secureConn ?: (URL(PUBLIC_CSV_URL).openConnection() as HttpURLConnection).also { pc ->
                    if (pc is HttpsURLConnection) {
                        getTrustedSslSocketFactory(context)?.let { pc.sslSocketFactory = it }
                    }
                    pc.connectTimeout = 15000; pc.readTimeout = 30000; pc.requestMethod = "GET"
                }
                conn = c
                val code = c.responseCode
                if (code != 200) {
                    onResult(SyncResult(false, 0, 0, 0, "Server balas HTTP $code"))
                    return@Thread
                }
                val fresh = c.inputStream.use { UserStore.build(it, newFile, "download") }

                val freshCols = fresh?.let { headerColsOf(it) }
                if (fresh == null || freshCols == null) {
                    fresh?.close(); newFile.delete()
                    onResult(SyncResult(false, 0, 0, 0,
                        "Data terunduh tapi 0 baris valid -- cek format header CSV."))
                    return@Thread
                }

                val old = downloadedStore
                val oldCols = downloadedCols
                val newIds = idHashTable(fresh, freshCols)
                val oldIds = if (old != null && oldCols != null) idHashTable(old, oldCols) else LongArray(0)
                // Scan dua pointer atas tabel terurut id: id hanya di baru=baru,
                // hanya di lama=dihapus, diff hash=diganti.
                var a = 0; var b = 0; var added = 0; var replaced = 0; var deleted = 0
                while (a < newIds.size || b < oldIds.size) {
                    val na = if (a < newIds.size) (newIds[a] ushr 32).toInt() else Int.MAX_VALUE
                    val nb = if (b < oldIds.size) (oldIds[b] ushr 32).toInt() else Int.MAX_VALUE
                    when {
                        a < newIds.size && (b >= oldIds.size || na < nb) -> { added++; a++ }
                        b < oldIds.size && (a >= newIds.size || nb < na) -> { deleted++; b++ }
                        else -> { if ((newIds[a] and 0xffffffffL) != (oldIds[b] and 0xffffffffL)) replaced++; a++; b++ }
                    }
                }
                val total = newIds.size
                fresh.close()

                // Ganti store lama dengan store baru. rename menimpa file lama sekaligus, jadi
                // store lama tetap terbaca sampai diganti, dan tetap dipakai bila rename gagal.
                val target = File(dir, DOWNLOADED_STORE_FILENAME)
                val renamed = newFile.renameTo(target)
                val reopened = if (renamed) UserStore.open(target, "download") else null
                if (reopened != null) {
                    downloadedStore = reopened
                    downloadedCols = headerColsOf(reopened)
                    old?.close()
                }
                synchronized(cache) { cache.clear() }
                // Hapus sisa cache CSV lama supaya tidak makan storage lagi.
                try { File(dir, OLD_DOWNLOADED_CSV).delete() } catch (_: Exception) {}
                updateCounts()
                loaded = true; notifyReady()

                if (reopened == null) {
                    onResult(SyncResult(false, 0, 0, 0, "Gagal menyimpan database hasil unduhan."))
                } else {
                    onResult(SyncResult(true, added, replaced, deleted,
                        "Selesai -- $added baru, $replaced diperbarui, $deleted dihapus. Total $total data. $sumber"))
                }
            } catch (t: Throwable) {
                try { newFile.delete() } catch (_: Exception) {}
                onResult(SyncResult(false, 0, 0, 0, "Gagal sync: ${t.message}"))
            } finally {
                conn?.disconnect()
                syncing.set(false)
            }
        }.apply { isDaemon = true; name = "UserDatabase-Sync" }.start()
    }

    /**
     * Coba sumber berlangganan ALLUSER_CSV_URL dengan token. Bila respons 200,
     * koneksi dikembalikan beserta catatan "data lengkap"; selain itu koneksi
     * null dan catatan alasan, supaya pemanggil jatuh ke PUBLIC_CSV_URL.
     */
    private fun openSecure(context: Context): Pair<HttpURLConnection?, String> {
        return try {
            val c = URL(ALLUSER_CSV_URL).openConnection() as HttpURLConnection
            if (c is HttpsURLConnection) {
                getTrustedSslSocketFactory(context)?.let { c.sslSocketFactory = it }
            }
            c.connectTimeout = 15000; c.readTimeout = 30000; c.requestMethod = "GET"
            c.setRequestProperty(SOURCE_TOKEN_HEADER, SOURCE_TOKEN)
            val code = c.responseCode
            if (code == 200) Pair(c, "(Data lengkap.)")
            else {
                c.disconnect()
                Pair(null, "(Data publik -- data lengkap gagal: HTTP $code)")
            }
        } catch (t: Throwable) {
            Pair(null, "(Data publik -- data lengkap gagal: ${t.message ?: t.javaClass.simpleName})")
        }
    }

    /**
     * Tabel (id<<32 | hash32) terurut untuk diff: record hidup dipindai
     * lalu tabel di-sort di LongArray.
     */
    private fun idHashTable(store: UserStore, h: HeaderCols): LongArray {
        var keys = LongArray(1 shl 16); var hashes = IntArray(1 shl 16); var n = 0
        store.forEachLine { line ->
            val r = parseLine(line, h) ?: return@forEachLine
            if (n == keys.size) { keys = keys.copyOf(n * 2); hashes = hashes.copyOf(n * 2) }
            keys[n] = (r.radioId.toLong() shl 32) or n.toLong(); hashes[n] = r.hashCode(); n++
        }
        val sorted = keys.copyOf(n); sorted.sort()
        // Satu hash per id (kemunculan terakhir di file), lalu ganti slot
        // menjadi (id<<32 | hash32).
        val out = LongArray(n); var m = 0; var k = 0
        while (k < n) {
            var last = k
            val id = sorted[k] ushr 32
            while (last + 1 < n && (sorted[last + 1] ushr 32) == id) last++
            val seq = (sorted[last] and 0xffffffffL).toInt()
            out[m++] = (id shl 32) or (hashes[seq].toLong() and 0xffffffffL)
            k = last + 1
        }
        return out.copyOf(m)
    }

    // ---- Sertifikat tambahan ISRG Root X1 (res/raw/isrg_root_x1) ----------------

    private var cachedTrustedSslSocketFactory: SSLSocketFactory? = null
    private var trustedSslSocketFactoryAttempted = false

    /**
     * SSLSocketFactory yang mempercayai truststore OS default DAN ISRG Root X1
     * dari res/raw. Tetap TLS dengan verifikasi sertifikat penuh -- hanya
     * MENAMBAHKAN satu rantai kepercayaan alternatif. Dibuat sekali; null bila
     * gagal, lalu pemanggil memakai socket factory bawaan koneksi.
     */
    internal fun getTrustedSslSocketFactory(context: Context): SSLSocketFactory? {
        if (trustedSslSocketFactoryAttempted) return cachedTrustedSslSocketFactory
        trustedSslSocketFactoryAttempted = true
        cachedTrustedSslSocketFactory = try {
            val cf = CertificateFactory.getInstance("X.509")
            val isrgRoot = context.resources.openRawResource(R.raw.isrg_root_x1).use {
                cf.generateCertificate(it) as X509Certificate
            }
            val isrgKeyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
                setCertificateEntry("isrg_root_x1", isrgRoot)
            }
            val algorithm = TrustManagerFactory.getDefaultAlgorithm()
            val isrgTm = TrustManagerFactory.getInstance(algorithm)
                .apply { init(isrgKeyStore) }.trustManagers.filterIsInstance<X509TrustManager>().first()
            val osTm = TrustManagerFactory.getInstance(algorithm)
                .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()
            // Rantai kepercayaan GABUNGAN: root OS default dicoba dulu,
            // ISRG Root X1 cuma diandalkan kalau root OS gagal.
            val combinedTm = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
                    osTm.checkClientTrusted(chain, authType)
                override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String?) {
                    try {
                        osTm.checkServerTrusted(chain, authType)
                    } catch (_: CertificateException) {
                        isrgTm.checkServerTrusted(chain, authType)
                    }
                }
                override fun getAcceptedIssuers(): Array<X509Certificate> =
                    osTm.acceptedIssuers + isrgTm.acceptedIssuers
            }
            SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(combinedTm), null) }.socketFactory
        } catch (_: Exception) {
            null
        }
        return cachedTrustedSslSocketFactory
    }

    enum class LookupSource { ASSET_ONLY, DOWNLOADED_ONLY, BOTH, ASSET_THEN_DOWNLOADED, DOWNLOADED_THEN_ASSET }
}
