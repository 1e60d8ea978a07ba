/*
 * Keeps a CSV of radio users on disk as deflate-compressed blocks of rows plus two sorted
 * LongArray indexes, so one row can be fetched by numeric id or by callsign while only one block
 * is held inflated in memory. build streams the CSV, packs valid rows into blocks of at most 32
 * KB, and records each row's block index and offset as a 32-bit position. It then writes the
 * sorted indexes and a trailer, and reopens the result through open, which reads only the trailer
 * and index section. Lookups binary-search an index and pass the position to lineAt, which goes
 * through block and its one-block cache. All reads share one RandomAccessFile, Inflater and cache
 * behind lock; close ends the Inflater, so no read may follow it.
 */
package com.norritec.dvs.data

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlin.io.use
import kotlin.text.Charsets

/**
 * Indeks posisi untuk lookup khusus (by callsign/DMR-ID) tanpa memuat seluruh
 * file ke RAM. File berisi blok baris terkompresi (deflate, ~32KB mentah),
 * diikuti header + indeks sortir (LongArray) dan trailer. Tiap lookup membaca
 * SATU blok via RandomAccessFile lalu inflate ke buffer terpakai ulang.
 *
 * Hasil baris selalu dikembalikan sebagai String baru dari buffer inflate,
 * bukan slice mutable, supaya konsumen yang meng-retain referensi tak bisa
 * melihat konten korup kalau buffer dipakai ulang untuk lookup berikutnya.
 */
