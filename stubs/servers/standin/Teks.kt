/*
 * Stand-in helpers: small text tools for the stand-in portal (Portal) — URL-encoded forms,
 * simple JSON and a single ADIF record, with no library besides the JDK.
 */
package standin

import java.net.URLDecoder
import java.security.MessageDigest

/** Form `application/x-www-form-urlencoded` → peta kunci/nilai (UTF-8). */
internal fun bacaForm(t: String): Map<String, String> = t.split('&').filter { it.isNotEmpty() }.associate {
    val i = it.indexOf('=')
    val k = if (i < 0) it else it.substring(0, i)
    val v = if (i < 0) "" else it.substring(i + 1)
    URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
}

/** Nilai Kotlin (Map, Iterable, String, angka, Boolean, null) → teks JSON. */
internal fun json(v: Any?): String = when (v) {
    null -> "null"
    is Boolean, is Int, is Long -> v.toString()
    is Double -> if (v.isFinite()) v.toString() else "null"
    is Map<*, *> -> v.entries.joinToString(",", "{", "}") { kutip(it.key.toString()) + ":" + json(it.value) }
    is Iterable<*> -> v.joinToString(",", "[", "]") { json(it) }
    else -> kutip(v.toString())
}

private fun kutip(s: String): String = buildString {
    append('"')
    for (c in s) when {
        c == '"' -> append("\\\"")
        c == '\\' -> append("\\\\")
        c == '\n' -> append("\\n")
        c == '\r' -> append("\\r")
        c == '\t' -> append("\\t")
        c < ' ' -> append(String.format("\\u%04x", c.code))
        else -> append(c)
    }
    append('"')
}

/** Larik JSON berisi string saja (mis. `["ORARI:555","91"]`) → daftar; null bila bukan larik string. */
internal fun bacaLarikJson(t: String): List<String>? {
    val s = t.trim()
    if (!s.startsWith("[") || !s.endsWith("]")) return null
    val isi = s.substring(1, s.length - 1)
    val re = Regex("\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*(,|$)")
    val out = ArrayList<String>()
    var i = 0
    while (i < isi.length) {
        val m = re.matchAt(isi, i) ?: return if (isi.substring(i).isBlank()) out else null
        out.add(Regex("\\\\(u[0-9a-fA-F]{4}|.)").replace(m.groupValues[1]) { e ->
            val x = e.groupValues[1]
            when (x[0]) {
                'u' -> x.substring(1).toInt(16).toChar().toString()
                'n' -> "\n"; 't' -> "\t"; 'r' -> "\r"; 'b' -> "\b"; 'f' -> "\u000c"
                else -> x
            }
        })
        i = m.range.last + 1
    }
    return out
}

/** Satu record ADIF (`<CALL:6>YB0AAA ... <EOR>`) → peta field (nama huruf besar); null bila rusak. */
internal fun bacaAdif(t: String): LinkedHashMap<String, String>? {
    val m = LinkedHashMap<String, String>()
    var i = 0
    while (true) {
        val lt = t.indexOf('<', i)
        if (lt < 0) break
        val gt = t.indexOf('>', lt)
        if (gt < 0) return null
        val tag = t.substring(lt + 1, gt).split(':')
        if (tag[0].equals("EOR", ignoreCase = true)) return m
        if (tag.size < 2) { i = gt + 1; continue }
        val n = tag[1].toIntOrNull() ?: return null
        if (n < 0 || gt + 1 + n > t.length) return null
        m[tag[0].uppercase()] = t.substring(gt + 1, gt + 1 + n)
        i = gt + 1 + n
    }
    return if (m.isEmpty()) null else m
}

/** Sidik jari pendek (SHA-1, 16 heksa) untuk penanda versi/hash jawaban. */
internal fun sidik(t: String): String =
    MessageDigest.getInstance("SHA-1").digest(t.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }.take(16)
