/*
 * Stand-in for the member accounts held by the radionet servers (reflector, portal, operator database).
 * Read from stubs/data/accounts.csv (the user.csv columns plus PASSWORD) and shared by all stand-ins.
 */
package standin

import java.io.File

data class Account(
    val id: Int, val callsign: String, val first: String, val last: String,
    val city: String, val state: String, val country: String, val group: String, val password: String,
) {
    val nama: String get() = "$first $last".trim()
}

class Accounts(file: File) {
    val all: List<Account> = file.readLines().drop(1).filter { it.isNotBlank() }.map { l ->
        val c = l.split(',')
        Account(c[0].trim().toInt(), c[1].trim().uppercase(), c[2], c[3], c[4], c[5], c[6], c[7], c[8])
    }

    fun byCall(call: String?): Account? = all.firstOrNull { it.callsign.equals(call?.trim(), ignoreCase = true) }
    fun byId(id: Int): Account? = all.firstOrNull { it.id == id }

    /** Cocokkan callsign + DMR ID + password; null kalau salah satu tidak cocok. */
    fun check(call: String?, id: Int, password: String?): Account? =
        byCall(call)?.takeIf { it.id == id && it.password == password }

    /** Isi user.csv yang diunduh aplikasi: kolom database operator tanpa PASSWORD. */
    fun userCsv(): String = buildString {
        append("RADIO_ID,CALLSIGN,FIRST_NAME,LAST_NAME,CITY,STATE,COUNTRY,GROUP\n")
        for (a in all) append("${a.id},${a.callsign},${a.first},${a.last},${a.city},${a.state},${a.country},${a.group}\n")
    }
}