class UserStore private constructor(
    private val file: File,
    val sourceTag: String,
    val headerLine: String,
    private val blockOffsets: LongArray,
    private val blockRawLens: IntArray,
    private val byId: LongArray,      // key = (id 32bit) << 32 | (pos32: blokIdx<<16 | offsetDalamBlok)
    private val byCall: LongArray,    // key = (hashCallsign 32bit) << 32 | (pos32 sama)
) {
    /**
     * Counts indexed rows; build fills byId and byCall with exactly one entry per accepted row, so
     * either length gives the same number.
     */
    val size: Int get() = byId.size

    /**
     * Opened lazily by block on the first read and reused after that.
     */
    private var raf: RandomAccessFile? = null
    /**
     * Serialises every use of raf, inflater, cachedBlock and readBuf, because block overwrites
     * those buffers in place.
     */
    private val lock = Any()
    private val inflater = Inflater()
    /**
     * Index of the block now held inflated in cachedBlock; -1 means nothing is cached yet.
     */
    private var cachedBlockIdx = -1
    private var cachedBlock = ByteArray(0)
    private var readBuf = ByteArray(0)

    /** null kalau id tidak ada, atau blok/rentang tak terduga (dianggap tak ketemu). */
    fun lineById(id: Int): String? {
        // Entries with the same id differ only in their pos32, which grows with file order, so
        // after sorting, hi - 1 is the last occurrence in the file.
        val (lo, hi) = range(byId, id)
        if (lo >= hi) return null
        // Kalau ada dobel, pakai yang TERAKHIR di file.
        return lineAt(location(byId[hi - 1]))
    }

    /** Hash callsign bisa bentrok, jadi tiap kandidat diverifikasi lewat
     *  [callsignOf]. */
    fun lineByCallsign(key: String, callsignOf: (String) -> String?): String? {
        // The index keys on the hashCode of the trimmed, uppercased callsign field, so only a key
        // already in that form can match; rows whose hash merely collides are rejected by
        // comparing callsignOf(line) with key.
        val (lo, hi) = range(byCall, key.hashCode())
        // Kalau dobel, ambil yang TERAKHIR yang cocok.
        for (i in hi - 1 downTo lo) {
            val line = lineAt(location(byCall[i])) ?: continue
            if (callsignOf(line) == key) return line
        }
        return null
    }

    /** Iterasi semua baris di urutan file, satu blok didekompresi sekali
     *  lalu diiris manual (alokasi per-baris, bukan per-char). String baru
     *  per baris — konsumen boleh meng-retain. */
    fun forEachLine(action: (String) -> Unit) {
        for (b in blockRawLens.indices) {
            // The block is copied while lock is held because the next lookup reuses cachedBlock;
            // copyOf(rawLen) also drops the spare tail of the oversized buffer, so the scan below
            // sees only real row bytes.
            val data = synchronized(lock) { block(b).copyOf(blockRawLens[b]) }
            var start = 0
            val n = data.size
            while (start < n) {
                var end = start
                // Every stored row ends in a '\n' added by build, so end stops at that byte; a
                // trailing '\r' is dropped, and empty rows produce no callback.
                while (end < n && data[end] != '\n'.code.toByte()) end++
                var e = end
                if (e > start && data[e - 1] == '\r'.code.toByte()) e--
                if (e > start) action(String(data, start, e - start, Charsets.UTF_8))
                start = end + 1
            }
        }
    }

    /**
     * After this, inflater has been ended, so the store must not be read again.
     */
    fun close() {
        synchronized(lock) {
            try { raf?.close() } catch (_: Exception) {}
            raf = null
            inflater.end()
        }
    }

    /**
     * Decodes a pos32 value: loc = 0x00030064 means block 3, byte 100. The row runs to the next
     * '\n' or to the block's raw length, minus one trailing '\r'. An out-of-range block or offset
     * yields null.
     */
    private fun lineAt(loc: Int): String? {
        return synchronized(lock) {
            val b = loc ushr 16
            val off = loc and 0xFFFF
            if (b >= blockRawLens.size) return null
            val blk = block(b)
            val rawLen = blockRawLens[b]
            if (off >= rawLen) return null
            var end = off
            while (end < rawLen && blk[end] != '\n'.code.toByte()) end++
            if (end > off && blk[end - 1] == '\r'.code.toByte()) end--
            String(blk, off, end - off, Charsets.UTF_8)
        }
    }

    /**
     * The compressed length is the gap between blockOffsets[b] and blockOffsets[b + 1], which is
     * why open keeps one more offset than there are blocks. Only the first blockRawLens[b] bytes
     * of the returned buffer belong to block b.
     */
    private fun block(b: Int): ByteArray {
        if (b == cachedBlockIdx) return cachedBlock
        val f = raf ?: RandomAccessFile(file, "r").also { raf = it }
        val start = blockOffsets[b]
        val len = (blockOffsets[b + 1] - start).toInt()
        if (readBuf.size < len) readBuf = ByteArray(len)
        f.seek(start)
        f.readFully(readBuf, 0, len)
        val rawLen = blockRawLens[b]
        if (cachedBlock.size < rawLen) cachedBlock = ByteArray(maxOf(rawLen, 65536))
        // reset lets the single Inflater decode each separately finished deflate stream that
        // flushBlock wrote.
        inflater.reset()
        inflater.setInput(readBuf, 0, len)
        var got = 0
        while (got < rawLen) {
            val n = inflater.inflate(cachedBlock, got, rawLen - got)
            if (n == 0) { if (inflater.finished() || inflater.needsInput()) break }
            got += n
        }
        cachedBlockIdx = b
        return cachedBlock
    }

    companion object {
        private const val MAGIC = 0x44554231 // "DUB1"
        private const val VERSION = 1
        private const val BLOCK_TARGET = 32768

        // --- Helpers pos32 dan rentang indeks ---
        private fun location(entry: Long): Int = (entry and 0xFFFFFFFFL).toInt()
        /**
         * Gives the half-open slice of a sorted index whose upper 32 bits equal key. Because key
         * shl 32 preserves signed order, key = 5 searches between 0x5_00000000 and 0x6_00000000,
         * and key = -1 has an upper bound of 0.
         */
        private fun range(arr: LongArray, key: Int): Pair<Int, Int> {
            val base = key.toLong() shl 32
            // key = Int.MIN_VALUE starts at the array's first slot, not at the wrapped upper bound.
            return (if (key == Int.MIN_VALUE) 0 else lowerBound(arr, base)) to lowerBound(arr, base + 0x100000000L)
        }
        private fun lowerBound(arr: LongArray, v: Long): Int {
            var lo = 0; var hi = arr.size
            // Returning arr.size makes the wrapped upper bound mean the end of the array.
            if (v == Long.MIN_VALUE) return arr.size // batas atas meluap saat key = Int.MAX_VALUE
            while (lo < hi) { val mid = (lo + hi) ushr 1
                if (arr[mid] < v) lo = mid + 1 else hi = mid }
            return lo
        }

        /**
         * Buka store dari [file]; expectTag null = terima tag apa pun dari file.
         * null kalau file tak ada, korup, atau header.tag ≠ expectTag.
         */
        fun open(file: File, expectTag: String?): UserStore? {
            // The 12-byte trailer holds a long index offset followed by the int magic.
            if (!file.exists() || file.length() < 12L) return null
            return try {
                RandomAccessFile(file, "r").use { raf ->
                    raf.seek(file.length() - 12L)
                    val idxOff = raf.readLong(); val tail = raf.readInt()
                    // An offset outside the file is rejected here; any other malformed content
                    // throws further on, and the catch turns it into null.
                    if (tail != MAGIC || idxOff <= 0 || idxOff >= file.length()) return null
                    // ByteBuffer's default big-endian order matches the order DataOutputStream
                    // used to write the section.
                    val bytes = ByteArray((file.length() - 12L - idxOff).toInt())
                    raf.seek(idxOff); raf.readFully(bytes)
                    val bb = ByteBuffer.wrap(bytes)
                    if (bb.int != MAGIC || bb.int != VERSION) return null
                    val tag = readUtf(bb)
                    if (expectTag != null && tag != expectTag) return null
                    val header = readUtf(bb)
                    val nBlocks = bb.int
                    val offs = LongArray(nBlocks + 1)
                    // asLongBuffer and asIntBuffer are views that leave bb's position unchanged,
                    // so each bulk read is followed by an explicit advance of 8 or 4 bytes per
                    // element.
                    bb.asLongBuffer().get(offs); bb.position(bb.position() + offs.size * 8)
                    val lens = IntArray(nBlocks); bb.asIntBuffer().get(lens)
                    bb.position(bb.position() + lens.size * 4)
                    val nId = bb.int; val ids = LongArray(nId)
                    bb.asLongBuffer().get(ids); bb.position(bb.position() + ids.size * 8)
                    val nCall = bb.int; val calls = LongArray(nCall)
                    bb.asLongBuffer().get(calls); bb.position(bb.position() + calls.size * 8)
                    UserStore(file, tag, header, offs, lens, ids, calls)
                }
            } catch (_: Throwable) { null }
        }

        private fun readUtf(bb: ByteBuffer): String {
            val n = bb.short.toInt() and 0xFFFF; val b = ByteArray(n); bb.get(b)
            return String(b, Charsets.UTF_8)
        }

        /**
         * Bangun UserStore dari CSV mentah. Menulis ke sibling .tmp lalu
         * rename. null kalau header tak punya kolom CALLSIGN/RADIO_ID atau
         * tak ada baris valid.
         */
        fun build(input: InputStream, out: File, sourceTag: String): UserStore? {
            // Everything is written to a sibling .tmp file, and a failure while writing deletes
            // only that file.
            val tmp = File(out.parentFile, out.name + ".tmp")
            val ins = if (input is BufferedInputStream) input else BufferedInputStream(input, 65536)
            val headerBytes = readLineBytes(ins) ?: return null
            val header = String(headerBytes, Charsets.UTF_8).trimEnd('\r')
            // Column names are trimmed and uppercased, so the header match ignores case and
            // surrounding spaces.
            val cols = header.split(",").map { it.trim().uppercase() }
            val iId = cols.indexOf("RADIO_ID"); val iCall = cols.indexOf("CALLSIGN")
            if (iId < 0 || iCall < 0) return null
            // ids and calls start at 65536 entries and double when full; entry n in both arrays
            // describes the same row.
            var ids = LongArray(1 shl 16); var calls = LongArray(1 shl 16); var n = 0
            val blkOffsets = ArrayList<Long>(); val blkRawLens = ArrayList<Int>()
            val deflater = Deflater(Deflater.BEST_COMPRESSION)
            val blk = ByteArray(BLOCK_TARGET * 2); var blkLen = 0
            val zbuf = ByteArray(BLOCK_TARGET * 2 + 1024)
            // fileOff counts the compressed bytes written so far, so it is both the next block's
            // start and, after the last flush, the index offset.
            var fileOff = 0L
            val lb = LineBuffer()

            // Compresses blk as one complete deflate stream, recording the block's start offset
            // and raw length before writing its bytes; block later inflates the block from those
            // two figures.
            fun flushBlock(out: DataOutputStream) {
                if (blkLen == 0) return
                deflater.reset(); deflater.setInput(blk, 0, blkLen); deflater.finish()
                blkOffsets.add(fileOff); blkRawLens.add(blkLen)
                while (!deflater.finished()) {
                    val m = deflater.deflate(zbuf); out.write(zbuf, 0, m); fileOff += m
                }
                blkLen = 0
            }

            try {
                DataOutputStream(BufferedOutputStream(FileOutputStream(tmp), 65536)).use { out ->
                    while (true) {
                        val rawLen = lb.readLine(ins)
                        if (rawLen < 0) break
                        val buf = lb.buf
                        var len = rawLen
                        if (len > 0 && buf[len - 1] == '\r'.code.toByte()) len--
                        if (len == 0 || len > 32767) continue
                        val idv = parseIntField(buf, len, iId) ?: continue
                        val hash = callsignHash(buf, len, iCall) ?: continue
                        // A block never exceeds 32768 raw bytes: a row of at most 32767 bytes plus
                        // its '\n' fits an empty block, and a non-empty block is flushed before a
                        // row that would overflow it.
                        if (blkLen > 0 && blkLen + len + 1 > BLOCK_TARGET) flushBlock(out)
                        // Indeks blok di pos32 hanya 16 bit: kalau penuh, sisa baris diabaikan.
                        if (blkOffsets.size >= 65535) break
                        // Block index 2 with the row at byte 500 gives 0x000201F4; the offset
                        // stays below 65536. The mask stops a block index of 32768 or more, whose
                        // Int is negative, from sign-extending into the key bits.
                        val pos32 = ((blkOffsets.size shl 16) or blkLen).toLong() and 0xFFFFFFFFL
                        buf.copyInto(blk, blkLen, 0, len); blkLen += len; blk[blkLen++] = '\n'.code.toByte()
                        if (n == ids.size) { ids = ids.copyOf(n * 2); calls = calls.copyOf(n * 2) }
                        // Each entry is key shl 32 or pos32, so sorting the longs orders entries
                        // by key first and by file position second.
                        ids[n] = (idv.toLong() shl 32) or pos32
                        calls[n] = (hash.toLong() shl 32) or pos32
                        n++
                    }
                    flushBlock(out)
                    if (n == 0) throw IllegalStateException("tidak ada baris valid")
                    val idArr = ids.copyOf(n); idArr.sort()
                    val callArr = calls.copyOf(n); callArr.sort()
                    // The index section holds the magic, version, tag, header, block count, count
                    // + 1 offsets, raw lengths, then each index after its length; the trailer lets
                    // open find this section from the file's end.
                    val indexOff = fileOff
                    out.writeInt(MAGIC); out.writeInt(VERSION)
                    writeUtf(out, sourceTag); writeUtf(out, header)
                    out.writeInt(blkOffsets.size)
                    for (v in blkOffsets) out.writeLong(v)
                    out.writeLong(fileOff) // offset akhir blok terakhir = awal indeks
                    for (v in blkRawLens) out.writeInt(v)
                    out.writeInt(idArr.size); for (v in idArr) out.writeLong(v)
                    out.writeInt(callArr.size); for (v in callArr) out.writeLong(v)
                    out.writeLong(indexOff); out.writeInt(MAGIC)
                }
                deflater.end()
                // The new file is reopened through open with the tag just written, which re-reads
                // and checks what was written.
                if (out.exists()) out.delete()
                if (!tmp.renameTo(out)) { tmp.delete(); return null }
                return open(out, sourceTag)
            } catch (e: Throwable) {
                tmp.delete()
                if (e !is IllegalStateException) throw e
                return null
            } finally { deflater.end() }
        }

        private fun writeUtf(dos: DataOutputStream, s: String) {
            // Strings longer than 65535 UTF-8 bytes are cut so the count fits the unsigned short
            // that readUtf masks back.
            val b = s.toByteArray(Charsets.UTF_8); val n = minOf(b.size, 65535)
            dos.writeShort(n); dos.write(b, 0, n)
        }

        /** Baca satu baris (header CSV) sebagai byte; null kalau EOF. */
        private fun readLineBytes(ins: InputStream): ByteArray? {
            // A fresh LineBuffer is used and its bytes copied out, so the header does not share
            // the row loop's buffer.
            val lb = LineBuffer(); val n = lb.readLine(ins)
            if (n < 0) return null
            return lb.buf.copyOf(n)
        }

        // --- Field CSV dalam byte, tanpa alokasi ---
        /** rentang (start:32 << 32 | end:32) trim whitespace (≤ 32) kedua ujung */
        private fun field(line: ByteArray, len: Int, col: Int): Long? {
            // Counts commas until column col ends, then trims bytes ≤ 32 from both ends. For "1,
            // AB ,x" and col 1 the raw field is bytes 2 to 6, trimmed to 3 to 5, returned as 3 shl
            // 32 or 5. A line with fewer columns gives null.
            var c = 0; var start = 0
            for (i in 0..len) {
                if (i == len || line[i] == ','.code.toByte()) {
                    if (c == col) {
                        var s = start; var e = i
                        while (s < e && (line[s].toInt() and 0xFF) <= 32) s++
                        while (e > s && (line[e - 1].toInt() and 0xFF) <= 32) e--
                        return (s.toLong() shl 32) or e.toLong()
                    }
                    c++; start = i + 1
                }
            }
            return null
        }

        /** Seperti toIntOrNull(): tanda opsional satu char, sisanya digit
         *  [0-9]; di luar rentang Int → null. */
        private fun parseIntField(line: ByteArray, len: Int, col: Int): Int? {
            val r = field(line, len, col) ?: return null
            var s = (r ushr 32).toInt(); val e = (r and 0xFFFFFFFFL).toInt()
            if (s >= e) return null
            var neg = false
            if (line[s] == '-'.code.toByte() || line[s] == '+'.code.toByte()) {
                neg = line[s] == '-'.code.toByte(); s++; if (s >= e) return null
            }
            // Long dlm parse: klo tak, "9999999999" akan balik ke angka negatif
            // dan tampil sebagai ID negatif palsu.
            var v = 0L
            while (s < e) {
                val ch = line[s]
                if (ch !in '0'.code.toByte()..'9'.code.toByte()) return null
                // Checking against 2147483648 after each digit keeps v far from Long overflow on
                // long digit runs, and still admits -2147483648, which the final range check
                // accepts, while +2147483648 becomes null.
                v = v * 10 + (ch - '0'.code.toByte()); if (v > 2147483648L) return null
                s++
            }
            if (neg) v = -v
            return if (v in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) v.toInt() else null
        }

        /** String(trimmed).uppercase().hashCode(); jalur ASCII dihitung
         *  langsung dari byte tanpa alokasi String, jalur non-ASCII lewat
         *  String. Field kosong → null. */
        private fun callsignHash(line: ByteArray, len: Int, col: Int): Int? {
            val r = field(line, len, col) ?: return null
            val s = (r ushr 32).toInt(); val e = (r and 0xFFFFFFFFL).toInt()
            if (s >= e) return null
            var ascii = true
            // Negative bytes are exactly those at or above 0x80, so any non-ASCII byte sends the
            // field to the String path.
            for (i in s until e) if (line[i] < 0) { ascii = false; break }
            if (!ascii) {
                val up = String(line, s, e - s, Charsets.UTF_8).trim().uppercase()
                return up.ifEmpty { null }?.hashCode()
            }
            // Reproduces String.hashCode with h = 31 * h + char, shifting a–z to uppercase, so
            // "ab" gives 65 * 31 + 66 = 2081, the same as "AB".hashCode().
            var h = 0
            for (i in s until e) {
                val ch = line[i]; h = h * 31 +
                    (if (ch in 'a'.code.toByte()..'z'.code.toByte()) ch - 32 else ch.toInt())
            }
            return h
        }
    }

    /** Reader baris dengan buffer byte reuse — baris DALAM byte tanpa alokasi String. */
    private class LineBuffer {
        /**
         * Grows by doubling to the longest line read and never shrinks; callers use only the first
         * n bytes that readLine reports.
         */
        var buf = ByteArray(256)
        /** @return panjang baris (≥ 0) atau -1 EOF */
        fun readLine(ins: InputStream): Int {
            // -1 comes back only when the stream is already at its end; a last line without '\n'
            // still returns its length. The '\n' is consumed but not stored, and a '\r' is kept
            // for the caller to strip.
            var n = 0; var b = ins.read()
            if (b == -1) return -1
            while (b != -1 && b != '\n'.code) {
                if (n == buf.size) buf = buf.copyOf(n * 2)
                buf[n++] = b.toByte(); b = ins.read()
            }
            return n
        }
    }
}
