package com.norritec.dvs

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.norritec.dvs.protocol.OpusCodec
import com.norritec.dvs.service.RadioServiceMini
import com.norritec.dvs.service.RadioServiceNormal
import org.junit.Assert.assertTrue
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.shadows.ShadowDialog
import standin.StandIns
import java.io.File
import java.time.Duration

/** Runner uji: kelas stand-in (paket standin) dimuat sekali di luar sandbox, jadi server hidup sekali per JVM. */
class AppRunner(k: Class<*>) : RobolectricTestRunner(k) {
    init { StandIns.start() }
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("standin.").build()
}

/** Menjalankan aplikasi seperti Android: Application dari manifest, MainActivity lewat intent launcher, service terikat. */
object Harness {
    val stand: StandIns get() = StandIns.start()
    val app get() = RuntimeEnvironment.getApplication()

    /** Siapkan host: stand-in, verifier nama host bawaan Android, izin, binder service. */
    fun prepare() {
        StandIns.start()
        javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(
            com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        // The service for the current screen mode is created last, because it is the one that registers with PttBridge, as on a device.
        val mini = com.norritec.dvs.ui.isMiniScreenMode(app)
        for (cls in if (mini) listOf(RadioServiceNormal::class.java, RadioServiceMini::class.java)
                    else listOf(RadioServiceMini::class.java, RadioServiceNormal::class.java)) {
            val svc = Robolectric.buildService(cls).create().get()
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, cls), ComponentName(app, cls), svc.onBind(Intent()))
        }
    }

    fun launch(afterCreate: (MainActivity) -> Unit = {}): ActivityController<MainActivity> {
        prepare()
        val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val c = Robolectric.buildActivity(MainActivity::class.java, i).create()
        afterCreate(c.get())
        return c.start().postCreate(null).resume().visible()
    }

    /** Majukan jam looper utama [ms] tanpa menunggu waktu nyata. */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Jalankan looper utama sambil thread jaringan bekerja, sampai [cond] benar atau [ms] habis. */
    fun waitFor(ms: Long = 10_000, cond: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle(50)
            if (cond()) return true
            Thread.sleep(20)
        }
        return cond()
    }

    /** Semua teks yang tampil: jendela activity lalu dialog yang terbuka. */
    fun texts(a: Activity, all: Boolean = false): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!all && !v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        for (d in ShadowDialog.getShownDialogs()) if (d.isShowing) d.window?.decorView?.let { walk(it) }
        return out
    }

    fun seen(a: Activity, s: String) = texts(a).any { it.contains(s) }

    fun waitSeen(a: Activity, s: String, ms: Long = 10_000) =
        assertTrue("tidak tampil: $s\n" + texts(a), waitFor(ms) { seen(a, s) })

    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    fun top() = dialogs().last() as AlertDialog

    /** Fragmen layar yang sedang terpasang di wadah MainActivity. */
    fun frag(a: MainActivity) = a.supportFragmentManager.findFragmentById(MainActivity.CONTAINER_ID)

    /** View pertama (pre-order) yang cocok, di activity lalu dialog. */
    fun <T : View> find(root: View, cls: Class<T>, pred: (T) -> Boolean): T? {
        if (cls.isInstance(root) && pred(cls.cast(root))) return cls.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), cls, pred)?.let { return it }
        return null
    }

    fun roots(a: Activity): List<View> = listOf(a.window.decorView) + dialogs().mapNotNull { it.window?.decorView }

    fun click(a: Activity, text: String) = click(a) { it == text }

    /** Klik teks tampil pertama yang cocok (dialog teratas dulu). */
    fun click(a: Activity, pred: (String) -> Boolean): Boolean {
        var v: View = roots(a).reversed().firstNotNullOfOrNull { r -> find(r, TextView::class.java) { it.isShown && pred(it.text.toString()) } }
            ?: return false
        // A label inside a row or tab is not clickable itself, so its nearest clickable parent gets the click.
        while (!v.isClickable && v.parent is View) v = v.parent as View
        return v.performClick()
    }

    fun tap(a: Activity, text: String) = tap(a) { it == text }

    /** Ketuk seperti jari pengguna (harus ada yang bisa diketuk), lalu beri layar waktu bereaksi. */
    fun tap(a: Activity, pred: (String) -> Boolean) {
        assertTrue("tidak ada yang bisa diketuk: " + texts(a), click(a, pred))
        waitFor(300)
    }

    /** Pilih butir daftar di dialog teratas (setItems / setSingleChoiceItems), seperti ketukan pengguna. */
    fun pick(item: String) {
        check(waitFor(2_000) { dialogs().isNotEmpty() })
        val lv = top().listView
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == item }
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, lv.adapter.getItemId(i))
        waitFor(200)
    }

    /** Baris daftar (LinearLayout) yang memuat teks tampil berawalan [t]. */
    fun row(a: Activity, t: String) =
        find(a.window.decorView, TextView::class.java) { it.isShown && it.text.startsWith(t) }!!.parent.parent as LinearLayout

    /** Kolom isian dialog, urut tampil. */
    fun edits(d: Dialog): List<EditText> {
        fun walk(v: View): List<EditText> =
            if (v is EditText) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()
        return walk(d.window!!.decorView)
    }

    fun fill(d: Dialog, vararg s: String) = edits(d).zip(s).forEach { (e, t) -> e.setText(t) }

    fun pttButton(a: Activity) = find(a.window.decorView, Button::class.java) { it.text.toString() == "🎙  PTT" }!!

    fun key(action: Int, code: Int, repeat: Int = 0, scan: Int = 0) =
        KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, code, repeat, 0, 0, scan)

    /** Tekan lalu lepas tombol [code]. */
    fun press(a: Activity, code: Int) { a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code)); a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code)) }

    fun touch(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))

    /** Sesi YB0AAA terbaru di reflector stand-in ([port] null = semua port). */
    fun me(port: Int? = null) = stand.reflector.online(port, null).filter { it.callsign == "YB0AAA" }.maxByOrNull { it.since }

    fun joined(port: Int, tg: Int) = stand.reflector.online(port, tg).any { it.callsign == "YB0AAA" }

    /** Isi gerbang akun (callsign, DMR ID, password) lalu tekan Masuk, seperti pengguna. */
    fun login(call: String, id: Int, pw: String): Boolean {
        val d = dialogs().lastOrNull() as? AlertDialog ?: return false
        fill(d, call, id.toString(), pw)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return waitFor(15_000) { !d.isShowing }
    }

    /** Buka aplikasi, masuk lewat gerbang dengan stasiun uji, tunggu terdaftar di reflector stand-in. */
    fun launchLoggedIn(call: String = "YB0AAA", id: Int = 5101001, pw: String = "andi-0001"): MainActivity {
        val a = launch().get()
        check(waitFor(10_000) { seen(a, "Coba aplikasi") }) { "gerbang akun tidak muncul" }
        check(login(call, id, pw)) { "login gagal: " + texts(a) }
        check(waitFor(15_000) { stand.reflector.online(null, null).any { it.callsign == call } }) { "tidak terdaftar: " + texts(a) }
        return a
    }

    /** Buka aplikasi; bila gerbang akun tampil (sekali per proses), masuk sebagai YB0AAA; tunggu layar utama terpasang. */
    fun launchPastGate(first: (MainActivity) -> Unit = {}): ActivityController<MainActivity> {
        val c = launch()
        val a = c.get()
        first(a)
        assertTrue(waitFor(15_000) { a.radioService != null && (frag(a) != null || seen(a, "Coba aplikasi")) })
        if (frag(a) == null) assertTrue(login("YB0AAA", 5101001, "andi-0001"))
        assertTrue(waitFor { frag(a) != null })
        return c
    }

    /** Seperti [launchPastGate], lalu tunggu radio (Normal atau Mini) terdaftar. */
    fun launchRegistered(): MainActivity {
        val a = launchPastGate().get()
        check(waitFor(15_000) { (a.radioService as? RadioServiceNormal)?.registeredNow == true }) { texts(a).toString() }
        return a
    }

    /** Aplikasi tersambung sebagai YB0AAA: gerbang akun hanya sekali per proses; peluncuran ulang menyambung channel pertama. */
    fun launchConnected(): MainActivity {
        val a = if (!com.norritec.dvs.data.AkunVerifikasi.sesiDiizinkan) launchLoggedIn() else launch().get()
        check(waitFor { a.radioService != null })
        val s = a.radioService as RadioServiceNormal
        if (s.activeProfile == null) s.connectToChannel(com.norritec.dvs.data.ChannelRepository.channels[0])
        // A relaunch in the same process syncs the operator DB first, so wait for the radio screen.
        check(waitFor(20_000) { s.registeredNow && "🎙  PTT" in texts(a) }) { "belum siap: " + texts(a) }
        return a
    }

    /** Mikrofon uji: nada 1 kHz berirama nyata (160 sampel tiap 20 ms), seperti AudioRecord sungguhan. */
    fun toneMic(amp: Double = 8000.0) {
        var n = 0L
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider { _ ->
            object : org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, off: Int, len: Int, blocking: Boolean): Int {
                    Thread.sleep(20L * len / 160)
                    for (i in 0 until len) a[off + i] = (amp * Math.sin(2 * Math.PI * 1000 * (n++) / 8000.0)).toInt().toShort()
                    return len
                }
            }
        }
    }

    /** Frame PCM16 little-endian 320 byte berisi nada 1 kHz. */
    fun tonePcm(n: Int) = List(n) { f ->
        ByteArray(320).also { b ->
            for (i in 0 until 160) {
                val s = (8000 * Math.sin(2 * Math.PI * 1000 * (f * 160 + i) / 8000.0)).toInt()
                b[2 * i] = s.toByte(); b[2 * i + 1] = (s shr 8).toByte()
            }
        }
    }

    /** [n] frame Opus 20 ms nada 1 kHz, seperti kiriman stasiun bridge. */
    fun toneOpus(n: Int) = tonePcm(n).map { OpusCodec.encode(it)!! }

    /** Isi bar level kartu AIR (ClipDrawable, 0..10000) seperti yang tampil. */
    fun meter(v: View): Int {
        var lvl = 0
        (v.background as? LayerDrawable)?.let { d ->
            for (i in 0 until d.numberOfLayers) (d.getDrawable(i) as? ClipDrawable)?.let { lvl = maxOf(lvl, it.level) }
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) lvl = maxOf(lvl, meter(v.getChildAt(i)))
        return lvl
    }

    /**
     * Tunggu satu panggilan masuk sampai selesai: kartu penelepon tampil ([card] benar) dengan suara di meter,
     * lalu kembali "Menunggu panggilan" dengan [lastHeard] di kartu LAST HEARD.
     */
    fun incomingCall(a: Activity, card: (List<String>) -> Boolean, lastHeard: String): Boolean {
        var tampil = false; var puncak = 0
        return waitFor(12_000) {
            val t = texts(a)
            if ("●  ON AIR" in t && card(t)) { tampil = true; puncak = maxOf(puncak, meter(a.window.decorView)) }
            tampil && puncak > 0 && "Menunggu panggilan" in t && lastHeard in t
        }
    }

    fun screenshot(a: Activity, name: String): File {
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(maxOf(1, v.width), maxOf(1, v.height), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val f = File(System.getProperty("user.dir"), "target/$name.png")
        f.parentFile.mkdirs(); f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }
}
