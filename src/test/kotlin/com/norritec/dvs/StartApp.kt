package com.norritec.dvs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Perintah start (bash stubs/start): menjalankan aplikasi di host Robolectric melawan stand-in selama
 * start.seconds detik, mencetak teks layar tiap kali berubah, dan (bila start.call/start.id/start.pw diisi)
 * mengisi gerbang akun lalu menekan Masuk. Tangkapan layar ke target/start.png.
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test fun run() {
        val secs = System.getProperty("start.seconds")?.toLongOrNull() ?: 20
        val call = System.getProperty("start.call").orEmpty()
        val id = System.getProperty("start.id")?.toIntOrNull() ?: 0
        val pw = System.getProperty("start.pw").orEmpty()
        val a = Harness.launch { println("[layar] " + Harness.texts(it, all = true).joinToString(" | ")) }.get()
        var last = emptyList<String>()
        var masuk = call.isEmpty()
        val end = System.currentTimeMillis() + secs * 1000
        while (System.currentTimeMillis() < end) {
            val t = Harness.texts(a)
            if (t != last) { println("[layar] " + t.joinToString(" | ")); last = t }
            if (!masuk && t.any { it.startsWith("Coba aplikasi") }) {
                masuk = true
                println("[start] mengisi gerbang akun: $call / $id")
                Harness.login(call, id, pw)
            }
            Harness.waitFor(300)
        }
        println("[start] tangkapan layar: " + Harness.screenshot(a, "start"))
    }
}
